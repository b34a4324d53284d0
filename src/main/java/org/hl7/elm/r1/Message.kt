/*
 * Defines an ELM operator-expression node with five optional sub-expressions: source, condition,
 * code, severity and message. Fluent with-methods set a property and return the same instance so
 * that calls can be chained. Value equality and hashing cover these five fields on top of the
 * inherited state.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Message : OperatorExpression()  {
    companion object {}
    public var source: Expression? = null

    public var condition: Expression? = null

    public var code: Expression? = null

    public var severity: Expression? = null

    public var message: Expression? = null

    override fun withLocalId (value: String?): Message {
        localId = value
        return this
    }

    override fun withLocator (value: String?): Message {
        locator = value
        return this
    }

    override fun withResultTypeName (value: QName?): Message {
        resultTypeName = value
        return this
    }

    fun withSource (value: Expression?): Message {
        this.source = value
        return this
    }

    fun withCondition (value: Expression?): Message {
        this.condition = value
        return this
    }

    fun withCode (value: Expression?): Message {
        this.code = value
        return this
    }

    fun withSeverity (value: Expression?): Message {
        this.severity = value
        return this
    }

    fun withMessage (value: Expression?): Message {
        this.message = value
        return this
    }

    override fun withAnnotation (values: List<CqlToElmBase>): Message {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier (value: TypeSpecifier?): Message {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature (values: List<TypeSpecifier>): Message {
        signature = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The safe cast returns false for null and for any object that is not a Message.
        val that = (other as? Message) ?: return false
        if (!super.equals(other)) {
            return false
        }
        if (source != that.source) {
            return false
        }
        if (condition != that.condition) {
            return false
        }
        if (code != that.code) {
            return false
        }
        if (severity != that.severity) {
            return false
        }
        if (message != that.message) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        // Starting from zero, the first step yields the inherited hash h. Each null field then
        // contributes 0, so a Message with all five fields null hashes to h times 31 to the fifth
        // power, which keeps the hash consistent with equals.
        result = 31 * result + super.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (condition?.hashCode() ?: 0)
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + (severity?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }
}
