/*
 * Holds a Slice operator node made of three optional sub-expressions: source, startIndex and
 * endIndex. Every with-method assigns one field and returns this typed as Slice, so chained calls
 * keep the subtype. Equality and hashing extend the superclass versions with the three added
 * fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Slice : OperatorExpression() {
    var source: Expression? = null
    var startIndex: Expression? = null
    var endIndex: Expression? = null
    override fun withLocalId(value: String?): Slice {
        localId = value
        return this
    }
    override fun withLocator(value: String?): Slice {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Slice {
        resultTypeName = value
        return this
    }
    fun withSource(value: Expression?): Slice {
        source = value
        return this
    }
    fun withStartIndex(value: Expression?): Slice {
        startIndex = value
        return this
    }
    fun withEndIndex(value: Expression?): Slice {
        endIndex = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Slice {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Slice {
        resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Slice {
        signature = values.toMutableList()
        return this
    }
    override fun equals(other: Any?): Boolean {
        // The superclass comparison covers the inherited fields. Only the three slice fields are
        // compared here.
        return other is Slice &&
            super.equals(other) &&
            this.source == other.source &&
            this.startIndex == other.startIndex &&
            this.endIndex == other.endIndex
    }
    override fun hashCode(): Int {
        // Null fields contribute 0, which keeps hashCode consistent with equals when both sides
        // hold null.
        var result = super.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (startIndex?.hashCode() ?: 0)
        result = 31 * result + (endIndex?.hashCode() ?: 0)
        return result
    }
    /**
     * The empty companion gives extension functions a receiver to attach to, as with
     * Size.Companion.fromXmlElement.
     */
    companion object;
}
