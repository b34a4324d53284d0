/*
 * Defines PopulationStdDev as an AggregateExpression subclass that adds no state of its own. Its
 * with-methods override the inherited ones only to return PopulationStdDev, so chained calls keep
 * the concrete type, and equality and hashing defer to the superclass after a type check.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import javax.xml.namespace.QName
import kotlin.collections.List

@JsOnlyExport
open class PopulationStdDev : AggregateExpression
{
	constructor() : super()

	companion object
  {

  }

	override fun withLocalId(value : String?) : PopulationStdDev {
        localId = value
        return this
    }

	override fun withLocator(value : String?) : PopulationStdDev {
        locator = value
        return this
    }

	override fun withResultTypeName(value : QName?) : PopulationStdDev {
        resultTypeName = value
        return this
    }

	override fun withPath(value : String?) : PopulationStdDev {
        path = value
        return this
    }

	// toMutableList copies the given list, so later changes to the caller's list do not reach this
	// node.
	override fun withAnnotation(values : List<CqlToElmBase>) : PopulationStdDev {
        annotation = values.toMutableList()
        return this
    }

	override fun withResultTypeSpecifier(value : TypeSpecifier?) : PopulationStdDev {
        resultTypeSpecifier = value
        return this
    }

	override fun withSignature(values : List<TypeSpecifier>) : PopulationStdDev {
        signature = values.toMutableList()
        return this
    }

	override fun withSource(value : Expression?) : PopulationStdDev {
        source = value
        return this
    }

	override fun equals(other: Any?): Boolean {
		// A type check is the only addition here; with no fields of its own, all remaining
		// comparison is left to the superclass.
		if(other !is PopulationStdDev) {
			return false
		}

		if(!super.equals(other)) {
			return false
		}

		return true
	}

	override fun hashCode(): Int {
        var result = 0
		result = super.hashCode()
		return result
	}
}
