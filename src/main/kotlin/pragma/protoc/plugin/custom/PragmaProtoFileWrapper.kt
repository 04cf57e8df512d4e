package pragma.protoc.plugin.custom

import java.io.File

/**
 * The generator's only way to read a file, so that tests can stand in for the file system.
 */
class PragmaProtoFileWrapper {
    /**
     * Reads the whole file as UTF-8 and throws if it cannot be read.
     */
    fun readFile(path: String): String = File(path).readText()
}
