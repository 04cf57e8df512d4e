/**
 * Regex matches an enum entry "name = value," allowing whitespace around "=".
 */
internal class ExpectedEnumValue(private val name: String, private val value: Int) {
    val regex = Regex(name + "\\s*=\\s*" + value + ",")

    override fun toString(): String {
        return "'$name = $value'"
    }
}
