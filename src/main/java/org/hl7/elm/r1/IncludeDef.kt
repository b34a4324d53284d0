/*
 * Describes an ELM library include: its local identifier, path, version and media type, together
 * with fluent setters and value equality over these and the inherited fields. The media type
 * getter falls back to "application/elm+xml" when nothing is set, and equals and hashCode read it
 * through that getter.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class IncludeDef : Element() {
    public var localIdentifier: String? = null

    /**
     * Holds exactly what was set, null when nothing was; only the public getter applies the
     * default.
     */
    internal var _mediaType: String? = null

    /**
     * After withMediaType(null), this getter returns "application/elm+xml", so an unset value and
     * that explicit value compare and hash the same.
     */
    public var mediaType: String?
        get() {
            var result = _mediaType
            if (result == null) {
                result = "application/elm+xml"
            }
            return result
        }
        set(value) {
            _mediaType = value
        }

    public var path: String? = null

    public var version: String? = null

    /**
     * Each setter assigns through also and returns this; withMediaType goes through the property
     * setter, so passing null restores the default.
     */
    public open fun withLocalIdentifier(value: String?): IncludeDef =
        this.also { it.localIdentifier = value }

    public open fun withMediaType(value: String?): IncludeDef =
        this.also { it.mediaType = value }

    public open fun withPath(value: String?): IncludeDef =
        this.also { it.path = value }

    public open fun withVersion(value: String?): IncludeDef =
        this.also { it.version = value }

    override fun withLocalId(value: String?): IncludeDef =
        this.also { it.localId = value }

    override fun withLocator(value: String?): IncludeDef =
        this.also { it.locator = value }

    override fun withResultTypeName(value: QName?): IncludeDef =
        this.also { it.resultTypeName = value }

    override fun withAnnotation(values: List<CqlToElmBase>): IncludeDef =
        this.also { it.annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): IncludeDef =
        this.also { it.resultTypeSpecifier = value }

    /**
     * mediaType here is the defaulting getter, not the backing field.
     */
    override fun equals(other: Any?): Boolean {
        if (other is IncludeDef) {
            if (!super.equals(other)) return false
            if (localIdentifier != other.localIdentifier) return false
            if (mediaType != other.mediaType) return false
            if (path != other.path) return false
            if (version != other.version) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // The fields are folded in the same order equals checks them, so equal objects always hash
        // alike.
        result = 31 * result + (localIdentifier?.hashCode() ?: 0)
        result = 31 * result + (mediaType?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        return result
    }

    public companion object
}
