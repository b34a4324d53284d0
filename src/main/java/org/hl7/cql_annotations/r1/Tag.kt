package org.hl7.cql_annotations.r1

import org.cqframework.cql.shared.JsOnlyExport

/**
 *
 * The Tag type captures a name/value pair, whose source content is unspecified, to support classification
 *
 * <p>Java class for Tag complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Tag"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 * &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
</pre> *
 *
 *
 */
@JsOnlyExport
open class Tag {
    /**
     * Gets the value of the name property.
     *
     * @return
     * possible object is
     * [kotlin.String]
     *
     */
    /**
     * Sets the value of the name property.
     *
     * @param value
     * allowed object is
     * [kotlin.String]
     *
     */
    var name: String? = null
    /**
     * Gets the value of the value property.
     *
     * @return
     * possible object is
     * [kotlin.String]
     *
     */
    /**
     * Sets the value of the value property.
     *
     * @param value
     * allowed object is
     * [kotlin.String]
     *
     */
    var value: String? = null
    /**
     *
     * @param value
     * @return
     * a reference to this object.
     */
    open fun withName(value: String?): Tag {
        // Returns this so calls can be chained, as in Tag().withName(n).withValue(v).
        name = value
        return this
    }

    /**
     *
     * @param value
     * @return
     * a reference to this object.
     */
    open fun withValue(value: String?): Tag {
        this.value = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Equality uses only name and value, so two tags with both unset are equal. Any Tag
        // subclass is compared by these two fields alone.
        if (other is Tag) {
            if (name != other.name) {
                return false
            }
            if (value != other.value) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash matches equals and works out to 31 * hash(name) + hash(value), with null
        // counting as 0. A tag with both fields unset hashes to 0.
        var result = 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    companion object;
}
