/*
 * Models the Without relationship clause as a RelationshipClause that adds no state of its own.
 * Each with-setter assigns one inherited property and returns this typed as Without, so calls can
 * be chained without casts. Equality and hashing defer to the superclass once the other object is
 * known to be a Without.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Without : RelationshipClause() {
    override fun withLocalId(value: String?): Without {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Without {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Without {
        this.resultTypeName = value
        return this
    }

    override fun withAlias(value: String?): Without {
        this.alias = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Without {
        // The input is copied into a new mutable list, so later changes to the caller's list do
        // not reach this clause.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Without {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withExpression(value: Expression?): Without {
        this.expression = value
        return this
    }

    override fun withSuchThat(value: Expression?): Without {
        this.suchThat = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // A With holding identical fields is never equal to a Without, because this type check
        // comes first.
        if (other is Without) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Starting from 0 means the result is exactly super.hashCode(), which stays consistent
        // with equals.
        result = 31 * result + super.hashCode()
        return result
    }

    /**
     * The empty companion lets factory extensions, such as those declared on With.Companion, be
     * attached to this type as well.
     */
    companion object
}
