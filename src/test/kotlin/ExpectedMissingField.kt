/**
 * A field that must not appear in the type's body; ExpectedType.execute asserts its absence.
 */
internal class ExpectedMissingField(type: String, name: String) : ExpectedField(type, name, null)
