/*
 * Represents an ELM reference to a code by name, optionally qualified by a library name, as two
 * nullable strings added to the inherited Expression fields. Fluent setters assign a field and
 * return the same CodeRef so chained calls keep the narrowed type. Equality and hashing cover the
 * inherited fields plus both names.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class CodeRef: Expression() {
    var name: String? = null
    var libraryName: String? = null
    open fun withName(value: String?): CodeRef {
        this.name = value
        return this
    }
    open fun withLibraryName(value: String?): CodeRef {
        this.libraryName = value
        return this
    }
    // Override return type in fluent setters
    override fun withLocalId(value: String?): CodeRef {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): CodeRef {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): CodeRef {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): CodeRef {
        // Copies the given list, so the caller's list stays separate from the stored annotations.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): CodeRef {
        this.resultTypeSpecifier = value
        return this
    }
    /**
     * Empty companion object that extension functions declared on CodeRef.Companion can use as
     * their receiver.
     */
    companion object {}
    override fun equals(other: Any?): Boolean {
        return when {
            // Accepts any CodeRef, including subclasses, then checks the inherited fields before
            // the two names.
            other is CodeRef -> when {
                !super.equals(other) -> false
                name != other.name -> false
                libraryName != other.libraryName -> false
                else -> true
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        // Kotlin's hashCode on a nullable value returns 0 for null, so a null name or libraryName
        // contributes 0, consistent with equals treating two nulls as equal.
        result = 31 * result + name.hashCode()
        result = 31 * result + libraryName.hashCode()
        return result
    }
}
