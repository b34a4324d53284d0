package org.cqframework.cql.shared.serializing

import javax.xml.namespace.QName

/**
 * Writes a QName as "prefix:local", taking the prefix bound to its namespace in [namespaces], else
 * in [defaultNamespaces] (both map prefix to namespace URI). The empty prefix, or a QName without
 * namespace, gives the bare local part.
 */
fun qNameToXmlAttributeValue(
    qName: QName,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): String {
    if (qName.namespaceURI.isEmpty()) {
        return qName.localPart
    }
    // Prefixes in namespaces win over the defaults. When several prefixes are bound to one URI,
    // the first in map order is used. A URI bound to no prefix throws.
    val prefix = namespaces.entries.firstOrNull { it.value == qName.namespaceURI }?.key
        ?: defaultNamespaces.entries.firstOrNull { it.value == qName.namespaceURI }?.key
        ?: throw IllegalArgumentException("No prefix is bound to the namespace ${qName.namespaceURI}")
    return if (prefix.isEmpty()) qName.localPart else "$prefix:${qName.localPart}"
}

/**
 * Reads "prefix:local" with the prefix resolved in [namespaces]; a bare "local" takes the default
 * namespace (key "").
 */
fun xmlAttributeValueToQName(value: String, namespaces: Map<String, String>): QName {
    // With no colon the prefix is "" and the whole value is the local part. For example,
    // "t:Integer" gives prefix "t" and local part "Integer".
    val prefix = value.substringBefore(":", "")
    val localPart = value.substringAfter(":")
    val namespaceUri = namespaces[prefix]
        ?: if (prefix.isEmpty()) "" else throw IllegalArgumentException("Undeclared prefix in $value")
    return QName(namespaceUri, localPart, prefix)
}

/**
 * Reads back QName.toString(): "{uri}local" or "local".
 */
fun jsonStringToQName(value: String): QName {
    return QName.valueOf(value)
}
