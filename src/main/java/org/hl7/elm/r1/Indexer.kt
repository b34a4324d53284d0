/*
 * Indexer is an open BinaryExpression that adds no fields of its own. Each withX method sets one
 * inherited property and returns this typed as Indexer, so calls can be chained, as in
 * Indexer().withLocalId("1").withOperand(list).
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Indexer() : org.hl7.elm.r1.BinaryExpression() {
    override fun withLocalId(value: kotlin.String?): org.hl7.elm.r1.Indexer {
        this.localId = value
        return this
    }

    override fun withLocator(value: kotlin.String?): org.hl7.elm.r1.Indexer {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): org.hl7.elm.r1.Indexer {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): org.hl7.elm.r1.Indexer {
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): org.hl7.elm.r1.Indexer {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>): org.hl7.elm.r1.Indexer {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<org.hl7.elm.r1.Expression>): org.hl7.elm.r1.Indexer {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * Only another Indexer can be equal, and then the inherited comparison decides the result.
     */
    override fun equals(other: Any?): kotlin.Boolean {
        if (other is Indexer) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }

    override fun hashCode(): kotlin.Int {
        var result = 0
        // Because result starts at 0, this equals super.hashCode(); for example, 7 stays 7. That
        // keeps it consistent with equals.
        result = 31 * result + super.hashCode()
        return result
    }

    /**
     * The companion is empty, but it gives companion extension functions a receiver, as
     * IndexOf.Companion.fromXmlElement uses.
     */
    companion object
}
