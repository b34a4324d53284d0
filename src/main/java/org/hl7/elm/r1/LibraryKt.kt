/*
 * Converts an ELM Library and its nine nested section holders to and from an XML node tree and a
 * kotlinx JSON object tree. Each type gets four extension functions: two companion readers that
 * build a fresh instance, and two writers that emit one. Reading XML passes a prefix-to-namespace
 * map down the tree. Each element adds its own xmlns declarations before resolving tag names, then
 * hands the merged map to its children. Library delegates each section to the matching holder, and
 * each holder delegates every "def" entry to that definition type's own converter, so one call
 * walks the whole library.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Builds a Library from one XML element. First, the element's own xmlns declarations are merged
 * over the map inherited from the parent. "xmlns" becomes key "", the default namespace, and
 * "xmlns:elm" becomes key "elm". The element's entries come last in the map sum, so they override
 * a parent mapping for the same prefix. For example, parent {"": "urn:a"} plus
 * xmlns:elm="urn:hl7-org:elm:r1" gives {"": "urn:a", "elm": "urn:hl7-org:elm:r1"}. Every child
 * reader receives this merged map.
 */
fun Library.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    // Starts from a default Library. Each property is assigned only when its attribute or child
    // element is present, so absent ones keep whatever the no-argument constructor sets.
    return Library().apply {
        // localId and locator are copied as raw attribute strings with no checking of their
        // format.
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }

        xmlElement.attributes["resultTypeName"]?.let {
            // The attribute holds a prefixed name such as "elm:Integer". It is resolved against
            // the merged map, so its prefix must be declared on this element or one of its
            // ancestors.
            resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }

        // Only element children count. Text and other node kinds between elements are passed over,
        // and elements whose resolved name matches no branch below are dropped without error.
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                // Matching uses the resolved QName, not the raw tag. So "elm:usings" with elm
                // bound to urn:hl7-org:elm:r1, and a bare "usings" whose default namespace is
                // urn:hl7-org:elm:r1, select the same branch. A "usings" in any other namespace is
                // ignored.
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // annotation is the only repeating child here, and each occurrence is appended
                    // in document order. The single-valued branches below simply assign, so if
                    // such a child appears twice the later one wins.
                    QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(elementChild, namespaces))
                    // Nested readers get the merged map, so prefixes declared on the Library
                    // element stay in scope inside them.
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "identifier") -> identifier = VersionedIdentifier.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "schemaIdentifier") -> schemaIdentifier = VersionedIdentifier.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "usings") -> usings = Library.Usings.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "includes") -> includes = Library.Includes.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "parameters") -> parameters = Library.Parameters.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "codeSystems") -> codeSystems = Library.CodeSystems.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "valueSets") -> valueSets = Library.ValueSets.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "codes") -> codes = Library.Codes.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "concepts") -> concepts = Library.Concepts.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "contexts") -> contexts = Library.Contexts.fromXmlElement(elementChild, namespaces)
                    QName("urn:hl7-org:elm:r1", "statements") -> statements = Library.Statements.fromXmlElement(elementChild, namespaces)
                }
            }
        }
    }
}

/**
 * Renders this Library as an XML element named tagName. namespaces and defaultNamespaces are
 * passed unchanged to qNameToXmlAttributeValue for every qualified name and to each child's
 * writer. That way the tag, xsi:type, resultTypeName and the whole subtree share one prefix
 * choice.
 */
fun Library.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    // buildMap keeps insertion order, so attributes come out as xsi:type, localId, locator,
    // resultTypeName. A null property produces no attribute at all.
    val attrs = buildMap {
        if (withXsiType) {
            // When withXsiType is set, an xsi:type attribute naming the ELM Library type is added.
            // Both the attribute name and its value are rendered as prefixed names through the
            // same maps.
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Library"), namespaces, defaultNamespaces)
            )
        }
        localId?.let { put("localId", it) }
        locator?.let { put("locator", it) }
        // The QName is turned back into prefix:local text, the reverse of the resolution done when
        // reading the attribute.
        resultTypeName?.let {
            put(
                "resultTypeName",
                qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
            )
        }
    }
    // Children are emitted in a fixed order, annotations first and statements last, whatever order
    // they were read in. Each child is written with withXsiType false.
    val elementChildren = buildList {
        // Reads the nullable backing list, so an annotation list that was never set contributes no
        // elements.
        _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
        resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        identifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "identifier"), false, namespaces, defaultNamespaces)) }
        schemaIdentifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "schemaIdentifier"), false, namespaces, defaultNamespaces)) }
        usings?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "usings"), false, namespaces, defaultNamespaces)) }
        includes?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "includes"), false, namespaces, defaultNamespaces)) }
        parameters?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "parameters"), false, namespaces, defaultNamespaces)) }
        codeSystems?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "codeSystems"), false, namespaces, defaultNamespaces)) }
        valueSets?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "valueSets"), false, namespaces, defaultNamespaces)) }
        codes?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "codes"), false, namespaces, defaultNamespaces)) }
        concepts?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "concepts"), false, namespaces, defaultNamespaces)) }
        contexts?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "contexts"), false, namespaces, defaultNamespaces)) }
        statements?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "statements"), false, namespaces, defaultNamespaces)) }
    }
    // The element's own tag name goes through the same prefix rendering as its attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Builds a Library from a JSON object whose keys match the property names. Keys that are missing,
 * null, or of an unexpected JSON kind are passed over, leaving the default value in place.
 */
fun Library.Companion.fromJsonObject(jsonObject: JsonObject): Library {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library().apply {
        with(jsonObject["localId"]) {
            // JsonNull is itself a JsonPrimitive whose content is "null", so the extra check stops
            // an explicit null from becoming the string "null". A number or boolean is accepted
            // and stored as its text, so 7 becomes "7".
            if (this is JsonPrimitive && this !is JsonNull) { localId = this.content }
        }
        with(jsonObject["locator"]) {
            if (this is JsonPrimitive && this !is JsonNull) { locator = this.content }
        }

        with(jsonObject["resultTypeName"]) {
            // Reads the text that toJsonObject writes for this field, which is QName.toString().
            if (this is JsonPrimitive && this !is JsonNull) { resultTypeName = jsonStringToQName(this.content) }
        }

        (jsonObject["annotation"].let { if (it is JsonArray) it else emptyList() }).forEach {
            // A missing or non-array "annotation" is read as an empty list. Array entries that are
            // not objects are skipped, and the rest are appended in array order.
            if (it is JsonObject) {
                annotation.add(CqlToElmBase.fromJsonObject(it))
            }
        }
        (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
            // With as? JsonObject, a value of another JSON kind, such as a string or array, is
            // skipped instead of raising a cast error.
            resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
        (jsonObject["identifier"] as? JsonObject)?.let {
            identifier = VersionedIdentifier.fromJsonObject(it)
        }
        (jsonObject["schemaIdentifier"] as? JsonObject)?.let {
            schemaIdentifier = VersionedIdentifier.fromJsonObject(it)
        }
        (jsonObject["usings"] as? JsonObject)?.let {
            // Each section is handed to its holder's JSON reader further down, which collects that
            // section's "def" array.
            usings = Library.Usings.fromJsonObject(it)
        }
        (jsonObject["includes"] as? JsonObject)?.let {
            includes = Library.Includes.fromJsonObject(it)
        }
        (jsonObject["parameters"] as? JsonObject)?.let {
            parameters = Library.Parameters.fromJsonObject(it)
        }
        (jsonObject["codeSystems"] as? JsonObject)?.let {
            codeSystems = Library.CodeSystems.fromJsonObject(it)
        }
        (jsonObject["valueSets"] as? JsonObject)?.let {
            valueSets = Library.ValueSets.fromJsonObject(it)
        }
        (jsonObject["codes"] as? JsonObject)?.let {
            codes = Library.Codes.fromJsonObject(it)
        }
        (jsonObject["concepts"] as? JsonObject)?.let {
            concepts = Library.Concepts.fromJsonObject(it)
        }
        (jsonObject["contexts"] as? JsonObject)?.let {
            contexts = Library.Contexts.fromJsonObject(it)
        }
        (jsonObject["statements"] as? JsonObject)?.let {
            statements = Library.Statements.fromJsonObject(it)
        }
    }
}

/**
 * Produces a JSON object for this Library. withType adds a "type": "Library" entry, and every
 * nested object here is written with it off. Key order follows the puts below, because buildMap
 * keeps insertion order.
 */
fun Library.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("Library"))
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let {
            // QName.toString gives "{namespaceURI}localPart", or just the local part when the
            // namespace is empty. For example, a name in urn:hl7-org:elm:r1 with local part
            // "Integer" becomes "{urn:hl7-org:elm:r1}Integer".
            put("resultTypeName", JsonPrimitive(it.toString()))
        }

        // Unlike the other optional parts, annotation is written even when unset. A Library with
        // nothing assigned, written with withType false, serializes to {"annotation": []}.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
        resultTypeSpecifier?.let {
            put("resultTypeSpecifier", it.toJsonObject(false) )
        }
        // Null nested objects are left out entirely rather than written as JSON null. The reader
        // above treats a missing key the same way, so both choices read back alike.
        identifier?.let { put("identifier", it.toJsonObject(false)) }
        schemaIdentifier?.let { put("schemaIdentifier", it.toJsonObject(false)) }
        usings?.let { put("usings", it.toJsonObject(false)) }
        includes?.let { put("includes", it.toJsonObject(false)) }
        parameters?.let { put("parameters", it.toJsonObject(false)) }
        codeSystems?.let { put("codeSystems", it.toJsonObject(false)) }
        valueSets?.let { put("valueSets", it.toJsonObject(false)) }
        codes?.let { put("codes", it.toJsonObject(false)) }
        concepts?.let { put("concepts", it.toJsonObject(false)) }
        contexts?.let { put("contexts", it.toJsonObject(false)) }
        statements?.let { put("statements", it.toJsonObject(false)) }
    })
/**
 * Reads a usings section. Namespaces are merged exactly as for Library. Each child element that
 * resolves to urn:hl7-org:elm:r1 "def" becomes one UsingDef, appended in document order. No
 * attributes of the section element itself are read.
 */
fun Library.Usings.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Usings {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Usings().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Duplicates are kept, so two identical def elements give two list entries.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(UsingDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes a usings element with one "def" child per UsingDef, in list order, each written without
 * xsi:type.
 */
fun Library.Usings.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    // Apart from the optional xsi:type marker this element has no attributes, so with withXsiType
    // false the map stays empty.
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // A def list that was never set yields an element with no children.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Reads the "def" array into UsingDef entries. A missing or non-array value gives an empty
 * section, and non-object entries are skipped.
 */
fun Library.Usings.Companion.fromJsonObject(jsonObject: JsonObject): Library.Usings {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Usings().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(UsingDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Usings.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // "def" is put unconditionally, so a section with an unset list still writes "def": [],
        // which reads back as an empty list.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads an includes section the same way as usings, except that each def child is converted by
 * IncludeDef. Entries keep their document order, which the writer below preserves.
 */
fun Library.Includes.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Includes {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Includes().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Any other child element falls through the when without effect, including a
                    // def in a different namespace.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(IncludeDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes this section under whatever tagName the caller supplies; Library passes the ELM
 * "includes" name. Each IncludeDef becomes a "def" child.
 */
fun Library.Includes.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // Children follow list order, so reading the output back gives the defs in the same
        // sequence.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Collects the object entries of the "def" array as IncludeDefs, in array order.
 */
fun Library.Includes.Companion.fromJsonObject(jsonObject: JsonObject): Library.Includes {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Includes().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(IncludeDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Includes.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // An unset list is written as an empty "def" array, never omitted.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a parameters section. It merges namespaces like the other readers and turns each ELM "def"
 * child into a ParameterDef. A section element with no def children yields an empty Parameters.
 */
fun Library.Parameters.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Parameters {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Parameters().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // The merged map is passed on, so a prefix declared on the parameters element
                    // also works inside each ParameterDef.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(ParameterDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes one "def" element per ParameterDef. The prefix maps are forwarded unchanged so the defs
 * share this element's prefix choice.
 */
fun Library.Parameters.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // Each ParameterDef renders its own subtree with withXsiType false.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * A "def" key that is missing, null or not an array produces an empty Parameters rather than an
 * error.
 */
fun Library.Parameters.Companion.fromJsonObject(jsonObject: JsonObject): Library.Parameters {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Parameters().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(ParameterDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Parameters.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // With three ParameterDefs and withType false, the result is {"def": [p1, p2, p3]}, each
        // entry from ParameterDef.toJsonObject(false).
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a codeSystems section, turning every ELM "def" child into a CodeSystemDef in document
 * order and ignoring any other child element.
 */
fun Library.CodeSystems.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.CodeSystems {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.CodeSystems().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Only the resolved namespace and local name decide the match; the prefix
                    // spelled in the tag does not.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(CodeSystemDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Emits the code system definitions as "def" children under tagName, in list order.
 */
fun Library.CodeSystems.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // A never-set list emits nothing, so the element is written empty.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Builds the section from the "def" array. Non-object entries, such as a stray string, are
 * skipped.
 */
fun Library.CodeSystems.Companion.fromJsonObject(jsonObject: JsonObject): Library.CodeSystems {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.CodeSystems().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(CodeSystemDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.CodeSystems.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // "def" is always present in the output, even as an empty array.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a valueSets section, turning each ELM "def" child into a ValueSetDef. Duplicate and
 * out-of-order entries are kept exactly as they appear.
 */
fun Library.ValueSets.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.ValueSets {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.ValueSets().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Each ValueSetDef reader receives the namespace map merged at this level.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(ValueSetDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes the value set definitions as "def" children. No attributes are produced unless
 * withXsiType is set.
 */
fun Library.ValueSets.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // Order of the list is the order of the emitted elements.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Fills the def list from the object entries of the "def" array; anything else in the array is
 * passed over.
 */
fun Library.ValueSets.Companion.fromJsonObject(jsonObject: JsonObject): Library.ValueSets {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.ValueSets().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(ValueSetDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.ValueSets.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // Writes each ValueSetDef with its own type marker off, inside a "def" array.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a codes section: each ELM "def" child becomes a CodeDef, appended in document order, and
 * other children are dropped.
 */
fun Library.Codes.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Codes {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Codes().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Because this branch appends, n def elements give n CodeDefs.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(CodeDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes the codes section with one "def" child per CodeDef, using the caller's prefix maps for
 * every name.
 */
fun Library.Codes.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // The list is traversed once, front to back.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * A missing "def" key yields an empty Codes; a non-object entry in the array is skipped.
 */
fun Library.Codes.Companion.fromJsonObject(jsonObject: JsonObject): Library.Codes {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Codes().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(CodeDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Codes.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // An empty or unset list is written as "def": [].
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a concepts section, converting each ELM "def" child with ConceptDef and keeping document
 * order.
 */
fun Library.Concepts.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Concepts {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Concepts().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // A def element outside urn:hl7-org:elm:r1 resolves to a different QName and
                    // is therefore not collected.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(ConceptDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes each ConceptDef as a "def" element under tagName.
 */
fun Library.Concepts.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // If the backing list is null, the element is written with no children.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Collects ConceptDefs from the object entries of "def", in array order.
 */
fun Library.Concepts.Companion.fromJsonObject(jsonObject: JsonObject): Library.Concepts {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Concepts().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(ConceptDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Concepts.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // "def" is written unconditionally, so the output always carries that key.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads a contexts section, converting each ELM "def" child with ContextDef. Children with other
 * names are dropped silently.
 */
fun Library.Contexts.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Contexts {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Contexts().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // The order of contexts in the document is preserved in the def list.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(ContextDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes the ContextDefs as "def" children, in list order.
 */
fun Library.Contexts.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // Each ContextDef writes its own subtree using the same prefix maps.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Builds Contexts from the "def" array, skipping entries that are not objects.
 */
fun Library.Contexts.Companion.fromJsonObject(jsonObject: JsonObject): Library.Contexts {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Contexts().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(ContextDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Contexts.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // An unset list is written as an empty array, so a reader sees "def" and gets no entries.
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
/**
 * Reads the statements section. Each ELM "def" child is converted by ExpressionDef and appended,
 * so statement order follows the document.
 */
fun Library.Statements.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Library.Statements {
    // First, add any namespace mappings specified for this element
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val xmlns = ("http://www.w3.org/2001/XMLSchema-instance" in namespaces.values).let {
        if (!it) return@let null
        val nsPrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key ?: ""
        xmlElement.attributes["${nsPrefix}:type"]
    }
    return Library.Statements().apply {
        xmlElement.children.forEach { elementChild ->
            if (elementChild is XmlNode.Element) {
                when (xmlAttributeValueToQName(elementChild.tagName, namespaces)) {
                    // Every expression definition reader gets the merged namespace map, so
                    // prefixes declared on statements or higher stay valid inside each expression
                    // tree.
                    QName("urn:hl7-org:elm:r1", "def") -> def.add(ExpressionDef.fromXmlElement(elementChild, namespaces))
                }
            }
        }
    }
}

/**
 * Writes statements as "def" children. Two ExpressionDefs produce a statements element with two
 * def children, in the same order.
 */
fun Library.Statements.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attrs = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "null"), namespaces, defaultNamespaces)
            )
        }
    }
    val elementChildren = buildList {
        // Each ExpressionDef is rendered with withXsiType false and the shared prefix maps.
        _def?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "def"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attrs,
        elementChildren,
    )
}

/**
 * Reads the "def" array into ExpressionDefs in array order. A missing or non-array value leaves
 * the section empty.
 */
fun Library.Statements.Companion.fromJsonObject(jsonObject: JsonObject): Library.Statements {
    val jsonType = jsonObject.getOrDefault("type", JsonNull)
    return Library.Statements().apply {
        (jsonObject["def"].let { if (it is JsonArray) it else emptyList() }).forEach {
            if (it is JsonObject) {
                def.add(ExpressionDef.fromJsonObject(it))
            }
        }
    }
}

fun Library.Statements.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("null"))

        // "def" appears even when no statements were set, written as [].
        put("def", JsonArray(_def?.map { it.toJsonObject(false) } ?: listOf()))
    })
