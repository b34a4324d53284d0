package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Returns the object representing the `current` element in an iteration operation.
 * @property scope When used within a multi-level forEach or repeat operator, this specifies which scope
 * to access the current iterator value from.
 */
@JsOnlyExport
public open class Current : Expression() {

    public var scope: String? = null

    /**
     * Mutates this instance and returns it, so calls can be chained.
     */
    public open fun withScope(value: String?): Current {
        this.scope = value
        return this
    }

    override fun withLocalId(value: String?): Current {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Current {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Current {
        this.resultTypeName = value
        return this
    }

    /**
     * Copies the argument into a new list, so later changes to the caller's list are not seen
     * here.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Current {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Current {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Subclass instances can match. Inherited fields are compared first, then scope.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Current) {
            if (!super.equals(other)) return false
            if (this.scope != other.scope) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // A null scope contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (this.scope?.hashCode() ?: 0)
        return result
    }

    public companion object
}
