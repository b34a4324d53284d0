/*
 * Finds the concrete model types by listing the class files in the package directory, then fills
 * each instance by reflection with values made distinct by a counter. For each format, an instance
 * is written with the type marker and read back through Element's abstract reader. Every type that
 * throws or reads back different is collected into one failure message.
 */
package org.hl7.elm.r1

import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import javax.xml.namespace.QName
import kotlin.collections.List
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.Locator
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every concrete type of the model, with every property set to a value of its own, is written
 * through Element's functions and read back equal.
 */
class RoundTripTest {
    private val elm = "urn:hl7-org:elm:r1"
    private val types = "urn:hl7-org:elm-types:r1"
    private val namespaces = mapOf(
        "" to elm, "t" to types, "a" to "urn:hl7-org:cql-annotations:r1",
        "xsi" to "http://www.w3.org/2001/XMLSchema-instance")
    /**
     * Every generated scalar takes the next number, so two properties of the same type hold
     * different values and a swapped field shows up as a difference.
     */
    private var counter = 0

    private fun concreteTypes(): List<Class<*>> {
        // The code source must be a directory; listFiles returns null for any other path, and !!
        // then throws.
        val dir = File(Element::class.java.protectionDomain.codeSource.location.toURI()).resolve("org/hl7/elm/r1")
        // Names with '$' (nested classes) and file classes ending in "Kt" are left out.
        return dir.listFiles()!!.map { it.name }.filter { it.endsWith(".class") && !it.contains('$') && !it.endsWith("Kt.class") }
            .map { Class.forName("org.hl7.elm.r1." + it.removeSuffix(".class")) }
            .filter { Element::class.java.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            .sortedBy { it.name }
    }

    private fun fill(instance: Any, depth: Int): Any {
        // Sorting by name fixes the order in which setters draw counter values, because getMethods
        // returns methods in no set order.
        instance.javaClass.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 && !it.name.contains('$') }
            .sortedBy { it.name }
            .forEach { setter -> valueOf(setter.genericParameterTypes[0], depth)?.let { setter.invoke(instance, it) } }
        return instance
    }

    private fun valueOf(type: Type, depth: Int): Any? {
        if (type is ParameterizedType) {
            // A parameterized parameter is filled with a list of two values of its first type
            // argument, such as ["s5", "s6"] for strings. When that type yields null at depth 0,
            // the list is empty, becomes null, and the setter is skipped.
            return listOfNotNull(valueOf(type.actualTypeArguments[0], depth), valueOf(type.actualTypeArguments[0], depth))
                .toMutableList().takeIf { it.isNotEmpty() }
        }
        val c = type as Class<*>
        val n = ++counter
        return when {
            c == String::class.java -> "s$n"
            // Booleans alternate with counter parity; for example n = 4 gives true.
            c == java.lang.Boolean::class.java || c == java.lang.Boolean.TYPE -> n % 2 == 0
            c == Integer::class.java || c == Integer.TYPE -> n
            c == BigDecimal::class.java -> BigDecimal("$n.5")
            c == QName::class.java -> QName(types, "q$n")
            // The constant is chosen by n modulo the number of constants.
            c.isEnum -> c.enumConstants[n % c.enumConstants.size]
            // These abstract types are mapped to small, fixed concrete subtypes, and any other
            // abstract type fails at once.
            c == CqlToElmBase::class.java -> Locator().withLibraryId("l$n")
            c == Expression::class.java -> Literal().withValueType(QName(types, "Integer")).withValue("$n")
            c == TypeSpecifier::class.java -> NamedTypeSpecifier().withName(QName(types, "T$n"))
            c == SortByItem::class.java -> ByColumn().withPath("p$n")
            c == RelationshipClause::class.java -> With().withAlias("w$n").withSuchThat(Null())
            c == ExpressionDef::class.java -> ExpressionDef().withName("e$n")
            Modifier.isAbstract(c.modifiers) -> error("no value for abstract ${c.name}")
            // Depth limits nesting: the top level is filled at 2 and its children at 1, and at 0 a
            // nested object is null, leaving the property unset.
            depth > 0 -> fill(c.getConstructor().newInstance(), depth - 1)
            else -> null
        }
    }

    private fun check(write: (Element) -> Element) {
        // The check fails if the scan finds 200 types or fewer, so an empty scan cannot pass.
        assertTrue(concreteTypes().size > 200)
        val failures = concreteTypes().mapNotNull { type ->
            val original = fill(type.getConstructor().newInstance(), 2) as Element
            // Exceptions are caught per type, so one failing type does not stop the others from
            // being checked.
            val read = runCatching { write(original) }
            if (read.getOrNull() == original) null else "${type.simpleName}: ${read.exceptionOrNull() ?: differences(original, read.getOrNull()!!)}"
        }
        assertTrue(failures.isEmpty(), failures.joinToString("\n"))
    }

    /**
     * A class mismatch is reported first; otherwise every getter whose two results differ is
     * listed.
     */
    private fun differences(a: Any, b: Any): String =
        if (a.javaClass != b.javaClass) "read as ${b.javaClass.simpleName}"
        else a.javaClass.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 && !it.name.contains('$') && it.name != "getClass" }
            .filter { it.invoke(a) != it.invoke(b) }.joinToString { "${it.name}: ${it.invoke(a)} != ${it.invoke(b)}" }

    @Test
    fun `every type reads back equal from XML`() {
        // The type marker is requested so that Element's reader can pick the concrete type; the
        // tag name "element" is the same for every type.
        check { Element.fromXmlElement(it.toXmlElement(QName(elm, "element"), true, namespaces, emptyMap()), namespaces) }
    }

    @Test
    fun `every type reads back equal from JSON`() {
        check { Element.fromJsonObject(it.toJsonObject(true)) }
    }
}
