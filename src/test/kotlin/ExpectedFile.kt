/*
 * Collects ExpectedType checks in insertion order and runs each against generated content,
 * optionally asserting that the returned positions strictly increase.
 */
import org.junit.jupiter.api.Assertions

internal class ExpectedFile(
    val name: String,
    supportsOrdering: Boolean = false
) {
    private val expectMessageOrder = supportsOrdering
    private val expectedTypes: MutableList<ExpectedType> = ArrayList<ExpectedType>()

    /**
     * Returns this so that calls can be chained.
     */
    fun addExpectedType(expectedType: ExpectedType): ExpectedFile {
        expectedTypes.add(expectedType)
        return this
    }

    fun verify(content: String) {
        var lastMessageIndex: Int = -1

        for (expectedType: ExpectedType in expectedTypes) {
            val messageIndex = expectedType.execute(content)

            // -2 marks a forward declaration, which skips the order check and leaves
            // lastMessageIndex untouched, so the sequence 10, -2, 40 compares 40 with 10.
            if (messageIndex == -2) {
                // This is a forward declaration (don't check order)
                continue
            }

            if (expectMessageOrder) {
                Assertions.assertTrue(
                    lastMessageIndex < messageIndex,
                    "Messages are not ordered in expected order (expected: $messageIndex > $lastMessageIndex)."
                )
            }

            lastMessageIndex = messageIndex
        }
    }
}
