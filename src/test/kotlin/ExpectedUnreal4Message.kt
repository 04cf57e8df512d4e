/**
 * Expects a "struct" declaration with the given name.
 */
class ExpectedUnreal4Message(messageName: String) : ExpectedType(
    type = "struct",
    name = messageName) {
}
