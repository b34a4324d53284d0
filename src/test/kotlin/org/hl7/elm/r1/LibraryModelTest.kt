/*
 * Checks that model objects compare by value. Two Library trees built by identical builder calls
 * must be equal and hash alike, while changing one literal or swapping Add for Subtract must make
 * them unequal. The tree covers nested lists, enums, booleans, QName values and several expression
 * kinds.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class LibraryModelTest {
    private val types = "urn:hl7-org:elm-types:r1"

    private fun integer(value: String): Literal =
        Literal().withValueType(QName(types, "Integer")).withValue(value)

    /**
     * Both parameters default to the base tree, so a caller can vary just the Sum operator or its
     * second operand.
     */
    private fun library(sum: (List<Expression>) -> Expression = { Add().withOperand(it) }, leaf: String = "2"): Library =
        Library()
            .withIdentifier(VersionedIdentifier().withId("Example").withVersion("1.0.0"))
            .withUsings(Library.Usings().withDef(listOf(
                UsingDef().withLocalIdentifier("System"),
                UsingDef().withLocalIdentifier("FHIR").withVersion("4.0.1"))))
            .withParameters(Library.Parameters().withDef(listOf(
                ParameterDef().withName("Limit").withAccessLevel(AccessModifier.PUBLIC).withDefault(integer("10")))))
            .withStatements(Library.Statements().withDef(listOf(
                ExpressionDef().withName("Sum").withContext("Patient")
                    .withExpression(sum(listOf(integer("1"), integer(leaf)))),
                ExpressionDef().withName("Range")
                    .withExpression(Interval().withLow(integer("1")).withHigh(integer("5")).withLowClosed(true).withHighClosed(false)),
                ExpressionDef().withName("Size")
                    .withExpression(Case().withCaseItem(listOf(
                        CaseItem().withWhen(ExpressionRef().withName("Sum")).withThen(integer("1"))))
                        .withElse(Null())),
                ExpressionDef().withName("Sorted")
                    .withExpression(Query()
                        .withSource(listOf(AliasedQuerySource().withAlias("R").withExpression(ExpressionRef().withName("Range"))))
                        .withSort(SortClause().withBy(listOf(ByColumn().withDirection(SortDirection.DESC).withPath("value"))))))))

    @Test
    fun `equal trees built alike compare and hash alike, and differ on a leaf or an operator`() {
        assertEquals(library(), library())
        assertEquals(library().hashCode(), library().hashCode())
        // Only the second operand of Sum differs, as "3" instead of "2".
        assertNotEquals(library(), library(leaf = "3"))
        // Same operands, different operator class.
        assertNotEquals(library(), library(sum = { Subtract().withOperand(it) }))
    }
}
