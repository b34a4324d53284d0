/*
 * Models the ELM MeetsAfter node, a BinaryExpression with an optional DateTimePrecision. Each with
 * setter assigns one field and returns this as MeetsAfter, so builder chains keep the subclass
 * type. equals and hashCode extend the inherited comparison with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class MeetsAfter: BinaryExpression() {
    var precision: DateTimePrecision? = null
        open fun withPrecision(value: DateTimePrecision?): MeetsAfter { this.precision = value; return this }
    override fun withLocalId(value: String?): MeetsAfter { this.localId = value; return this }
    override fun withLocator(value: String?): MeetsAfter { this.locator = value; return this }
    override fun withResultTypeName(value: QName?): MeetsAfter { this.resultTypeName = value; return this }
    /**
     * The incoming list is copied with toMutableList, so the node owns a separate list that the
     * caller cannot change later.
     */
    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): MeetsAfter { this.annotation = values.toMutableList(); return this }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): MeetsAfter { this.resultTypeSpecifier = value; return this }
    override fun withSignature(values: List<TypeSpecifier>): MeetsAfter { this.signature = values.toMutableList(); return this}
    override fun withOperand(values: List<Expression>): MeetsAfter { this.operand = values.toMutableList(); return this}

    /**
     * Any MeetsAfter or subclass passes the type check; the inherited fields must match through
     * super.equals, then precision must match, with null equal to null.
     */
    override fun equals(other: Any?): Boolean {
        if (other is MeetsAfter) {
            if (!super.equals(other)) return false
            if (!(precision == other.precision)) return false
            return true
        }
        return false
    }
    /**
     * Combines the superclass hash with precision's hash, or 0 when it is null. A super hash of 3
     * with non-null precision hash p gives 93+p.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = 31 * result + super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
/**
 * The companion is empty and exists so that extension functions can be declared on
 * MeetsAfter.Companion.
 */
companion object
}
