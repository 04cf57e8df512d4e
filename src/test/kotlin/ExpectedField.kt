/**
 * Builds a regex for a field line: type, whitespace, name, then either an escaped default in
 * braces before ";" or only ";" when default is null.
 */
internal open class ExpectedField(
    private val type: String,
    private val name: String,
    private val default: String?
) {
    val regex: Regex

    override fun toString(): String {
        return "'$type $name (default: $default)'"
    }

    init {
        regex = if (default != null) {
            val regexDefault = Regex.escape(default)
            Regex(type + "\\s+" + name + "\\s*\\{" + regexDefault + "};")
        } else {
            Regex(type + "\\s+" + name + ";")
        }
    }
}
