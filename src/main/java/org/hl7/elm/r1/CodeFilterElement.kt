/*
 * A node of the ELM tree that carries a property name, a value-set property, a search string, a
 * comparator and a value expression, on top of what Element holds. Each with method sets one field
 * and returns the same instance, so calls chain on one object. equals and hashCode extend
 * Element's versions with these five fields, in the same order.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
@Suppress("unused", "UnusedReceiverParameter")
public open class CodeFilterElement : org.hl7.elm.r1.Element() {
    public var property: kotlin.String? = null

    public var valueSetProperty: kotlin.String? = null

    public var search: kotlin.String? = null

    public var comparator: kotlin.String? = null

    public var value: org.hl7.elm.r1.Expression? = null

    /**
     * Left empty so that fromXmlElement and fromJsonObject can be attached to it as extension
     * functions and called as CodeFilterElement.fromXmlElement and
     * CodeFilterElement.fromJsonObject.
     */
    public companion object {}

    public open fun withProperty(value: kotlin.String?): CodeFilterElement = apply {
        this.property = value
    }

    public open fun withValueSetProperty(value: kotlin.String?): CodeFilterElement = apply {
        this.valueSetProperty = value
    }

    public open fun withSearch(value: kotlin.String?): CodeFilterElement = apply {
        this.search = value
    }

    public open fun withComparator(value: kotlin.String?): CodeFilterElement = apply {
        this.comparator = value
    }

    public override fun withLocalId(value: kotlin.String?): CodeFilterElement = apply {
        this.localId = value
    }

    public override fun withLocator(value: kotlin.String?): CodeFilterElement = apply {
        this.locator = value
    }

    public override fun withResultTypeName(value: javax.xml.namespace.QName?): CodeFilterElement =
        apply {
            this.resultTypeName = value
        }

    public open fun withValue(value: org.hl7.elm.r1.Expression?): CodeFilterElement = apply {
        this.value = value
    }

    /**
     * Stores a new mutable copy of the list, so later changes to the caller's list do not reach
     * this node.
     */
    public override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>):
        CodeFilterElement = apply {
        this.annotation = values.toMutableList()
    }

    public override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?):
        CodeFilterElement = apply {
        this.resultTypeSpecifier = value
    }

    /**
     * Any object passing the is-check is compared: first the inherited state through super.equals,
     * then the five fields with ==, which counts two nulls as equal and defers to
     * Expression.equals for value.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is CodeFilterElement) {
            super.equals(other) &&
            this.property == other.property &&
            this.valueSetProperty == other.valueSetProperty &&
            this.search == other.search &&
            this.comparator == other.comparator &&
            this.value == other.value
        } else false
    }

    /**
     * Folds super.hashCode() and each field in the same order as equals, with 0 for null. With
     * every field null the result is super.hashCode() times 31^5 = 28629151, wrapping on Int
     * overflow.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = 31 * result + super.hashCode()
        result = 31 * result + (this.property?.hashCode() ?: 0)
        result = 31 * result + (this.valueSetProperty?.hashCode() ?: 0)
        result = 31 * result + (this.search?.hashCode() ?: 0)
        result = 31 * result + (this.comparator?.hashCode() ?: 0)
        result = 31 * result + (this.value?.hashCode() ?: 0)
        return result
    }
}
