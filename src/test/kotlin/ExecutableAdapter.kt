/*
 * Lets JUnit assertions that take an Executable run a plain Kotlin lambda.
 */
import org.junit.jupiter.api.function.Executable

class ExecutableAdapter(private val function: () -> Unit) : Executable {
  override fun execute() {
    function.invoke()
  }
}
