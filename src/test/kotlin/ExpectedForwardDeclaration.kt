/**
 * Asserts that content holds exactly one forward declaration, written as type, whitespace, name
 * and ";". It then returns -2 so that ExpectedFile.verify skips its ordering check.
 */
internal class ExpectedForwardDeclaration (expected: ExpectedType) : ExpectedType(expected.type, expected.name) {
    private val fwdDeclarationRegex: Regex = Regex(type + "(\\s+)" + name + "\\s*;")

    override fun execute(content: String): Int {
        val typeMatch: List<MatchResult> = fwdDeclarationRegex.findAll(content).toList()
        assert(typeMatch.isNotEmpty()) { "Could not find expected forward declaration: $this\n\n$content"}
        assert(typeMatch.size < 2) { "Found duplicate forward declaration for: $this\n\n$content" }
        return -2
    }
}
