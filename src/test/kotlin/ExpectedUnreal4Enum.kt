class ExpectedUnreal4Enum(messageName: String) : ExpectedType(
    type = "enum class",
    name = messageName) {
}
