/*
 * ChoiceTypeSpecifier is a type specifier that holds an ordered list of alternative type
 * specifiers in choice. It has chainable setters and equality that also compares that list.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ChoiceTypeSpecifier : TypeSpecifier()  {
	
    /**
     * The backing list stays null until choice is first read. The getter then creates an empty
     * list, so choice never returns null.
     */
    internal var _choice: MutableList<TypeSpecifier>? = null
	var choice: MutableList<TypeSpecifier>
        get() {
            if (_choice == null) {
                _choice = mutableListOf<TypeSpecifier>()
            }
            return _choice!!
        }
        set(value) {
            _choice = value
        }

	override fun withLocalId(value: String?): ChoiceTypeSpecifier = apply { localId = value }

	override fun withLocator(value: String?): ChoiceTypeSpecifier = apply { locator = value }

	override fun withResultTypeName(value: QName?): ChoiceTypeSpecifier = apply { resultTypeName = value }

	fun withChoice(values: List<TypeSpecifier>): ChoiceTypeSpecifier = apply { choice = values.toMutableList() }

	override fun withAnnotation(values: List<CqlToElmBase>): ChoiceTypeSpecifier = apply { annotation = values.toMutableList() }

	override fun withResultTypeSpecifier(value: TypeSpecifier?): ChoiceTypeSpecifier = apply { resultTypeSpecifier = value }

	/**
	 * The choice lists are compared element by element in order, so the same alternatives in a
	 * different order are unequal. Because both sides are read through the getter, a null backing
	 * list equals an empty one.
	 */
	override fun equals(other: Any?): Boolean {
		return if (other is ChoiceTypeSpecifier) {
			if (!super.equals(other)) return false
			if (choice != other.choice) return false
			true
		} else false
	}

	override fun hashCode(): Int {
		var result = 0
		// The initial 0 is replaced at once by the inherited hash, which is then combined with the
		// choice list's hash.
		result = super.hashCode()
		result = 31 * result + choice.hashCode()
		return result
	}

	companion object
}
