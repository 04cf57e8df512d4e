/*
 * Builds Unreal header and cpp output paths inside the target folder.
 */
package pragma.protoc.plugin.custom

fun unrealOutputHeaderFilepath(target: String, name: String): String = "$target/$name.h"

fun unrealOutputCppFilepath(target: String, name: String): String = "$target/$name.cpp"
