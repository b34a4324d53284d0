/*
 * Checks whole-library reading and writing against hand-written text. XML text is parsed with the
 * JDK DOM parser into XmlNode trees that keep prefixed names and xmlns attributes. Both the XML
 * and the JSON form are read into a Library, checked by checkValues, and written back for
 * comparison with the input. Further cases cover refusal of abstract types with no type or an
 * unknown type, and namespace scoping on child elements.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.collections.List
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.Annotation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Node

/** One library, written by hand in XML and in JSON, read, checked and written back. */
class LibraryDocumentTest {
    private val elm = "urn:hl7-org:elm:r1"
    private val types = "urn:hl7-org:elm-types:r1"
    /**
     * The empty key is the default namespace, and the entries mirror the declarations on the XML
     * root.
     */
    private val namespaces = mapOf(
        "" to elm, "t" to types, "a" to "urn:hl7-org:cql-annotations:r1",
        "xsi" to "http://www.w3.org/2001/XMLSchema-instance")

    private val xml = """
        <library xmlns="urn:hl7-org:elm:r1" xmlns:t="urn:hl7-org:elm-types:r1" xmlns:a="urn:hl7-org:cql-annotations:r1"
                 xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" localId="0">
          <annotation xsi:type="a:CqlToElmInfo"/>
          <identifier id="Example" version="1.0.0"/>
          <usings>
            <def localIdentifier="System"/>
          </usings>
          <statements>
            <def name="Sum" context="Patient" accessLevel="Public" locator="3:1-3:20">
              <annotation xsi:type="a:Annotation"><a:s r="1"><a:s>define Sum: </a:s><a:s r="2"><a:s>1 + 2</a:s></a:s></a:s></annotation>
              <expression xsi:type="Add" locator="3:13-3:17">
                <operand xsi:type="Literal" valueType="t:Integer" value="1"/>
                <operand xsi:type="Literal" valueType="t:Integer" value="2"/>
              </expression>
            </def>
          </statements>
        </library>"""

    /**
     * The JSON spells out what the writer emits for empty lists ("annotation", "t", "signature")
     * and gives valueType in "{namespace}local" form, since the written object is compared with
     * this one key for key.
     */
    private val json = """
        {"localId": "0",
         "annotation": [{"type": "CqlToElmInfo"}],
         "identifier": {"id": "Example", "version": "1.0.0"},
         "usings": {"def": [{"localIdentifier": "System", "annotation": []}]},
         "statements": {"def": [{"name": "Sum", "context": "Patient", "accessLevel": "Public", "locator": "3:1-3:20",
           "annotation": [{"type": "Annotation", "t": [],
             "s": {"r": "1", "s": [{"s": ["define Sum: "]}, {"r": "2", "s": [{"s": ["1 + 2"]}]}]}}],
           "expression": {"type": "Add", "locator": "3:13-3:17", "annotation": [], "signature": [], "operand": [
             {"type": "Literal", "valueType": "{urn:hl7-org:elm-types:r1}Integer", "value": "1", "annotation": []},
             {"type": "Literal", "valueType": "{urn:hl7-org:elm-types:r1}Integer", "value": "2", "annotation": []}]}}]}}"""

    /** Parses XML text into XmlNode trees as written: qualified names and xmlns attributes kept. */
    private fun parse(text: String): XmlNode.Element =
        toNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(text.trim().byteInputStream()).documentElement)

    /**
     * A DocumentBuilderFactory from newInstance is not namespace-aware by default, so nodeName
     * keeps the prefix and xmlns declarations stay ordinary attributes.
     */
    private fun toNode(node: Node): XmlNode.Element = XmlNode.Element(
        node.nodeName,
        (0 until node.attributes.length).associate { node.attributes.item(it).nodeName to node.attributes.item(it).nodeValue },
        (0 until node.childNodes.length).map { node.childNodes.item(it) }.mapNotNull {
            when {
                it.nodeType == Node.ELEMENT_NODE -> toNode(it)
                // Whitespace-only text, such as the newline and indent between tags, is dropped,
                // so formatting adds no nodes.
                it.nodeType == Node.TEXT_NODE && it.nodeValue.isNotBlank() -> XmlNode.Text(it.nodeValue)
                else -> null
            }
        })

    private fun checkValues(library: Library) {
        assertEquals("Example", library.identifier!!.id)
        assertEquals(listOf("Sum"), library.statements!!.def.map { it.name })
        val sum = library.statements!!.def[0]
        assertEquals("3:1-3:20", sum.locator)
        assertEquals(AccessModifier.PUBLIC, sum.accessLevel)
        // The narrative with r="1" has two entries: the "define Sum: " run and the nested r="2"
        // narrative.
        assertTrue((sum.annotation[0] as Annotation).s!!.content.size == 2)
        val add = sum.expression as Add
        // "t:Integer" in XML and "{urn:hl7-org:elm-types:r1}Integer" in JSON must both give the
        // same QName.
        assertEquals(listOf(QName(types, "Integer"), QName(types, "Integer")), add.operand.map { (it as Literal).valueType })
    }

    @Test
    fun `an XML library is read and written back as the same document`() {
        val library = Library.fromXmlElement(parse(xml), emptyMap())
        checkValues(library)
        val written = library.toXmlElement(QName(elm, "library"), false, namespaces, emptyMap())
        // The prefix keys turn into declaration names, so "" becomes "xmlns" and "t" becomes
        // "xmlns:t". They are merged into the written root because the parsed text keeps its xmlns
        // attributes.
        val declarations = namespaces.mapKeys { if (it.key == "") "xmlns" else "xmlns:" + it.key }
        assertEquals(parse(xml), written.copy(attributes = written.attributes + declarations))
    }

    @Test
    fun `a JSON library is read and written back as the same document`() {
        val document = Json.parseToJsonElement(json).jsonObject
        val library = Library.fromJsonObject(document)
        checkValues(library)
        assertEquals(document, library.toJsonObject(false))
        // The XML and JSON forms of the same library must read to equal models.
        assertEquals(library, Library.fromXmlElement(parse(xml), emptyMap()))
    }

    @Test
    fun `an abstract type with no type or an unknown one is refused`() {
        // The first element has no xsi:type, and the second names a type, "Nothing", that resolves
        // in the elm namespace but is not a known type.
        val noType = parse("""<operand xmlns="urn:hl7-org:elm:r1" value="1"/>""")
        val unknown = parse("""<operand xmlns="urn:hl7-org:elm:r1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="Nothing"/>""")
        assertThrows(IllegalStateException::class.java) { Expression.fromXmlElement(noType, emptyMap()) }
        assertThrows(IllegalStateException::class.java) { Expression.fromXmlElement(unknown, emptyMap()) }
        // The JSON reader refuses an object with no "type" key and one with an unknown type, in
        // the same way.
        assertThrows(IllegalStateException::class.java) { Expression.fromJsonObject(JsonObject(emptyMap())) }
        assertThrows(IllegalStateException::class.java) { Expression.fromJsonObject(Json.parseToJsonElement("""{"type": "Nothing"}""").jsonObject) }
    }

    @Test
    fun `a child in another namespace is skipped and a prefix declared on a child overrides the parent's`() {
        // The first operand is skipped because p is bound to urn:other. The second rebinds p to
        // the elm namespace on itself, so "p:Null" resolves there, and xsi is inherited from the
        // parent, leaving one Null operand.
        val add = Add.fromXmlElement(parse("""
            <expression xmlns="urn:hl7-org:elm:r1" xmlns:p="urn:other" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
              <p:operand xsi:type="Null"/>
              <operand xmlns:p="urn:hl7-org:elm:r1" xsi:type="p:Null"/>
            </expression>"""), emptyMap())
        assertEquals(listOf<Expression>(Null()), add.operand as List<Expression>)
    }
}
