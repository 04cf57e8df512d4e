/*
 * Checks generated source text for one declaration of a given kind and name, and for the fields
 * and enum values expected inside it. Callers queue expectations through the chaining add methods,
 * then call execute. execute finds the declaration header with a regex and cuts out its bracketed
 * body with findTypeEndIndex. It then asserts every queued field and enum value against that body
 * alone and runs each nested expectation on the same body.
 */
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue

open class ExpectedType(
    val type: String,
    val name: String,
    private val openBracketCharacter: Char = '{',
    private val closedBracketCharacter: Char = '}'
) {

    private val expectedFields: MutableList<ExpectedField> = mutableListOf()
    private val expectedEnumValues: MutableList<ExpectedEnumValue> = mutableListOf()
    private val expectedNestedTypes:MutableList<ExpectedType> = mutableListOf()

    /**
     * type and name go into the pattern unescaped. At least one whitespace or line-break character
     * must follow the name, so name "Foo" does not match the header "struct FooBar".
     */
    private val typeStartRegex = Regex("$type(\\s+PRAGMASDK_API\\s+|\\s+)$name(\\s|\\r|\\n|\\r\\n)+")
    override fun toString(): String {
        return "'$type $name'"
    }

    open fun addExpectedField(type: String, name: String, value: String? = null): ExpectedType {
        val expectedField = ExpectedField(type, name, value)
        expectedFields.add(expectedField)

        return this
    }

    fun addExpectedMissingField(type: String, name: String): ExpectedType {
        val expectedField = ExpectedMissingField(type, name)
        expectedFields.add(expectedField)

        return this
    }

    open fun addExpectedEnumValue(name: String,  value:Int): ExpectedType {

        expectedEnumValues.add(
            ExpectedEnumValue(name, value)
        )
        return this
    }

    open fun execute(content: String): Int {

        // The header must match exactly once in the whole content. A second match fails the test
        // as a duplicate.
        val typeMatch = typeStartRegex.findAll(content).toList()

        assertNotNull(typeMatch, "Could not find expected type: $this\n" + content)
        assert(typeMatch.isNotEmpty()) { "Could not find expected type: $this\n" + content }
        assert(typeMatch.size < 2) { "Found duplicate type for: $this\n" + content }

        val typeStartIndex = typeMatch[0].range.first
        val typeEndIndex = findTypeEndIndex(content, typeStartIndex)

        assertTrue(
            typeEndIndex > -1,
            "Expected type $this scope is misaligned (never opened with '$openBracketCharacter' or opened more than we closed with '$closedBracketCharacter')\n" + content
        )

        // The slice runs from the header through its closing bracket inclusive. Field and enum
        // searches therefore cannot hit text from sibling types, though they do see the bodies of
        // nested types.
        val typeContent = content.substring(typeStartIndex, typeEndIndex + 1)

        expectedFields.forEach { expectedField ->
            val fieldMatch = expectedField.regex.find(typeContent)

            when (expectedField) {
                is ExpectedMissingField -> {
                    // A missing-field expectation passes only when its regex finds nothing in the
                    // body.
                    assertTrue(fieldMatch == null, "Found field we expected to be missing: $expectedField in type $this\n" + content)
                }
                else -> {
                    assertTrue(fieldMatch != null, "Did not find expected field $expectedField in type $this\n" + content)
                }
            }
        }

        expectedEnumValues.forEach { expectedEnumValue ->
            val fieldMatch = expectedEnumValue.regex.find(typeContent)

            assertTrue(
                fieldMatch != null,
                "Did not find expected enum value '$expectedEnumValue' in type $this\n" + content
            )
        }

        // Nested expectations search only this type's body, so they also pass the one-match and
        // bracket checks within it.
        expectedNestedTypes.forEach { nestedType ->
            nestedType.execute(typeContent)
        }

        // Returns the header's offset within the content that was passed in.
        return typeStartIndex
    }

    // Returns the index of the bracket closing the type's scope, or -1 if the brackets are unbalanced.
    private fun findTypeEndIndex(content: String, typeStartIndex: Int): Int {
        // -1 means the first opening bracket has not been found yet. The search never counts
        // brackets that appear before the header.
        var scopeCount = -1
        var startFrom = typeStartIndex

        while (true) {
            // Each search starts one past startFrom, so the bracket just counted is not counted
            // again.
            val nextOpenBracketIndex = content.indexOf(openBracketCharacter, startIndex = startFrom + 1)
            if (scopeCount == -1) {
                if (nextOpenBracketIndex < 0) {
                    return -1
                }

                scopeCount = 1
                startFrom = nextOpenBracketIndex
                continue
            }

            val nextCloseBracketIndex = content.indexOf(closedBracketCharacter, startIndex = startFrom + 1)
            if (nextCloseBracketIndex < 0) {
                return -1
            }

            // An opening bracket that comes before the next closing one nests deeper. For "T {{}}"
            // the depth goes 1, 2, 1, 0, and the method returns index 5.
            if (nextOpenBracketIndex >= 0 && nextCloseBracketIndex >= nextOpenBracketIndex) {
                scopeCount += 1
                startFrom = nextOpenBracketIndex
                continue
            }

            scopeCount -= 1
            startFrom = nextCloseBracketIndex
            if (scopeCount == 0) {
                return startFrom
            }
        }
    }
}
