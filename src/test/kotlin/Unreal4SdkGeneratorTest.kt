import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldOptions
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileOptions
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import pragma.PragmaOptions
import pragma.PragmaOptions.ExternalVisibility
import pragma.PragmaOptions.PragmaBackendType
import pragma.PragmaOptions.PragmaMessageType
import pragma.PragmaOptions.PragmaMessageType.REQUEST
import pragma.PragmaOptions.PragmaSessionType
import pragma.PragmaOptions.forceIncludeType
import pragma.PragmaOptions.pragmaMessageType
import pragma.PragmaOptions.pragmaSessionType
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper
import pragma.protoc.plugin.custom.Unreal4SdkGenerator
import pragma.protoc.plugin.custom.unrealOutputCppFilepath
import pragma.protoc.plugin.custom.unrealOutputHeaderFilepath

/**
 * The string given to the base class shows up as the directory prefix in the dot-stripping test's
 * hard-coded paths, so generateTarget and that folder name go together.
 */
class Unreal4SdkGeneratorTest : SdkGeneratorTest("test-sdk-unreal4") {
    @Test
    fun `populateQualifiedToNativeTypeMap - empty input`() {
        // No constructor arguments are passed, so the map can only be filled from the descriptor
        // list given below.
        val testObj = Unreal4SdkGenerator()

        // When there's nothing, the map should still be initialized, just empty
        testObj.populateQualifiedToNativeTypeMap(listOf())
        // The comparison is on the rendered text, and an empty JSON object renders as exactly
        // "{}".
        assertEquals("{}", testObj.pragmaProtoJson())
    }

    @Test
    fun `populateQualifiedToNativeTypeMap`() {
        // A relaxed mock answers every unstubbed call with a default value, so only readFile needs
        // explicit behaviour.
        val mockFileWrapper = mockk<PragmaProtoFileWrapper>(relaxed = true)

        // These two entries stand in for types known from an earlier run; the expected result
        // below shows them used to resolve the map field's key and value types. They do not appear
        // in the map returned afterwards.
        val givenJsonString = """{"TypeName2": "FPragma_whatever", "TypeName3": "FPragma_stuff"}"""
        // any() makes every path return the same JSON, so the path string given to the constructor
        // does not matter.
        every { mockFileWrapper.readFile(any()) } returns givenJsonString

        // The path array and the file wrapper go in together; the generator reads earlier type
        // names through the wrapper instead of the disk.
        val testObj = Unreal4SdkGenerator(arrayOf("whatpaththo"), mockFileWrapper)
        testObj.populateQualifiedToNativeTypeMap(listOf(
               fileDescriptor(1)
        ))
        // Keys are fully qualified proto names with a leading dot. Enums get an E prefix and
        // messages an F prefix, and the package segment is capitalized into the native name, for
        // example ".Package1.EnumName1" becomes "EPragma_Package1_EnumName1". MessageType2
        // resolves to a TMap built from the two native names in the mocked JSON.
        val expectedJsonObject = ObjectMapper().readTree("""{".Package1.EnumName1": "EPragma_Package1_EnumName1",
".Package1.MessageType1": "FPragma_Package1_MessageType1",
".Package1.MessageType2": "TMap<FPragma_whatever, FPragma_stuff>"}""")
        // Comparing Jackson trees instead of strings makes key order and whitespace irrelevant.
        assertEquals(expectedJsonObject, testObj.pragmaProtoJsonObject())
    }

    @Test
    fun populatePreviousProtos() {
        val mockFileWrapper = mockk<PragmaProtoFileWrapper>(relaxed = true)
        // An empty JSON object is enough here, because the test checks only which paths are read,
        // not what they contain.
        every { mockFileWrapper.readFile(any()) } returns "{}"

        // Two paths are given so the test can confirm that each one is read, not just the first.
        val testObj = Unreal4SdkGenerator(arrayOf("path1", "path2"), mockFileWrapper)
        testObj.populatePreviousProtos()
        // MockK verify passes when at least one matching call happened, so this checks each path
        // is read, not how often.
        verify { mockFileWrapper.readFile("path1") }
        verify { mockFileWrapper.readFile("path2") }
    }

    @Test
    fun `generate writes PragmaGeneratedTypes when needed`() {
        // A single REQUEST-typed message is enough to trigger the shared generated-types header in
        // addition to the file's own header and cpp.
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setPackage("pragma.test")
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("MessageType")
                        .setOptions(MessageOptions.newBuilder()
                                .setExtension(PragmaOptions.pragmaMessageType, REQUEST)))
        // The file must also be listed in files-to-generate; adding the descriptor alone only puts
        // it in the request.
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        // generateTarget comes from the base class and is the root that all expected output paths
        // are built under.
        val response = generator.generate(generateTarget, request.build())

        // The expected list holds three files: the shared types header, then the header and cpp
        // named by outputFilename for "TestFile.proto".
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .verify(response)
    }

    @Test
    fun `generate removes extra dots from file names`() {
        val request = CodeGeneratorRequest.newBuilder()
        // The codegenGenerated file option switches the generator to a different output naming
        // scheme from the plain one that the path helpers below assume.
        request.addProtoFileBuilder()
                .setPackage("pragma.test")
                .setOptions(FileOptions.newBuilder().setExtension(PragmaOptions.codegenGenerated, true))
                .setName("testFile.nice.name.proto")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("MessageType")
                        .setOptions(MessageOptions.newBuilder()
                                .setExtension(PragmaOptions.pragmaMessageType, REQUEST)))
        request.addFileToGenerate("testFile.nice.name.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // These two paths are written out literally, unlike the helper-based ones elsewhere,
        // because the helpers stub codegenGenerated as false and would compute the other naming
        // scheme.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes")))
                .addExpectedFile(ExpectedFile("test-sdk-unreal4/CodeGen_TestFile_Nice_Name.h"))
                .addExpectedFile(ExpectedFile("test-sdk-unreal4/CodeGen_TestFile_Nice_Name.cpp"))
                .verify(response)
    }

    @Test
    fun `generate excludes messages from SDK when specified`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setPackage("pragma.test")
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("MessageType")
                        .setOptions(MessageOptions.newBuilder()
                                .setExtension(PragmaOptions.pragmaMessageType, REQUEST)
                                .setExtension(PragmaOptions.externalVisibility, ExternalVisibility.HIDE)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Only the file's header is listed as expected; neither the cpp nor the shared types
        // header is named, unlike the same request without HIDE in the first generate test.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto")))
                .verify(response)
    }

    @Test
    fun `generate includes messages if marked hidden with force include`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setPackage("pragma.test")
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("TestMessage")
                        .setOptions(MessageOptions.newBuilder()
                                .setExtension(forceIncludeType, true)
                        ))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Test_TestMessage")))
                .verify(response)
    }

    @Test
    fun `generate errors if a message is marked hidden with force include`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setPackage("pragma.test")
            .setName("TestFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder()
                    .setName("TestMessageHidden")
                    .setOptions(
                        MessageOptions.newBuilder()
                            .setExtension(PragmaOptions.pragmaMessageType, REQUEST)
                            .setExtension(PragmaOptions.externalVisibility, ExternalVisibility.HIDE)
                            .setExtension(forceIncludeType, true)
                    )
            )
        request.addFileToGenerate("TestFile.proto")

        // Constructing the generator inside the block means an IllegalStateException from either
        // construction or generation satisfies the test.
        assertThrows<IllegalStateException>() {
            val generator = Unreal4SdkGenerator()
            generator.generate(generateTarget, request.build())
        }
    }

    /**
     * Builds the expected header path by asking the generator's outputFilename for the name it
     * would give a file, so the tests never repeat the naming rule themselves.
     */
    private fun requestFilenameToOutputHeaderFilepath(requestFilename: String): String {
        // relaxUnitFun only relaxes functions returning Unit, so any other getter outputFilename
        // reads without a stub would make MockK throw. The name and the codegenGenerated option
        // are therefore the only inputs it may read on this path.
        return unrealOutputHeaderFilepath(generateTarget, Unreal4SdkGenerator().outputFilename(mockk<DescriptorProtos.FileDescriptorProto>(relaxUnitFun = true).apply {
            every { this@apply.name } returns requestFilename
            // Stubbing a call chain through options lets MockK create the intermediate options
            // mock, so getExtension answers false and the plain naming scheme is used.
            every { this@apply.options.getExtension(PragmaOptions.codegenGenerated) } returns false
        }))
    }

    /**
     * Same as the header helper, but wrapped with the cpp path function, so the pair always names
     * matching header and cpp outputs.
     */
    private fun requestFilenameToOutputCppFilepath(requestFilename: String): String {
        return unrealOutputCppFilepath(generateTarget, Unreal4SdkGenerator().outputFilename(mockk<DescriptorProtos.FileDescriptorProto>(relaxUnitFun = true).apply {
            every { this@apply.name } returns requestFilename
            every { this@apply.options.getExtension(PragmaOptions.codegenGenerated) } returns false
        }))
    }

    @Test
    fun `RawService h cpp with Request Response and Notifications`() {
        val request = CodeGeneratorRequest.newBuilder()
        addRawServiceProtoDescriptor(request, "Hello")
        // With serviceNameIsPkgLeaf false the package is just "arbiter", yet the expected raw
        // service is "ArbiterHiServiceRaw", so the name joins the capitalized package root with
        // the namespace option, not the package leaf.
        addRawServiceProtoDescriptor(request, "Hi", serviceNameIsPkgLeaf = false, pkgRoot = "arbiter")
        addRawServiceProtoDescriptor(request, "Hello", serviceNameIsPkgLeaf = true, pkgRoot = "arbiter") // Deliberately make a RawService generation collision to make sure the outputs don't output to the same file

        val generator = Unreal4SdkGenerator()
        // The first and third descriptors share the file name "HelloRpc.proto", so the expected
        // list below names one header and cpp pair for it while their raw service outputs differ
        // by root.
        val response = generator.generate(generateTarget, request.build())

        // Besides per-file outputs, any request with raw services is expected to produce the
        // shared types header and a header and cpp pair for service registration.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes")))
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedServiceRegistration")))
                .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedServiceRegistration")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HelloRpc.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HelloRpc.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HiRpc.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HiRpc.proto")))
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaHelloServiceRaw")))
                .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaHelloServiceRaw")))
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "ArbiterHelloServiceRaw")))
                .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "ArbiterHelloServiceRaw")))
                .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "ArbiterHiServiceRaw")))
                .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "ArbiterHiServiceRaw")))
                .verify(response, allowExtraFiles = false)
    }

    @Test
    fun `RawService not generated if explicitly marked noCodegen`() {
        val request = CodeGeneratorRequest.newBuilder()
        addRawServiceProtoDescriptor(request, "Hello")
        addRawServiceProtoDescriptor(request, "Goodbye")
        addRawServiceProtoDescriptor(request, "Hi", serviceNameIsPkgLeaf = false)
        addRawServiceProtoDescriptor(request, "Heya", serviceNameIsPkgLeaf = true, pkgRoot = "arbiter")

        val generator = Unreal4SdkGenerator(arrayOf("--noCodegenServices=PragmaHello,PragmaHi,ArbiterHeya"))
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HelloRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HelloRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("GoodbyeRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("GoodbyeRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HiRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HiRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HeyaRpc.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HeyaRpc.proto")))
            .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGoodbyeServiceRaw")))
            .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGoodbyeServiceRaw")))
            .addExpectedFile(ExpectedFile(unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedServiceRegistration")))
            .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedServiceRegistration")))
            .verify(response)
    }

    @Test
    fun `RawService cpp uses game macro for files marked backendType INVALID`() {
        val request = CodeGeneratorRequest.newBuilder()

        // setOptions replaces the whole FileOptions message the helper set, so this file carries
        // only the backendType extension and loses the unrealNamespace one.
        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
                .setExtension(PragmaOptions.backendType, PragmaBackendType.INVALID))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())
        // The first output whose name contains "Raw.cpp" is taken; if none exists, the !! fails
        // the test with a NullPointerException instead of an assertion message.
        val rawFile = response.fileList.firstOrNull { it.name.contains("Raw.cpp") }!!.content
        // An INVALID backend type is expected to fall back to the same game macro as GAME.
        assert(rawFile.contains("IMPL_PRAGMA_GAME_METHOD"))
    }

    @Test
    fun `RawService cpp uses game macro for files marked backendType GAME`() {
        val request = CodeGeneratorRequest.newBuilder()

        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
                .setExtension(PragmaOptions.backendType, PragmaBackendType.GAME))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())
        val rawFile = response.fileList.firstOrNull { it.name.contains("Raw.cpp") }!!.content
        // The GAME case is asserted the same way as INVALID, so both must produce the game macro.
        assert(rawFile.contains("IMPL_PRAGMA_GAME_METHOD"))
    }

    @Test
    fun `RawService cpp uses social macro for files marked backendType SOCIAL`() {
        val request = CodeGeneratorRequest.newBuilder()

        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
                .setExtension(PragmaOptions.backendType, PragmaBackendType.SOCIAL))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())
        val rawFile = response.fileList.firstOrNull { it.name.contains("Raw.cpp") }!!.content
        // SOCIAL is the one backend type here that switches the raw service cpp to the social
        // macro.
        assert(rawFile.contains("IMPL_PRAGMA_SOCIAL_METHOD"))
    }

    /**
     * Adds a "<serviceName>Rpc.proto" file holding messages 1, 2 and 3, marked REQUEST, RESPONSE
     * and NOTIFICATION with PLAYER sessions. The package is "<pkgRoot>.<serviceName>" when
     * serviceNameIsPkgLeaf is true, otherwise just pkgRoot. For example ("Hi", false, "arbiter")
     * gives package "arbiter". The builder is returned so callers can change options afterwards.
     */
    private fun addRawServiceProtoDescriptor(request: CodeGeneratorRequest.Builder, serviceName: String, serviceNameIsPkgLeaf: Boolean = true, pkgRoot: String = "pragma"): FileDescriptorProto.Builder {
        // The file is registered for generation before its descriptor is added; the two request
        // lists are built independently, so their order does not matter here.
        request.addFileToGenerate("${serviceName}Rpc.proto")
        return request.addProtoFileBuilder()
                .setName("${serviceName}Rpc.proto")
                .setPackage(if (serviceNameIsPkgLeaf) "${pkgRoot}.${serviceName}" else pkgRoot)
                .setOptions(FileOptions.newBuilder().setExtension(PragmaOptions.unrealNamespace, serviceName))
                .addMessageType(descriptorProto(1).setOptions(
                        MessageOptions.newBuilder()
                                .setExtension(pragmaMessageType, PragmaMessageType.REQUEST)
                                .setExtension(pragmaSessionType, PragmaSessionType.PLAYER)
                ))
                .addMessageType(descriptorProto(2).setOptions(
                        MessageOptions.newBuilder()
                                .setExtension(pragmaMessageType, PragmaMessageType.RESPONSE)
                                .setExtension(pragmaSessionType, PragmaSessionType.PLAYER)
                ))
                .addMessageType(descriptorProto(3).setOptions(
                        MessageOptions.newBuilder()
                                .setExtension(pragmaMessageType, PragmaMessageType.NOTIFICATION)
                                .setExtension(pragmaSessionType, PragmaSessionType.PLAYER)
                ))
    }

    @Test
    fun `generates all enum types in a file`() {
        val request = CodeGeneratorRequest.newBuilder()
        // No package is set, so the expected enum names carry no package segment, unlike
        // ".Package1.EnumName1" in the type-map test.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .addEnumType(enumDescriptor(1))
                .addEnumType(enumDescriptor(2))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Both enums must land in the one header for "TestFile.proto"; no cpp is listed for an
        // enum-only file.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName1"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName2")))
                .verify(response)
    }

    @Test
    fun `generates all message types in a file`() {
        val request = CodeGeneratorRequest.newBuilder()
        // Without a package the structs are expected as plain "FPragma_<MessageName>", and both
        // messages share one header and cpp.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB"))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")))
                .verify(response)
    }

    @Test
    fun `generates enum values with correct values in type definition`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto").addEnumType(enumDescriptor(1, listOf(
                        enumValueDescriptor(5),
                        enumValueDescriptor(7))))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName1")
                                .addExpectedEnumValue("EnumValue5", 50)
                                .addExpectedEnumValue("EnumValue7", 70)))
                .verify(response)
    }

    @Test
    fun `generates default initializer values for enum fields`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addEnumType(enumDescriptor(1, listOf(
                        enumValueDescriptor(1),
                        enumValueDescriptor(2))))
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("TestMessage")
                        .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.EnumName1", name = "test_enum", type = FieldDescriptorProto.Type.TYPE_ENUM)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The enum field is expected to default to a cast of zero,
        // "static_cast<EPragma_EnumName1>(0)", even though neither listed value is zero; its name
        // "test_enum" becomes "TestEnum".
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName1")
                                .addExpectedEnumValue("EnumValue1", 10)
                                .addExpectedEnumValue("EnumValue2", 20))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("EPragma_EnumName1", "TestEnum", "static_cast<EPragma_EnumName1>(0)")))
                .verify(response)
    }

    @Test
    fun `generates fields for basic types with correct native types`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage")
                        .addField(fieldDescriptorProto(number = 1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                        .addField(fieldDescriptorProto(number = 2, name = "test_int", type = FieldDescriptorProto.Type.TYPE_INT32))
                        .addField(fieldDescriptorProto(number = 3, name = "test_bool", type = FieldDescriptorProto.Type.TYPE_BOOL)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Scalar fields get C++ defaults ("0" for int32, "false" for bool), while the FString
        // field is checked without one, as strings need no initializer.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("FString", "TestStr")
                                .addExpectedField("int32", "TestInt", "0")
                                .addExpectedField("bool", "TestBool", "false")))
                .verify(response)
    }

    @Test
    fun `generates fields for user types with correct native types`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("TestMessageA")
                        .addField(fieldDescriptorProto(number = 1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING)))
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("TestMessageB")
                        .addField(fieldDescriptorProto(number = 2, typeName = ".pragma.TestMessageA", name = "test_message_a")))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The user-typed field keeps the struct name "FPragma_TestMessageA" as its type, and
        // snake_case "test_message_a" turns into "TestMessageA".
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA")
                                .addExpectedField("FString", "TestStr"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")
                                .addExpectedField("FPragma_TestMessageA", "TestMessageA")))
                .verify(response)
    }

    @Test
    fun `includes  namespace  in the type based on the package leaf`() {
        val request = CodeGeneratorRequest.newBuilder()
        // Two files define a message with the same simple name in different packages; the package
        // leaf is what keeps the native names apart.
        request.addProtoFileBuilder()
                .setName("helloServicePB.proto")
                .setPackage("pragma.hello")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        request.addProtoFileBuilder()
                .setName("test.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        request.addFileToGenerate("helloServicePB.proto")
        request.addFileToGenerate("test.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("helloServicePB.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("helloServicePB.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Hello_TestMessage")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("test.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("test.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")))
                .verify(response)
    }

    @Test
    fun `generates TArray types for repeated fields`() {
        val request = CodeGeneratorRequest.newBuilder()
        // The repeated label is the only difference from a plain string field, and it is expected
        // to wrap the type in TArray.
        request.addProtoFileBuilder()
                .setName("testFile.proto")
                .addMessageType(DescriptorProto.newBuilder()
                    .setName("TestMessage")
                    .addField(fieldDescriptorProto(
                        number = 1,
                        name = "test_strings",
                        type = FieldDescriptorProto.Type.TYPE_STRING,
                        label = FieldDescriptorProto.Label.LABEL_REPEATED
                    )))
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("TArray<FString>", "TestStrings")))
                .verify(response)
    }

    @Test
    fun `generates TMap types for proto map fields`() {
        val request = CodeGeneratorRequest.newBuilder()
        // TestMessageA comes first, so the map's value type is already known when TestMessageB is
        // read.
        request.addProtoFileBuilder()
                .setName("testFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA")
                    .addField(fieldDescriptorProto(number = 1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING)))
                .addMessageType(DescriptorProto.newBuilder()
                    .setName("TestMessageB").addMapType(2, "pragma", "TestMessageB", "test_string_map", ".pragma.TestMessageA"))
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA")
                                .addExpectedField("FString", "TestStr"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")
                                .addExpectedField("TMap<FString, FPragma_TestMessageA>", "TestStringMap")))
                .verify(response)
    }

    /**
     * Same map as the previous test, but the value message is declared after the map that uses it,
     * so type resolution must not depend on declaration order.
     */
    @Test
    fun `generates TMap types for messages declare after the map`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setName("testFile.proto")
            .setPackage("pragma")
            .addMessageType(DescriptorProto.newBuilder()
                .setName("TestMessageB").addMapType(1, "pragma", "TestMessageB", "test_string_map", ".pragma.TestMessageA"))
            .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA")
                .addField(fieldDescriptorProto(number = 3, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING)))
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // No supportsOrdering flag is passed here, so only the presence of the types and fields is
        // expected, in any order.
        SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
            .addExpectedFile(
                ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                    .addExpectedType(
                        ExpectedUnreal4Message("FPragma_TestMessageA")
                            .addExpectedField("FString", "TestStr")
                    )
                    .addExpectedType(
                        ExpectedUnreal4Message("FPragma_TestMessageB")
                            .addExpectedField("TMap<FString, FPragma_TestMessageA>", "TestStringMap")
                    )
            )
            .verify(response)
    }

    @Test
    fun `forward declares messages used cyclically`() {
        val request = CodeGeneratorRequest.newBuilder()
        // Each message holds a repeated field of the other, so neither can be fully defined first.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA")
                        .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.TestMessageB", name = "test_message_b", label = FieldDescriptorProto.Label.LABEL_REPEATED)))
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB")
                        .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.TestMessageA", name = "test_message_a", label = FieldDescriptorProto.Label.LABEL_REPEATED)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // With supportsOrdering set, the listed order is what the header must show: both forward
        // declarations come first, then both full definitions.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), supportsOrdering = true)
                    .addExpectedType(ExpectedForwardDeclaration(ExpectedUnreal4Message("FPragma_TestMessageA")))
                    .addExpectedType(ExpectedForwardDeclaration(ExpectedUnreal4Message("FPragma_TestMessageB")))
                    .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                    .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")))
                .verify(response)
    }

    @Test
    fun `self referential message with optional`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma")
            .addMessageType(
                DescriptorProto.newBuilder().setName("TestMessageA")
                    .addField(
                        fieldDescriptorProto(
                            number = 1,
                            typeName = ".pragma.TestMessageA",
                            name = "test_message_b",
                            optional = true,
                        )
                    )
            )
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), supportsOrdering = true)
                .addExpectedType(ExpectedForwardDeclaration(ExpectedUnreal4Message("FPragma_TestMessageA")))
                .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
            )
            .verify(response)
    }

    @Test
    fun `reorders messages in dependency order`() {
        val request = CodeGeneratorRequest.newBuilder()
        // Declared order is C, A, B, where C uses B and B uses A; the expected header order A, B,
        // C puts every dependency before the message that uses it.
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma")
            .addMessageType(DescriptorProto.newBuilder().setName("TestMessageC")
                .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.TestMessageB", name = "test_message_B")))
            .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
            .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB")
                .addField(fieldDescriptorProto(number = 2, typeName = ".pragma.TestMessageA", name = "test_message_a")))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), supportsOrdering = true)
                .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageC"))
            )
            .verify(response)
    }

    @Test
    fun `reorders messages used in a map in dependency order`() {
        val request = CodeGeneratorRequest.newBuilder()
        // Here B holds map fields whose values are A and C, and both are declared around it.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
                .addMessageType(
                        DescriptorProto.newBuilder()
                                .setName("TestMessageB")
                                .addMapType(1, "pragma", "TestMessageB", "test_map_a", ".pragma.TestMessageA")
                                .addMapType(2, "pragma", "TestMessageB", "test_map_c", ".pragma.TestMessageC"))
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageC"))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The expected order is C, A, B: both map value types come before B, with C placed ahead
        // of A.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), supportsOrdering = true)
                    .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageC"))
                    .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                    .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")))
                .verify(response)
    }

    @Test
    fun `generates native types for messages from other files`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestOtherFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA")
                        .addField(fieldDescriptorProto(number = 1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING)))
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addDependency("TestOtherFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB")
                        .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.TestMessageA", name = "test_message_a")))
        request.addFileToGenerate("TestOtherFile.proto")
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The field in TestFile must still get "FPragma_TestMessageA" as its type even though that
        // struct is emitted into the other file's header.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestOtherFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestOtherFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA")
                                .addExpectedField("FString", "TestStr")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")
                                .addExpectedField("FPragma_TestMessageA", "TestMessageA")))
                .verify(response)
    }

    @Test
    fun `does not generate files with no messages or enums`() {
        // Add an excluded file to the request.
        val request = CodeGeneratorRequest.newBuilder()
        // A file with only a name, no package, messages or enums, is expected to produce no
        // outputs, so none are listed for it.
        request.addProtoFileBuilder()
                .setName("ExcludedFile.proto")
        request.addFileToGenerate("ExcludedFile.proto")

        // Include an included file in the request as well.
        request.addProtoFileBuilder()
                .setName("IncludedFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        request.addFileToGenerate("IncludedFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Only IncludedFile's pair is expected, showing that an empty file sits next to real ones
        // in the same request without affecting them.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("IncludedFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("IncludedFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")))
                .verify(response)
    }

    @Test
    fun `errors on nested messages -- currently unsupported because Unreal does not support nested USTRUCTs`() {
        // Add an excluded file to the request.
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("ExcludedFile.proto")
        request.addFileToGenerate("ExcludedFile.proto")

        // Include an included file in the request as well.
        request.addProtoFileBuilder()
                .setName("IncludedFile.proto")
                .setPackage("pragma")
                .addMessageType(descriptorProto(1)
                        .addNestedType(descriptorProto(2)
                                .addField(fieldDescriptorProto(number = 1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING)))
                        .addField(fieldDescriptorProto(number = 2, typeName = ".pragma.TestMessage.NestedMessage", name = "test_nested_message")))
        request.addFileToGenerate("IncludedFile.proto")

        //TODO - how should we actually test for the build failure
        Assertions.assertThrows(IllegalStateException::class.java) {
            val generator = Unreal4SdkGenerator()
            generator.generate(generateTarget, request.build())
        }
    }

    @ParameterizedTest
    @ValueSource(strings = ["ExtraWords",".pragma.somenamespace.ext.namedbadly"])
    fun buildMessageTypeForMissingValue(value: String) {
        // A fresh generator has not populated its type map, so any message-typed field lookup has
        // nothing to find.
        val testObj = Unreal4SdkGenerator()
        //Ensure that a type that fails to be found is considered a fatal error

        val field = fieldDescriptorProto(
            number = 1, typeName = value)

        //This is the error message that gets generated by the SdkGenerator obj when the generation is run
        val ex = assertThrows<IllegalStateException>() {
            // buildMessageType is called directly without generate, so the lookup failure surfaces
            // on its own.
            testObj.buildMessageType(field)
        }

        // The exact text is compared, so changes to the error wording or its quoting break this
        // test.
        assertEquals("Unknown type '$value' for field named 'name1' @ field number '1'", ex.message)
    }

    @Test
    fun `messages do not include fields that are part of a oneof`() {
        val request = CodeGeneratorRequest.newBuilder()
        // The second field points at oneof index 0, so it belongs to "imaoneof" while the first
        // field stays ordinary.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(descriptorProto(1)
                        .addOneofDecl(OneofDescriptorProto.newBuilder().setName("imaoneof"))
                        .addField(fieldDescriptorProto(number = 1, name = "not_in_oneof", type = FieldDescriptorProto.Type.TYPE_STRING))
                        .addField(fieldDescriptorProto(number = 2, name = "inside_oneof", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 0)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // "NotInOneof" must be a direct member, while "InsideOneof" must be absent from the
        // struct's flat field list.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage1")
                                .addExpectedField("FString", "NotInOneof")
                                .addExpectedMissingField("FString", "InsideOneof")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .verify(response)
    }

    @Test
    fun `message oneof - generates an enum and struct for each oneof`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma.namespace")
                .addMessageType(descriptorProto(1)
                        .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_0"))
                        .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_1"))
                        .addField(fieldDescriptorProto(number = 1, name = "value_0a", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 0))
                        .addField(fieldDescriptorProto(number = 2, name = "value_0b", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 0))
                        .addField(fieldDescriptorProto(number = 3, name = "value_1a", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 1))
                        .addField(fieldDescriptorProto(number = 1, name = "value_1b", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 1)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Each oneof is expected to yield an enum named "<Owner>_<Oneof>Type" and a struct named
        // "<Owner>_<Oneof>", with "oneof_0" turned into "Oneof0".
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_Namespace_TestMessage1_Oneof0Type"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1_Oneof0"))
                        .addExpectedType(ExpectedUnreal4Enum("EPragma_Namespace_TestMessage1_Oneof1Type"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1_Oneof1")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .verify(response)
    }

    @Test
    fun `message oneof - owning type has a member of the oneof type`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma.namespace")
                .addMessageType(descriptorProto(1)
                        .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_0"))
                        .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_1"))
                        .addField(fieldDescriptorProto(number = 1, name = "value_0a", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 0))
                        .addField(fieldDescriptorProto(number = 2, name = "value_0b", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 0))
                        .addField(fieldDescriptorProto(number = 3, name = "value_1a", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 1))
                        .addField(fieldDescriptorProto(number = 1, name = "value_1b", type = FieldDescriptorProto.Type.TYPE_STRING, oneofIndex = 1)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The owning struct is expected to hold one member per oneof, typed with the oneof's
        // struct and named like it, for example "Oneof0".
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1")
                                .addExpectedField("FPragma_Namespace_TestMessage1_Oneof0", "Oneof0")
                                .addExpectedField("FPragma_Namespace_TestMessage1_Oneof1", "Oneof1")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .verify(response)
    }

    @Test
    fun `writes strings as FName if field option  export as key  is true`() {
        val request = CodeGeneratorRequest.newBuilder()
        val fileBuilder = request.addProtoFileBuilder()
                .setName("TestFile.proto")

        // The two fields differ only in the exportAsKey option, so it alone decides the native
        // string type.
        fileBuilder.addMessageType(DescriptorProto.newBuilder()
                .setName("TestMessage")
                .addField(FieldDescriptorProto.newBuilder()
                        .setName("test_key")
                        .setTypeName("TypeName")
                        .setType(FieldDescriptorProto.Type.TYPE_STRING)
                        .setOptions(FieldOptions.newBuilder()
                                .setExtension(PragmaOptions.exportAsKey, true)))
                .addField(FieldDescriptorProto.newBuilder()
                        .setName("test_str")
                        .setTypeName("TypeName")
                        .setType(FieldDescriptorProto.Type.TYPE_STRING)
                        .setOptions(FieldOptions.newBuilder()
                                .setExtension(PragmaOptions.exportAsKey, false))))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // With exportAsKey true the field becomes FName defaulting to NAME_None; with false it
        // stays FString with no default.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("FName", "TestKey", "NAME_None")
                                .addExpectedField("FString", "TestStr")))
                .verify(response)
    }

    @Test
    fun `generates fields for the other scalar types with correct native types`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage")
                        .addField(fieldDescriptorProto(number = 1, name = "test_uint", type = FieldDescriptorProto.Type.TYPE_FIXED32))
                        .addField(fieldDescriptorProto(number = 2, name = "test_long", type = FieldDescriptorProto.Type.TYPE_SINT64))
                        .addField(fieldDescriptorProto(number = 3, name = "test_ulong", type = FieldDescriptorProto.Type.TYPE_UINT64))
                        .addField(fieldDescriptorProto(number = 4, name = "test_float", type = FieldDescriptorProto.Type.TYPE_FLOAT))
                        .addField(fieldDescriptorProto(number = 5, name = "test_double", type = FieldDescriptorProto.Type.TYPE_DOUBLE))
                        .addField(fieldDescriptorProto(number = 6, name = "test_bytes", type = FieldDescriptorProto.Type.TYPE_BYTES)))
        request.addFileToGenerate("TestFile.proto")

        val response = Unreal4SdkGenerator().generate(generateTarget, request.build())

        // Fixed32 maps to uint32, sint64 to int64, uint64 to uint64, and float and double to
        // themselves, each defaulting to "0"; bytes becomes TArray<uint8> with no default.
        SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("uint32", "TestUint", "0")
                                .addExpectedField("int64", "TestLong", "0")
                                .addExpectedField("uint64", "TestUlong", "0")
                                .addExpectedField("float", "TestFloat", "0")
                                .addExpectedField("double", "TestDouble", "0")
                                .addExpectedField("TArray<uint8>", "TestBytes")))
                .verify(response)
    }

    @Test
    fun `header includes the headers of the other files whose types its fields use`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestOtherFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
        // Unlike the cross-file test above, this file adds no dependency entry; the include is
        // expected purely from the field's type.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB")
                        .addField(fieldDescriptorProto(number = 1, typeName = ".pragma.TestMessageA", name = "test_message_a")))
        request.addFileToGenerate("TestOtherFile.proto")
        request.addFileToGenerate("TestFile.proto")

        val response = Unreal4SdkGenerator().generate(generateTarget, request.build())
        // first throws NoSuchElementException if the header is missing, which fails the test
        // before the include check.
        val header = response.fileList.first { it.name == requestFilenameToOutputHeaderFilepath("TestFile.proto") }.content

        // The regex only captures quoted includes, and the list is compared in order: CoreMinimal
        // first, then the other file's header, then the file's own ".generated.h".
        assertEquals(
            listOf("CoreMinimal.h", "PragmaTestOtherFile.h", "PragmaTestFile.generated.h"),
            Regex("#include \"(.+)\"").findAll(header).map { it.groupValues[1] }.toList()
        )
    }

    @Test
    fun `PragmaGeneratedTypes names the backend type of each message`() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setPackage("pragma.test")
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder()
                        .setName("MessageType")
                        .setOptions(MessageOptions.newBuilder()
                                .setExtension(PragmaOptions.pragmaMessageType, REQUEST)))
                .addMessageType(DescriptorProto.newBuilder().setName("NotExchanged"))
        request.addFileToGenerate("TestFile.proto")

        val response = Unreal4SdkGenerator().generate(generateTarget, request.build())
        // The shared types header is located by the same path function the generate tests use.
        val types = response.fileList.first { it.name == unrealOutputHeaderFilepath(generateTarget, "PragmaGeneratedTypes") }.content

        // The second argument is the failure message, so a failing check prints the whole
        // generated header.
        Assertions.assertTrue(types.contains("#include \"PragmaTestFile.h\""), types)
        // Each REQUEST-typed message gets an X entry pairing its native struct with
        // "package.FileBaseName$MessageName"; the backslash only stops Kotlin treating the dollar
        // sign as a template.
        Assertions.assertTrue(types.contains("X(FPragma_Test_MessageType, TEXT(\"pragma.test.TestFile\$MessageType\"))"), types)
        // A message with no message type must not appear at all, not even in a comment or include.
        Assertions.assertFalse(types.contains("NotExchanged"), types)
    }

    @Test
    fun `RawService pairs requests with responses as methods, notifications as events, and is registered`() {
        val request = CodeGeneratorRequest.newBuilder()
        addRawServiceProtoDescriptor(request, "Hello")

        // No backendType is set by the helper, so this raw service is expected to use the game
        // macro.
        val response = Unreal4SdkGenerator().generate(generateTarget, request.build())
        // Mapping name to content lets each output be fetched directly; getValue throws if an
        // expected file is missing.
        val files = response.fileList.associate { it.name to it.content }
        val rawHeader = files.getValue(unrealOutputHeaderFilepath(generateTarget, "PragmaHelloServiceRaw"))
        val rawCpp = files.getValue(unrealOutputCppFilepath(generateTarget, "PragmaHelloServiceRaw"))
        val registration = files.getValue(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedServiceRegistration"))

        // The raw service class is named "U" plus the capitalized package root and namespace plus
        // "ServiceRaw".
        Assertions.assertTrue(rawHeader.contains("class PRAGMASDK_API UPragmaHelloServiceRaw"), rawHeader)
        // Request message 1 becomes a method taking the request struct by const reference and a
        // delegate named after the message.
        Assertions.assertTrue(rawHeader.contains("void TestMessage1(const FPragma_Hello_TestMessage1& Request, FTestMessage1Delegate Delegate);"), rawHeader)
        // Notification message 3 becomes an event member named "On" plus the message name.
        Assertions.assertTrue(rawHeader.contains("FTestMessage3Event OnTestMessage3;"), rawHeader)
        // The macro pairs request 1 with response 2 as input and output types of one method, along
        // with its delegate type.
        Assertions.assertTrue(rawCpp.contains(
                "IMPL_PRAGMA_GAME_METHOD(UPragmaHelloServiceRaw, TestMessage1, FPragma_Hello_TestMessage1, FPragma_Hello_TestMessage2, FTestMessage1Delegate);"), rawCpp)
        // Registration both includes the raw service header and registers its class, so adding a
        // raw service needs no hand-written registration.
        Assertions.assertTrue(registration.contains("#include \"PragmaHelloServiceRaw.h\""), registration)
        Assertions.assertTrue(registration.contains("Register(UPragmaHelloServiceRaw::StaticClass());"), registration)
    }
}
