/*
 * Tests the cql-annotations serializers. An Annotation with tags, a nested narrative and a locator
 * is written to XML and JSON alongside a sparse CqlToElmError and an empty CqlToElmInfo, and each
 * is read back equal. Other cases check that the abstract readers pick the subtype, and throw
 * IllegalStateException when the type is missing or unknown. The narrative cases check that text
 * and nested narratives keep their document order.
 */
package org.hl7.cql_annotations.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AnnotationTest {
    private val ns = "urn:hl7-org:cql-annotations:r1"
    private val namespaces = mapOf("a" to ns, "xsi" to "http://www.w3.org/2001/XMLSchema-instance")
    private val tag = QName("urn:hl7-org:elm:r1", "annotation")
    /**
     * The elm namespace is added as the default (empty prefix), so the annotation tag in that
     * namespace can be written and resolved unprefixed.
     */
    private val elmNamespaces = namespaces + ("" to "urn:hl7-org:elm:r1")

    /** Content in document order: strings stay strings, nested narratives become nested lists. */
    private fun contentOf(narrative: Narrative?): List<Any> =
        narrative!!.content.map { if (it is Narrative) listOf(it.r, contentOf(it)) else it }

    /**
     * The three entries cover a fully populated annotation, a sparse error and an empty info.
     */
    private fun entries(): List<CqlToElmBase> {
        val narrative = Narrative().withR("4")
        // The content mixes text with a nested Narrative: "define ", then r="2" holding "Foo",
        // then ": 1".
        narrative.content.addAll(listOf("define ", Narrative().withR("2").also { it.content.add("Foo") }, ": 1"))
        val annotation = ObjectFactory().createAnnotation()
            .withT(listOf(Tag().withName("author").withValue("me"), Tag().withName("version").withValue("2")))
            .withS(narrative)
            .withLocator(Locator().withLibraryId("Lib").withStartLine(3).withStartChar(1).withEndLine(4).withEndChar(9))
        val error = ObjectFactory().createCqlToElmError().withLibraryId("Common").withStartLine(7)
        val info = ObjectFactory().createCqlToElmInfo()
        return listOf(annotation, error, info)
    }

    @Test
    fun annotationsRoundTripThroughXmlAndJson() {
        val written = entries()
        val fromXml = written.map {
            CqlToElmBase.fromXmlElement(it.toXmlElement(tag, false, namespaces, elmNamespaces), elmNamespaces)
        }
        val fromJson = written.map {
            // The JSON is printed to text and parsed again, so the round trip also covers text
            // serialization.
            CqlToElmBase.fromJsonObject(Json.parseToJsonElement(it.toJsonObject(false).toString()) as JsonObject)
        }
        assertEquals(written, fromXml)
        assertEquals(written, fromJson)
        val expected = listOf("define ", listOf("2", listOf("Foo")), ": 1")
        assertEquals(expected, contentOf((fromXml[0] as Annotation).s))
        assertEquals(expected, contentOf((fromJson[0] as Annotation).s))
    }

    @Test
    fun readingPicksTheSubtypeAndRefusesAnUnknownOne() {
        // The error is written under a locator tag and read through Locator's reader, and must
        // come back as the same CqlToElmError.
        val error = entries()[1] as Locator
        val underLocatorTag = Locator.fromXmlElement(
            error.toXmlElement(QName(ns, "locator"), false, namespaces, namespaces), namespaces)
        assertEquals(error, underLocatorTag)
        assertTrue(Locator.fromJsonObject(error.toJsonObject(false)) is CqlToElmError)

        // "a:Unknown" resolves in the annotations namespace but names no known subtype.
        val unknown = XmlNode.Element("annotation", mapOf("xsi:type" to "a:Unknown"), emptyList())
        assertThrows<IllegalStateException> { CqlToElmBase.fromXmlElement(unknown, namespaces) }
        assertThrows<IllegalStateException> {
            // An element with no xsi:type at all is refused as well.
            CqlToElmBase.fromXmlElement(XmlNode.Element("annotation", emptyMap(), emptyList()), namespaces)
        }
        assertThrows<IllegalStateException> {
            CqlToElmBase.fromJsonObject(JsonObject(mapOf("type" to JsonPrimitive("Unknown"))))
        }
    }

    @Test
    fun jsonNarrativeReadsTextAndNestedNarrativesInOrder() {
        // In JSON, the "s" array holds plain strings and nested narrative objects side by side.
        val json = Json.parseToJsonElement(
            """{"r": "4", "s": ["define ", {"r": "2", "s": ["Foo"]}]}"""
        ) as JsonObject
        val narrative = Narrative.fromJsonObject(json)
        assertEquals(listOf("define ", listOf("2", listOf("Foo"))), contentOf(narrative))
        assertEquals(json, narrative.toJsonObject(false))
    }

    @Test
    fun xmlNarrativeKeepsTextAndNestedElements() {
        // In XML, each text run sits in its own a:s element without r, and the case checks that
        // writing reproduces exactly this tree.
        val xml = XmlNode.Element("a:s", mapOf("r" to "4"), listOf(
            XmlNode.Element("a:s", emptyMap(), listOf(XmlNode.Text("define "))),
            XmlNode.Element("a:s", mapOf("r" to "2"), listOf(XmlNode.Element("a:s", emptyMap(), listOf(XmlNode.Text("Foo"))))),
        ))
        val narrative = Narrative.fromXmlElement(xml, namespaces)
        assertEquals(xml, narrative.toXmlElement(QName(ns, "s"), false, namespaces, namespaces))
    }
}
