package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Expression that holds a list of codes and an optional display text.
 */
@JsOnlyExport
open class Concept : Expression() {
    var display: String? = null
    /**
     * Stays null until the code getter or setter runs.
     */
    internal var _code: MutableList<Code>? = null

    /**
     * Reading code replaces a null backing list with an empty one, so callers can add to it
     * directly.
     */
    var code: MutableList<Code>
        get() {
            if (_code == null) {
                _code = mutableListOf()
            }
            return _code!!
        }
        set(value: MutableList<Code>) {
            // Stores the given list itself, not a copy, so the caller's later changes are visible
            // here. withCode copies instead.
            _code = value
        }

    /**
     * Returns this narrowed to Concept, so chained calls keep access to withDisplay and withCode.
     */
    override fun withLocalId(value: String?): Concept {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Concept {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Concept {
        this.resultTypeName = value
        return this
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Concept {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Concept {
        this.resultTypeSpecifier = value
        return this
    }

    open fun withDisplay(value: String?): Concept {
        this.display = value
        return this
    }

    open fun withCode(values: List<Code>): Concept {
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.code = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Concept) return false
        if (!super.equals(other)) return false
        if (this.display != other.display) return false
        // Compared through the getter, so a null and an empty code list count as equal.
        if (this.code != other.code) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (this.display?.hashCode() ?: 0)
        // Reads through the getter, so null and empty code lists hash alike, which matches equals.
        result = 31 * result + this.code.hashCode()
        return result
    }

    companion object
}
