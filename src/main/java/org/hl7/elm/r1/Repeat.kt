/*
 * Models a repeat expression that holds an optional scope name, a source expression and an element
 * expression. Fluent setters return Repeat so calls can be chained, and equals and hashCode
 * compare these three fields on top of the inherited ones.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Repeat : Expression() {

    /**
     * Each of the three fields is nullable and starts unset.
     */
    var scope: String? = null

    var source: Expression? = null

    var element: Expression? = null

    open fun withScope(value: String?): Repeat {
        scope = value
        return this
    }

    override fun withLocalId(value: String?): Repeat {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Repeat {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Repeat {
        resultTypeName = value
        return this
    }

    open fun withSource(value: Expression?): Repeat {
        source = value
        return this
    }

    open fun withElement(value: Expression?): Repeat {
        element = value
        return this
    }

    /**
     * Copies the caller's list, so later changes to that list do not affect this object.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Repeat {
        _annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Repeat {
        resultTypeSpecifier = value
        return this
    }

    companion object {}

    /**
     * Equal only when the other object is a Repeat, the inherited fields match, and scope, source
     * and element are each equal, with two nulls counting as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Repeat) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (scope != other.scope) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (element != other.element) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // On a nullable receiver, Kotlin's hashCode returns 0 for null, so unset fields add 0 to
        // the result.
        result = 31 * result + scope.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + element.hashCode()
        return result
    }
}
