package example

import java.io.File
import javax.xml.namespace.QName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.hl7.elm.r1.Library
import org.hl7.elm.r1.fromJsonObject
import org.hl7.elm.r1.fromXmlElement
import org.hl7.elm.r1.toJsonObject
import org.hl7.elm.r1.toXmlElement

/**
 * Reads the library in JSON from the file named on the command line, prints its identifier and
 * statements, writes it to XML nodes and reads them back, then prints it as JSON and whether the
 * XML round trip gave an equal library.
 */
fun main(args: Array<String>) {
    val text = File(args[0]).readText()
    val document = Json.parseToJsonElement(text).jsonObject
    // The JSON may wrap the library under a "library" key. With no such key, the whole document is
    // read as the library.
    val library = Library.fromJsonObject(document["library"]?.jsonObject ?: document)
    println("Library: ${library.identifier?.id} ${library.identifier?.version ?: ""}".trim())
    library.statements?.def?.forEach { println("  define ${it.name}") }

    // Prefix to namespace URI; "" is the default namespace. The root element declares them all.
    val known = mapOf(
        "" to "urn:hl7-org:elm:r1",
        "t" to "urn:hl7-org:elm-types:r1",
        "a" to "urn:hl7-org:cql-annotations:r1",
        "xsi" to "http://www.w3.org/2001/XMLSchema-instance")
    // Every other namespace that the library's QNames ("{uri}local" in JSON) use gets ns1, ns2, ...
    val others = Regex(""""\{([^}"]+)}[^"]*"""").findAll(text).map { it.groupValues[1] }
        .filter { it !in known.values }.distinct()
    // Prefixes are numbered in order of first appearance in the text, so the first unknown URI
    // gets ns1.
    val namespaces = known + others.mapIndexed { i, uri -> "ns${i + 1}" to uri }
    // The built element carries no xmlns attributes. The declarations are added to the root next,
    // so every prefix it uses can be resolved on read-back.
    val xml = library.toXmlElement(QName("urn:hl7-org:elm:r1", "library"), false, namespaces, emptyMap())
    // The empty prefix becomes "xmlns" and any other becomes "xmlns:prefix". For example, "t"
    // gives "xmlns:t".
    val root = xml.copy(attributes = xml.attributes + namespaces.mapKeys { if (it.key == "") "xmlns" else "xmlns:" + it.key })
    // Reading starts from no inherited namespaces, so the declarations on the root are the only
    // ones in scope.
    val readBack = Library.fromXmlElement(root, emptyMap())

    println(Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), library.toJsonObject(false)))
    println("XML round trip equal: ${readBack == library}")
}
