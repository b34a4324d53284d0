/*
 * Library is a data node with two optional version identifiers and nine optional section wrappers,
 * each wrapping a list of definitions. The with* methods assign one field and return the same
 * instance, so calls can be chained on one object. The overrides of inherited setters return
 * Library, so a chain that starts with them keeps access to the Library-only setters. Equality and
 * hashing are structural: Library checks inherited state through super and then each field, and
 * each wrapper compares only its list, which its getter creates empty on first read.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Library : Element()
{
    /**
     * Both identifiers start null and take part in equals and hashCode, where a null identifier
     * only equals another null identifier.
     */
    var identifier: VersionedIdentifier? = null
    var schemaIdentifier: VersionedIdentifier? = null
    /**
     * A null section and a section wrapper holding an empty list are different states:
     * Library.equals treats them as unequal, although two wrappers with empty lists are equal.
     */
    var usings: Library.Usings? = null
    var includes: Library.Includes? = null
    var parameters: Library.Parameters? = null
    var codeSystems: Library.CodeSystems? = null
    var valueSets: Library.ValueSets? = null
    var codes: Library.Codes? = null
    var concepts: Library.Concepts? = null
    var contexts: Library.Contexts? = null
    var statements: Library.Statements? = null

    /**
     * These setters write fields inherited from Element and return this, typed as Library.
     */
    override fun withLocalId(value: String?): Library {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Library {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Library {
        resultTypeName = value
        return this
    }

    open fun withIdentifier(value: VersionedIdentifier?): Library {
        this.identifier = value
        return this
    }

    open fun withSchemaIdentifier(value: VersionedIdentifier?): Library {
        this.schemaIdentifier = value
        return this
    }

    open fun withUsings(value: Library.Usings?): Library {
        this.usings = value
        return this
    }

    open fun withIncludes(value: Library.Includes?): Library {
        this.includes = value
        return this
    }

    open fun withParameters(value: Library.Parameters?): Library {
        this.parameters = value
        return this
    }

    open fun withCodeSystems(value: Library.CodeSystems?): Library {
        this.codeSystems = value
        return this
    }

    open fun withValueSets(value: Library.ValueSets?): Library {
        this.valueSets = value
        return this
    }

    open fun withCodes(value: Library.Codes?): Library {
        this.codes = value
        return this
    }

    open fun withConcepts(value: Library.Concepts?): Library {
        this.concepts = value
        return this
    }

    open fun withContexts(value: Library.Contexts?): Library {
        this.contexts = value
        return this
    }

    open fun withStatements(value: Library.Statements?): Library {
        this.statements = value
        return this
    }

    /**
     * toMutableList builds a new list, so later changes to the caller's list do not reach the
     * annotation stored here.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Library {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Library {
        resultTypeSpecifier = value
        return this
    }

    open class Usings {
        /**
         * This starts null and stays null until def is read or assigned, so code in the same
         * module can read it to tell a never-used list from an empty one without causing one to be
         * created.
         */
        internal var _def: MutableList<UsingDef>? = null

        /**
         * The first read creates an empty ArrayList and stores it, so every later read returns
         * that same list and callers may add entries to it directly.
         */
        var def: MutableList<UsingDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                // The setter keeps the caller's list itself and does not copy it, so later changes
                // to that list show up here.
                _def = value
            }

        /**
         * Unlike assigning def, this copies the values into a new list before storing them.
         */
        open fun withDef(values: List<UsingDef>): Library.Usings {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            // Both sides are read through the getter, so an unset list and an empty list compare
            // equal, and comparing creates the missing lists as a side effect.
            return other is Usings && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            // An empty list hashes to 1, so an unset or empty wrapper hashes to 31 * 0 + 1 = 1,
            // which matches equals treating those two states as the same.
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Includes follows the same pattern as Usings: a lazily created list, a copying withDef, and
     * equality based only on the list.
     */
    open class Includes {
        internal var _def: MutableList<IncludeDef>? = null

        var def: MutableList<IncludeDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        /**
         * The returned wrapper is the receiver itself, not a copy.
         */
        open fun withDef(values: List<IncludeDef>): Library.Includes {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Includes && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Parameters repeats the lazy-list pattern, so reading def on a fresh instance never returns
     * null.
     */
    open class Parameters {
        internal var _def: MutableList<ParameterDef>? = null

        var def: MutableList<ParameterDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<ParameterDef>): Library.Parameters {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Parameters && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * CodeSystems has the same rules: assigning def shares the given list, and withDef copies it.
     */
    open class CodeSystems {
        internal var _def: MutableList<CodeSystemDef>? = null

        var def: MutableList<CodeSystemDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<CodeSystemDef>): Library.CodeSystems {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is CodeSystems && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * ValueSets compares and hashes only its list, so two wrappers holding equal definitions in
     * the same order are equal.
     */
    open class ValueSets {
        internal var _def: MutableList<ValueSetDef>? = null

        var def: MutableList<ValueSetDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<ValueSetDef>): Library.ValueSets {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is ValueSets && this.def == other.def
        }

        /**
         * The list hash depends on order, so the same definitions in a different order usually
         * give a different result.
         */
        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Codes uses the same getter, so its equals and hashCode also create the list when it is still
     * unset.
     */
    open class Codes {
        internal var _def: MutableList<CodeDef>? = null

        var def: MutableList<CodeDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<CodeDef>): Library.Codes {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Codes && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Concepts has no fields besides the list, so the list alone decides equality.
     */
    open class Concepts {
        internal var _def: MutableList<ConceptDef>? = null

        var def: MutableList<ConceptDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<ConceptDef>): Library.Concepts {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Concepts && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Contexts repeats the pattern exactly, and the type check in equals only accepts another
     * Contexts or a subclass of it.
     */
    open class Contexts {
        internal var _def: MutableList<ContextDef>? = null

        var def: MutableList<ContextDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        open fun withDef(values: List<ContextDef>): Library.Contexts {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Contexts && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    /**
     * Statements wraps the ExpressionDef list and follows the same lazy creation and copying rules
     * as the other sections.
     */
    open class Statements {
        internal var _def: MutableList<ExpressionDef>? = null

        var def: MutableList<ExpressionDef>
            get() {
                if (_def == null) {
                    _def = ArrayList()
                }
                return _def!!
            }
            set(value) {
                _def = value
            }

        /**
         * Callers can pass an immutable list, because the stored copy is always mutable.
         */
        open fun withDef(values: List<ExpressionDef>): Library.Statements {
            this.def = values.toMutableList()
            return this
        }

        override fun equals(other: Any?): Boolean {
            return other is Statements && this.def == other.def
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + this.def.hashCode()
            return result
        }

        companion object
    }

    override fun equals(other: Any?): Boolean {
        // Checks stop at the first difference, starting with the type and the inherited state and
        // then going through each field in declaration order; only when all earlier fields match
        // does the result come from comparing statements.
        return if (other !is Library) {
            false
        } else if (!super.equals(other)) {
            false
        } else if (this.identifier != other.identifier) {
            false
        } else if (this.schemaIdentifier != other.schemaIdentifier) {
            false
        } else if (this.usings != other.usings) {
            false
        } else if (this.includes != other.includes) {
            false
        } else if (this.parameters != other.parameters) {
            false
        } else if (this.codeSystems != other.codeSystems) {
            false
        } else if (this.valueSets != other.valueSets) {
            false
        } else if (this.codes != other.codes) {
            false
        } else if (this.concepts != other.concepts) {
            false
        } else if (this.contexts != other.contexts) {
            false
        } else {
            this.statements == other.statements
        }
    }

    override fun hashCode(): Int {
        var result = 0
        // The inherited hash is the starting value, and each field is then folded in as 31 *
        // result plus its hash, in the same order equals compares the fields.
        result = super.hashCode()
        // A null field adds 0 but still multiplies the total by 31: with a super hash of 5 and
        // only statements set to an empty wrapper, the ten null fields leave 5 * 31^10, and
        // statements then gives 31 * that + 1.
        result = 31 * result + (this.identifier?.hashCode() ?: 0)
        result = 31 * result + (this.schemaIdentifier?.hashCode() ?: 0)
        result = 31 * result + (this.usings?.hashCode() ?: 0)
        result = 31 * result + (this.includes?.hashCode() ?: 0)
        result = 31 * result + (this.parameters?.hashCode() ?: 0)
        result = 31 * result + (this.codeSystems?.hashCode() ?: 0)
        result = 31 * result + (this.valueSets?.hashCode() ?: 0)
        result = 31 * result + (this.codes?.hashCode() ?: 0)
        result = 31 * result + (this.concepts?.hashCode() ?: 0)
        result = 31 * result + (this.contexts?.hashCode() ?: 0)
        result = 31 * result + (this.statements?.hashCode() ?: 0)
        return result
    }

    companion object
}
