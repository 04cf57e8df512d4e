/*
 * Gives MockK's every a block reading the held descriptor's name, so that getter gets stubbed.
 */
import com.google.protobuf.DescriptorProtos
import io.mockk.MockKMatcherScope

class HeaderFilepathFilenameEvery(private val fileDescriptorProto: DescriptorProtos.FileDescriptorProto) :
  (MockKMatcherScope) -> String? {
  override fun invoke(p1: MockKMatcherScope): String? = fileDescriptorProto.name
}
