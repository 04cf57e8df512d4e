import io.mockk.MockKMatcherScope
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper

class PreviousProtosEveryAnswer(private val mockFileWrapper: PragmaProtoFileWrapper) :
  (MockKMatcherScope) -> String {
  /**
   * The any() matcher needs the MockK scope, so it stubs readFile for every path.
   */
  override fun invoke(p1: MockKMatcherScope): String = with(p1) { mockFileWrapper.readFile(any()) }
}
