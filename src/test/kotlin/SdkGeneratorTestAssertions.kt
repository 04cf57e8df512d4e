/*
 * Collects expected files and then checks a response against them. verify asserts that each
 * expected file is present and passes its content to ExpectedFile.verify. Unless allowExtraFiles
 * is set, it also fails on any response file that was not expected.
 */
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue

/**
 * Checks a generator response against the files a test expects, and each file's content against its
 * expected types.
 */
internal class SdkGeneratorTestAssertions {
    private val expectedFiles: MutableList<ExpectedFile> = mutableListOf()

    /**
     * Returns this, so expectations can be chained.
     */
    fun addExpectedFile(expectedFile: ExpectedFile): SdkGeneratorTestAssertions {
        expectedFiles.add(expectedFile)
        return this
    }

    fun verify(response: CodeGeneratorResponse, allowExtraFiles: Boolean = false) {
        val contentByName = response.fileList.associate { it.name to it.content }
        expectedFiles.forEach { expectedFile ->
            val content = contentByName[expectedFile.name]
            assertNotNull(content, "Expected file '${expectedFile.name}' is not in the response: ${contentByName.keys}")
            expectedFile.verify(content!!)
        }
        if (!allowExtraFiles) {
            val expectedNames = expectedFiles.map { it.name }.toSet()
            contentByName.keys.forEach { name ->
                assertTrue(name in expectedNames, "Unexpected file '$name' in the response")
            }
        }
    }
}
