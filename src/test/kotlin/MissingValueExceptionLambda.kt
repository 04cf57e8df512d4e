/*
 * Wraps one buildMessageType call on the held field as a no-argument lambda, for tests expecting
 * it to throw.
 */
import com.google.protobuf.DescriptorProtos
import pragma.protoc.plugin.custom.Unreal4SdkGenerator

class MissingValueExceptionLambda(private val testObj: Unreal4SdkGenerator, private val fieldDescriptorProto: DescriptorProtos.FieldDescriptorProto) : () -> Unit {
  override fun invoke() {
    testObj.buildMessageType(fieldDescriptorProto)
  }
}
