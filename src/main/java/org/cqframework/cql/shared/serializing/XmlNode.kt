package org.cqframework.cql.shared.serializing

/**
 * A node of an XML tree as the model reads and writes it. Tag names and attribute names keep the
 * prefixes of the document; namespace declarations are attributes like any other.
 */
sealed class XmlNode {
    /**
     * Children keep document order, with text and elements interleaved.
     */
    data class Element(
        val tagName: String,
        val attributes: Map<String, String>,
        val children: List<XmlNode>
    ) : XmlNode()

    data class Text(val text: String) : XmlNode()
}
