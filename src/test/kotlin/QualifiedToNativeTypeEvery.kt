import io.mockk.MockKMatcherScope
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper

class QualifiedToNativeTypeEvery(private val mockFileWrapper: PragmaProtoFileWrapper) :
  (MockKMatcherScope) -> String {
  /**
   * Records a stub for readFile with one fixed path; other paths stay unstubbed.
   */
  override fun invoke(p1: MockKMatcherScope) = mockFileWrapper.readFile("whatpaththo")
}
