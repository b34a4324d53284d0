package org.cqframework.cql.shared

/**
 * Marks a model class as exported to JavaScript callers. On the JVM it only marks.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class JsOnlyExport
