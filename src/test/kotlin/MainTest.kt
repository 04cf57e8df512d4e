import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pragma.PragmaOptions
import pragma.protoc.plugin.custom.main
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Runs the plugin's main as protoc does: the request as bytes on stdin, the response read back from stdout.
 */
internal class MainTest {
    private fun runMain(parameter: String, message: DescriptorProto.Builder): CodeGeneratorResponse {
        val request = CodeGeneratorRequest.newBuilder()
            .setParameter(parameter)
            .addFileToGenerate("HelloRpc.proto")
            .addProtoFile(FileDescriptorProto.newBuilder().setName("HelloRpc.proto").setPackage("pragma.hello").addMessageType(message))
            .build()
        // Saved so that the finally block restores the real streams even when main throws.
        val stdin = System.`in`
        val stdout = System.out
        val output = ByteArrayOutputStream()
        try {
            System.setIn(ByteArrayInputStream(request.toByteArray()))
            System.setOut(PrintStream(output))
            main()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        return CodeGeneratorResponse.parseFrom(output.toByteArray())
    }

    @Test
    fun `main reads the request's options and arguments and answers the generated files with the type map`(@TempDir dir: File) {
        // The field below can resolve this type only through the previous protos, since the
        // request does not declare it.
        val previousProtos = File(dir, "PragmaProtos.json").apply { writeText("""{".pragma.other.Thing": "FPragma_Other_Thing"}""") }
        // "Out" is the target folder and the rest is one previous-protos path. REQUEST makes the
        // message a backend type, and PLAYER gives the file a raw service even though no RESPONSE
        // is paired with it.
        val response = runMain(
            "Out ${previousProtos.path}",
            DescriptorProto.newBuilder().setName("HiRequest")
                .setOptions(MessageOptions.newBuilder()
                    .setExtension(PragmaOptions.pragmaMessageType, PragmaOptions.PragmaMessageType.REQUEST)
                    .setExtension(PragmaOptions.pragmaSessionType, PragmaOptions.PragmaSessionType.PLAYER))
                .addField(FieldDescriptorProto.newBuilder().setName("thing").setNumber(1)
                    .setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(".pragma.other.Thing")),
        )

        val files = response.fileList.associate { it.name to it.content }
        assertEquals(
            setOf(
                "Out/PragmaHelloRpc.h", "Out/PragmaHelloRpc.cpp", "Out/PragmaGeneratedTypes.h",
                "Out/PragmaHelloServiceRaw.h", "Out/PragmaHelloServiceRaw.cpp",
                "Out/PragmaGeneratedServiceRegistration.h", "Out/PragmaGeneratedServiceRegistration.cpp",
                "Out/PragmaProtos.json",
            ),
            files.keys,
        )
        assertTrue(files.getValue("Out/PragmaHelloRpc.h").contains("FPragma_Other_Thing Thing;"))
        // Holds only this run's types; the entry read from previous protos is not copied in.
        assertEquals("""{".pragma.hello.HiRequest":"FPragma_Hello_HiRequest"}""", files.getValue("Out/PragmaProtos.json"))
        assertEquals(CodeGeneratorResponse.Feature.FEATURE_PROTO3_OPTIONAL_VALUE.toLong(), response.supportedFeatures)
    }

    @Test
    fun `main answers a generator error in the response's error field`() {
        // A nested message that is not a map entry fails the generator's check.
        val response = runMain("Out", DescriptorProto.newBuilder().setName("Outer").addNestedType(DescriptorProto.newBuilder().setName("Inner")))

        assertEquals("Nested message '.pragma.hello.Outer.Inner' is not supported: Unreal has no nested USTRUCTs", response.error)
        assertEquals(0, response.fileCount)
    }
}
