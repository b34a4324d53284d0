/*
 * Represents a property expression that holds a path string, an optional scope name and an
 * optional source expression, along with the metadata it inherits from Expression. The with*
 * setters chain by returning this, and equals and hashCode both cover the three added fields on
 * top of the parent's.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Property : Expression() {
    
    var path: String? = null
    
    var scope: String? = null
    
    var source: Expression? = null
    
    open fun withPath(value: String?): Property {
        path = value
        return this
    }
    
    open fun withScope(value: String?): Property {
        scope = value
        return this
    }
    
    override fun withLocalId(value: String?): Property {
        localId = value
        return this
    }
    
    override fun withLocator(value: String?): Property {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Property {
        resultTypeName = value
        return this
    }
    open fun withSource(value: Expression?): Property {
        source = value
        return this
    }
    
    override fun withAnnotation(values: List<CqlToElmBase>): Property {
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Property {
        resultTypeSpecifier = value
        return this
    }
    
    /**
     * Returns false at the first differing field, with the parent's comparison checked before
     * path, scope and source.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Property) {
            if (!(super.equals(other))) return false
            if (path != other.path) return false
            if (scope != other.scope) return false
            if (source != other.source) return false
            return true
        }
        return false
    }
    
    /**
     * Mixes path, scope and source into the parent's hash in the same order as equals, and a null
     * field counts as 0.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (scope?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    /**
     * Lets extension functions be declared on Property.Companion, the way the ProperIncludes
     * readers are.
     */
    companion object
}
