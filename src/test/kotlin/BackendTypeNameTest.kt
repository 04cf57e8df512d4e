/*
 * Checks the protoFullyQualifiedName extension on FileDescriptorProto against a table of expected
 * JVM class names. Each case builds a file descriptor from optional Java file options and
 * top-level message and enum names, then resolves one type name against it. The cases cover nested
 * versus multiple-file output, a set or absent Java package, and name clashes with the outer
 * class.
 */
import com.google.protobuf.DescriptorProtos
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.MethodSource
import pragma.protoc.plugin.custom.protoFullyQualifiedName

internal class BackendTypeNameTest {

    /**
     * One test case. A null option is never set on the builder, so the descriptor reports that
     * option as absent rather than as false or empty.
     */
    data class Args(
        val typeName: String,
        val fileName: String,
        val expected: String,
        val multipleFiles: Boolean? = null,
        val packageName: String? = null,
        val outerClassname: String? = null,
        val messageNames: List<String> = emptyList(),
        val enumNames: List<String> = emptyList(),
    )

    /**
     * Each setter runs only for a non-null argument, so the has-flags on the built options tell a
     * deliberately unset option apart from one set to its default.
     */
    private fun createFileOptions(
        multipleFiles: Boolean? = null,
        packageName: String? = null,
        outerClassname: String? = null,
    ): DescriptorProtos.FileOptions.Builder {
        val result = DescriptorProtos.FileOptions.newBuilder()
        if (multipleFiles != null) {
            result.setJavaMultipleFiles(multipleFiles)
        }
        if (packageName != null) {
            result.setJavaPackage(packageName)
        }
        if (outerClassname != null) {
            result.setJavaOuterClassname(outerClassname)
        }
        return result
    }

    /**
     * Messages carry only a name, which is all a clash with the file-derived class name can depend
     * on.
     */
    private fun createMessageTypes(names: List<String> = emptyList()) =
        names.map { DescriptorProtos.DescriptorProto.newBuilder().setName(it).build() }

    private fun createEnums(names: List<String> = emptyList()) =
        names.map { DescriptorProtos.EnumDescriptorProto.newBuilder().setName(it).build() }


    /**
     * With every default, the descriptor has a name and empty options but no messages or enums.
     */
    private fun createFileDescriptor(
        name: String,
        options: DescriptorProtos.FileOptions.Builder = createFileOptions(),
        messages: List<DescriptorProtos.DescriptorProto> = createMessageTypes(),
        enums: List<DescriptorProtos.EnumDescriptorProto> = createEnums(),
    ): DescriptorProtos.FileDescriptorProto = DescriptorProtos.FileDescriptorProto.newBuilder()
        .setName(name)
        .setOptions(options)
        .addAllMessageType(messages)
        .addAllEnumType(enums)
        .build()

    @ParameterizedTest
    @MethodSource("generateArgs")
    fun protoFullyQualifiedName(args: Args) {
        val fileDescriptor = createFileDescriptor(
            args.fileName,
            createFileOptions(args.multipleFiles, args.packageName, args.outerClassname),
            createMessageTypes(args.messageNames),
            createEnums(args.enumNames),
        )

        // The type name is resolved against this one file descriptor alone.
        Assertions.assertEquals(args.expected, fileDescriptor.protoFullyQualifiedName(args.typeName))
    }

    companion object {
        /**
         * JUnit's MethodSource needs a static factory under the default per-method lifecycle,
         * which JvmStatic provides from the companion.
         */
        @JvmStatic
        fun generateArgs(): List<Args> {
            return listOf(
                Args(
                    typeName = "MyType",
                    fileName = "/some/path/file_with_underscores.proto",
                    expected = "FileWithUnderscores\$MyType",
                ),
                Args(
                    typeName = "MyType",
                    fileName = "/some/path/file_with_underscores.proto",
                    expected = "pragma.MyType",
                    multipleFiles = true,
                    packageName = "pragma",
                ),
                Args(
                    typeName = "MyType",
                    fileName = "/some/path/file_with_underscores.proto",
                    expected = "MyType",
                    multipleFiles = true,
                ),
                Args(
                    typeName = "GreatType",
                    fileName = "/some/path/file_with_underscores.proto",
                    expected = "com.pragma.test.FileWithUnderscores\$GreatType",
                    packageName = "com.pragma.test",
                ),
                Args(
                    typeName = "SomeType",
                    fileName = "/some/path/message_file_name_same.proto",
                    expected = "MessageFileNameSameOuterClass\$SomeType",
                    messageNames = listOf("MessageFileNameSame")
                ),
                Args(
                    typeName = "SomeType",
                    fileName = "/some/path/enum_file_name_same.proto",
                    expected = "EnumFileNameSameOuterClass\$SomeType",
                    enumNames = listOf("EnumFileNameSame")
                ),
                Args(
                    typeName = "MyType",
                    fileName = "/some/path/party_v2beta.nice-name.proto",
                    expected = "PartyV2BetaNiceName\$MyType",
                ),
            )
        }
    }
}
