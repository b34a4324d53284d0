/*
 * Product is an aggregate expression node that declares no fields of its own. Each with-method
 * sets an inherited property and returns the same instance, typed as Product, so calls can be
 * chained. Equality and hashing come from the superclass, with an added check that the other
 * object is a Product.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Product : AggregateExpression() {
    override fun withLocalId(value: String?): Product {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Product {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Product {
        this.resultTypeName = value
        return this
    }
    override fun withPath(value: String?): Product {
        this.path = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Product {
        // The values are copied into a new mutable list, so later changes to the caller's list do
        // not reach this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Product {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Product {
        this.signature = values.toMutableList()
        return this
    }
    override fun withSource(value: org.hl7.elm.r1.Expression?): Product {
        this.source = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        // Any argument that is not a Product counts as unequal before any superclass comparison
        // runs.
        if (other is Product) {
            if (!super.equals(other)) return false
            return true
        }
        else return false 
    }
    override fun hashCode(): Int {
        var result: Int = 0
        // The superclass hash is kept unchanged, which stays consistent with equals because no
        // fields are added here.
        result = super.hashCode()
        return result 
    }
    companion object
}
