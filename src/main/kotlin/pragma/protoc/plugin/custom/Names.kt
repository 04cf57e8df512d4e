package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.FileDescriptorProto

/**
 * "test_string_map" -> "TestStringMap": each part between underscores starts with a capital letter.
 */
fun snakeToPascal(value: String): String =
    value.split('_').joinToString("") { part -> part.replaceFirstChar { it.uppercaseChar() } }

/**
 * The JVM class name under which a top-level type of this file is known to the game backend, as protoc's
 * Java generator names it: java_package (else the proto package), then the outer class (unless
 * java_multiple_files), then the type. The outer class is the file name in Pascal case, each run of
 * characters other than letters and digits, and each digit, ending a word.
 */
fun FileDescriptorProto.protoFullyQualifiedName(typeName: String): String {
    val javaPackage = (if (options.hasJavaPackage()) options.javaPackage else `package`).let { if (it.isEmpty()) it else "$it." }
    if (options.javaMultipleFiles) {
        return "$javaPackage$typeName"
    }
    val outerClass = if (options.hasJavaOuterClassname()) {
        options.javaOuterClassname
    } else {
        // Each run of non-alphanumerics, and the empty position after each digit, becomes "_":
        // "party_v2beta.nice-name" -> "party_v2_beta_nice_name" -> "PartyV2BetaNiceName".
        val fromFileName = snakeToPascal(name.substringAfterLast('/').removeSuffix(".proto").replace(Regex("[^A-Za-z0-9]+|(?<=[0-9])"), "_"))
        // A top-level message or enum with the outer class's own name makes the outer class take
        // the "OuterClass" suffix.
        val clashes = messageTypeList.any { it.name == fromFileName } || enumTypeList.any { it.name == fromFileName }
        if (clashes) "${fromFileName}OuterClass" else fromFileName
    }
    return "$javaPackage$outerClass\$$typeName"
}
