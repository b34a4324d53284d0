/*
 * Models a conditional expression whose condition, then and else branches are each an optional
 * Expression. Each with* method sets one field and returns this, so calls can be chained. equals
 * and hashCode fold the three branches into the base Expression comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class If : Expression() {
    public var condition: Expression? = null

    public var then: Expression? = null

    public var `else`: Expression? = null

    override public fun withLocalId(`value`: String?): If {
        localId = value
        return this
    }

    override public fun withLocator(`value`: String?): If {
        locator = value
        return this
    }

    override public fun withResultTypeName(`value`: QName?): If {
        resultTypeName = value
        return this
    }

    /**
     * Copies the given list, so later changes to the caller's list do not alter this node.
     */
    override public fun withAnnotation(`values`: List<CqlToElmBase>): If {
        this.annotation = values.toMutableList()
        return this
    }

    override public fun withResultTypeSpecifier(`value`: TypeSpecifier?): If {
        resultTypeSpecifier = value
        return this
    }

    public fun withCondition(`value`: Expression?): If {
        condition = value
        return this
    }

    public fun withThen(`value`: Expression?): If {
        then = value
        return this
    }

    public fun withElse(`value`: Expression?): If {
        `else` = value
        return this
    }

    /**
     * Two nodes are equal only when the base fields and all three branches are equal, and a null
     * branch equals only another null branch.
     */
    public override fun equals(other: Any?): Boolean {
        if (other !is If) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (condition != other.condition) {
            return false
        }
        if (then != other.then) {
            return false
        }
        if (`else` != other.`else`) {
            return false
        }
        return true
    }

    public override fun hashCode(): Int {
        var result = super.hashCode()
        // A null branch contributes 0. For example, with all three branches null the result is
        // super.hashCode() times 29791, wrapping on Int overflow.
        result = 31 * result + (condition?.hashCode() ?: 0)
        result = 31 * result + (then?.hashCode() ?: 0)
        result = 31 * result + (`else`?.hashCode() ?: 0)
        return result
    }

    /**
     * The companion is empty; it gives extension functions a receiver on the type itself, as
     * IdentifierRef.Companion does for its readers.
     */
    public companion object
}
