package pragma.protoc.plugin.custom

import com.google.protobuf.ExtensionRegistry
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import pragma.PragmaOptions

/**
 * The plugin that protoc runs: a CodeGeneratorRequest on stdin, a CodeGeneratorResponse on stdout. The
 * request's parameter is the target folder, then the generator's arguments, separated by spaces.
 */
fun main() {
    val registry = ExtensionRegistry.newInstance().also { PragmaOptions.registerAllExtensions(it) }
    val request = CodeGeneratorRequest.parseFrom(System.`in`, registry)
    // An empty parameter splits to one empty word, so the target is "" and there are no generator
    // arguments.
    val words = request.parameter.trim().split(Regex("\\s+"))
    val target = words.first()
    val generator = Unreal4SdkGenerator(words.drop(1).toTypedArray())
    val response = try {
        generator.generate(target, request).toBuilder().apply {
            addFileBuilder().setName("$target/PragmaProtos.json").setContent(generator.pragmaProtoJson())
        }
    } catch (e: IllegalStateException) {
        // Only IllegalStateException becomes an error response; check() and the generator's own
        // throws raise that type.
        CodeGeneratorResponse.newBuilder().setError(e.message)
    }
    // Without this feature flag protoc refuses to run the plugin on files that use proto3 optional
    // fields.
    response.setSupportedFeatures(CodeGeneratorResponse.Feature.FEATURE_PROTO3_OPTIONAL_VALUE.toLong())
        .build().writeTo(System.out)
    System.out.flush()
}
