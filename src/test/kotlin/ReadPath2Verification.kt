import io.mockk.MockKVerificationScope
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper

/**
 * Same as ReadPath1Verification but asserts that readFile was called with "path2".
 */
class ReadPath2Verification(private val mockFileWrapper: PragmaProtoFileWrapper) : (MockKVerificationScope) -> Unit {
  override fun invoke(verifyScope: MockKVerificationScope) {
    mockFileWrapper.readFile("path2")
  }
}
