/*
 * Gives MockK's every a block reading the codegenGenerated extension from the descriptor's
 * options, so that lookup gets stubbed.
 */
import com.google.protobuf.DescriptorProtos
import io.mockk.MockKMatcherScope
import pragma.PragmaOptions

class HeaderFilepathGeneratedEvery(private val fileDescriptorProto: DescriptorProtos.FileDescriptorProto) :
  (MockKMatcherScope) -> Boolean? {
  override fun invoke(p1: MockKMatcherScope): Boolean? = fileDescriptorProto.options.getExtension(PragmaOptions.codegenGenerated)
}
