/*
 * Defines the With relationship clause as a RelationshipClause subtype with no fields of its own.
 * Each with* override assigns one inherited member and returns this typed as With, so a chain of
 * calls stays on With. Equality and hashing come from the parent after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class With: RelationshipClause() {
    override fun withLocalId(value: String?): With {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): With {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): With {
        this.resultTypeName = value
        return this
    }
    override fun withAlias(value: String?): With {
        this.alias = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): With {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): With {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withExpression(value: Expression?): With {
        this.expression = value
        return this
    }
    override fun withSuchThat(value: Expression?): With {
        this.suchThat = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Only another With can be equal; field comparison is left to super.equals, and hashCode
        // returns the parent's hash to match.
        if (other is With) {
            if (!super.equals(other)) return false
            return true
        }
        else return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
