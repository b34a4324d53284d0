package org.hl7.cql_annotations.r1

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the org.hl7.cql_annotations.r1 package.
 *
 * An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
open class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.hl7.cql_annotations.r1
     *
     */
    constructor()

    /**
     * Create an instance of [Locator].
     *
     */
    open fun createLocator(): Locator {
        // Each factory method returns a new instance with every property at its default, and
        // nothing is shared between calls. The methods are open so a subclass can return its own
        // subtype in place of the base class.
        return Locator()
    }

    /**
     * Create an instance of [CqlToElmError].
     *
     */
    open fun createCqlToElmError(): CqlToElmError {
        return CqlToElmError()
    }

    /**
     * Create an instance of [CqlToElmInfo].
     *
     */
    open fun createCqlToElmInfo(): CqlToElmInfo {
        return CqlToElmInfo()
    }

    /**
     * Create an instance of [Narrative].
     *
     */
    open fun createNarrative(): Narrative {
        return Narrative()
    }

    /**
     * Create an instance of [Tag].
     *
     */
    open fun createTag(): Tag {
        return Tag()
    }

    /**
     * Create an instance of [Annotation].
     *
     */
    open fun createAnnotation(): Annotation {
        return Annotation()
    }

}
