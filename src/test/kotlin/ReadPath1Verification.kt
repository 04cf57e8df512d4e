import io.mockk.MockKVerificationScope
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper

/**
 * Used inside verify; recording readFile("path1") asserts that exact path was read.
 */
class ReadPath1Verification(private val mockFileWrapper: PragmaProtoFileWrapper) : (MockKVerificationScope) -> Unit {
  override fun invoke(verifyScope: MockKVerificationScope) {
    mockFileWrapper.readFile("path1")
  }
}
