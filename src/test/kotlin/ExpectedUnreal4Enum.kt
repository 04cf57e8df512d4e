/**
 * Expects an "enum class" declaration with the given name.
 */
class ExpectedUnreal4Enum(enumName: String) : ExpectedType(
    type = "enum class",
    name = enumName) {
}
