package pragma.protoc.plugin.custom

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import pragma.PragmaOptions
import pragma.PragmaOptions.PragmaMessageType

private const val NO_CODEGEN_SERVICES = "--noCodegenServices="
/**
 * Written before each struct member by member(); the leading tab indents it inside the struct
 * body.
 */
private const val UPROPERTY = "\tUPROPERTY(EditAnywhere, BlueprintReadWrite, Category = \"Pragma\")"
/**
 * Native types whose non-repeated members get a "{0}" initializer in fieldMember; enums, bool and
 * FName get their own defaults.
 */
private val NUMBER_TYPES = setOf("int32", "uint32", "int64", "uint64", "float", "double")

/**
 * Turns the request's proto files into Unreal Engine 4 C++: a header (USTRUCTs, UENUMs) and a .cpp per file,
 * the list of backend types, a raw service class per file with PLAYER messages, and their registration.
 * Arguments are previous-protos JSON paths (the type maps of earlier runs) and --noCodegenServices=A,B.
 */
class Unreal4SdkGenerator(
    args: Array<String> = emptyArray(),
    private val fileWrapper: PragmaProtoFileWrapper = PragmaProtoFileWrapper(),
) {
    private val previousProtosPaths = args.filterNot { it.startsWith(NO_CODEGEN_SERVICES) }
    // Several prefixed arguments merge into one set.
    private val noCodegenServices = args.filter { it.startsWith(NO_CODEGEN_SERVICES) }
        .flatMap { it.removePrefix(NO_CODEGEN_SERVICES).split(',') }
        .toSet()
    private val objectMapper = ObjectMapper()
    // Qualified proto name to native type from earlier runs; buildMessageType consults it only
    // after qualifiedToNativeType has no entry.
    private val previousProtos = mutableMapOf<String, String>()
    // Insertion-ordered, so the JSON lists each file's enums and messages in declaration order,
    // with all map types after them.
    private val qualifiedToNativeType = LinkedHashMap<String, String>()
    // Map entry messages keyed by qualified name, the form a map field's typeName uses;
    // buildMessageType uses it to keep map fields out of TArray, and usedTypeNames uses it to look
    // through to the value type.
    private val mapEntries = mutableMapOf<String, DescriptorProto>()

    // Each file must hold a JSON object of name to type text; a later path overwrites an earlier
    // one for the same name.
    fun populatePreviousProtos() {
        previousProtosPaths.forEach { path ->
            objectMapper.readTree(fileWrapper.readFile(path)).properties().forEach { (name, type) ->
                previousProtos[name] = type.asText()
            }
        }
    }

    fun populateQualifiedToNativeTypeMap(files: List<FileDescriptorProto>) {
        populatePreviousProtos()
        files.forEach { file ->
            file.enumTypeList.forEach { qualifiedToNativeType[qualifiedName(file, it.name)] = nativeName("EPragma", file, it.name) }
            file.messageTypeList.filter { isGenerated(it) }.forEach { message ->
                val name = qualifiedName(file, message.name)
                // A top-level map entry is stored as an entry, not a struct, so it becomes a TMap
                // type.
                if (message.options.mapEntry) {
                    mapEntries[name] = message
                } else {
                    qualifiedToNativeType[name] = nativeName("FPragma", file, message.name)
                }
                // Only nested map entries are allowed; any other nested message makes check throw
                // an IllegalStateException, which main returns as the response error.
                message.nestedTypeList.forEach { nested ->
                    check(nested.options.mapEntry) { "Nested message '$name.${nested.name}' is not supported: Unreal has no nested USTRUCTs" }
                    // Keyed like a map field's typeName, e.g. ".pkg.Msg.ValuesEntry".
                    mapEntries["$name.${nested.name}"] = nested
                }
            }
        }
        // A second pass, as a map's value type may be declared after the map.
        mapEntries.forEach { (name, entry) ->
            qualifiedToNativeType[name] = "TMap<${buildMessageType(entryField(entry, "key"))}, ${buildMessageType(entryField(entry, "value"))}>"
        }
    }

    fun pragmaProtoJson(): String = objectMapper.writeValueAsString(qualifiedToNativeType)

    fun pragmaProtoJsonObject(): JsonNode = objectMapper.valueToTree(qualifiedToNativeType)

    // Scalars get fixed native names. A message or enum is looked up in this run's map, then in
    // previous protos, and if neither has it an IllegalStateException names the field. For
    // example, repeated int32 gives "TArray<int32>", while a map<string, int32> field, which is
    // repeated and points at its entry, gives "TMap<FString, int32>" unwrapped.
    fun buildMessageType(field: FieldDescriptorProto): String {
        val type = when (field.type) {
            // The exportAsKey field option turns a string into an FName instead of an FString.
            Type.TYPE_STRING -> if (field.options.getExtension(PragmaOptions.exportAsKey)) "FName" else "FString"
            Type.TYPE_BOOL -> "bool"
            Type.TYPE_INT32, Type.TYPE_SINT32, Type.TYPE_SFIXED32 -> "int32"
            Type.TYPE_UINT32, Type.TYPE_FIXED32 -> "uint32"
            Type.TYPE_INT64, Type.TYPE_SINT64, Type.TYPE_SFIXED64 -> "int64"
            Type.TYPE_UINT64, Type.TYPE_FIXED64 -> "uint64"
            Type.TYPE_FLOAT -> "float"
            Type.TYPE_DOUBLE -> "double"
            Type.TYPE_BYTES -> "TArray<uint8>"
            else -> qualifiedToNativeType[field.typeName] ?: previousProtos[field.typeName]
                ?: throw IllegalStateException("Unknown type '${field.typeName}' for field named '${field.name}' @ field number '${field.number}'")
        }
        // Map fields carry the repeated label in the descriptor; the mapEntries check stops them
        // from becoming TArray<TMap<...>>.
        return if (field.label == Label.LABEL_REPEATED && field.typeName !in mapEntries) "TArray<$type>" else type
    }

    fun outputFilename(file: FileDescriptorProto): String {
        val prefix = if (file.options.getExtension(PragmaOptions.codegenGenerated)) "CodeGen_" else "Pragma"
        return prefix + file.name.substringAfterLast('/').removeSuffix(".proto").split('.')
            .joinToString("_") { part -> part.replaceFirstChar { it.uppercaseChar() } }
    }

    fun generate(target: String, request: CodeGeneratorRequest): CodeGeneratorResponse {
        val files = request.protoFileList.filter { it.name in request.fileToGenerateList }
        populateQualifiedToNativeTypeMap(files)
        // Covers every file in the request, not just those being generated, so headers can include
        // a dependency's header; if a name appears twice, toMap keeps the last one.
        val fileOfType = request.protoFileList.flatMap { file ->
            (file.messageTypeList.map { it.name } + file.enumTypeList.map { it.name }).map { qualifiedName(file, it) to file }
        }.toMap()
        val response = CodeGeneratorResponse.newBuilder()
        fun addFile(path: String, content: String) = response.addFileBuilder().setName(path).setContent(content)
        val backendTypes = mutableListOf<Pair<String, String>>()
        val backendTypeHeaders = mutableSetOf<String>()
        val services = mutableListOf<String>()

        // Files with no top-level messages or enums produce no output.
        files.filter { it.messageTypeCount + it.enumTypeCount > 0 }.forEach { file ->
            val name = outputFilename(file)
            val messages = file.messageTypeList.filter { isGenerated(it) && !it.options.mapEntry }
            // Used types from other files in the request become includes; a type known only from
            // previous protos maps to no file and adds no include.
            val includes = messages.flatMap { usedTypeNames(it) }.mapNotNull { fileOfType[it] }
                .filter { it != file }.map { outputFilename(it) }.distinct()
            addFile(unrealOutputHeaderFilepath(target, name), header(file, name, includes, messages))
            // A file with only enums or hidden messages gets a header but no .cpp, backend types
            // or service.
            if (messages.isEmpty()) {
                return@forEach
            }
            addFile(unrealOutputCppFilepath(target, name), "#include \"$name.h\"\n")
            // A message is a backend type when it has a message type set or forceIncludeType is
            // on.
            messages.filter {
                it.options.getExtension(PragmaOptions.pragmaMessageType) != PragmaMessageType.INVALID_MESSAGE_TYPE ||
                    it.options.getExtension(PragmaOptions.forceIncludeType)
            }.forEach { message ->
                backendTypeHeaders.add(name)
                backendTypes.add(nativeName("FPragma", file, message.name) to file.protoFullyQualifiedName(message.name))
            }
            val playerMessages = messages.filter {
                it.options.getExtension(PragmaOptions.pragmaSessionType) == PragmaOptions.PragmaSessionType.PLAYER
            }
            val service = snakeToPascal(file.`package`.substringBefore('.')) + (namespace(file) ?: "")
            if (playerMessages.isNotEmpty() && service !in noCodegenServices) {
                val rawName = "${service}ServiceRaw"
                addFile(unrealOutputHeaderFilepath(target, rawName), rawServiceHeader(file, name, rawName, playerMessages))
                addFile(unrealOutputCppFilepath(target, rawName), rawServiceCpp(file, name, rawName, playerMessages))
                services.add(rawName)
            }
        }

        // Both the backend-types header and the registration files are written only when something
        // was collected.
        if (backendTypes.isNotEmpty()) {
            addFile(unrealOutputHeaderFilepath(target, "PragmaGeneratedTypes"), backendTypesHeader(backendTypeHeaders, backendTypes))
        }
        if (services.isNotEmpty()) {
            addFile(unrealOutputHeaderFilepath(target, "PragmaGeneratedServiceRegistration"), REGISTRATION_HEADER)
            addFile(unrealOutputCppFilepath(target, "PragmaGeneratedServiceRegistration"), registrationCpp(services))
        }
        return response.build()
    }

    // Hidden messages are not generated; a message that is both hidden and force included fails
    // check with an IllegalStateException.
    private fun isGenerated(message: DescriptorProto): Boolean {
        val hidden = message.options.getExtension(PragmaOptions.externalVisibility) == PragmaOptions.ExternalVisibility.HIDE
        check(!hidden || !message.options.getExtension(PragmaOptions.forceIncludeType)) {
            "Message '${message.name}' is marked both hidden and force included"
        }
        return !hidden
    }

    // Uses the leading-dot form that protoc writes into field.typeName, so these keys match field
    // lookups.
    private fun qualifiedName(file: FileDescriptorProto, name: String): String =
        if (file.`package`.isEmpty()) ".$name" else ".${file.`package`}.$name"

    private fun namespace(file: FileDescriptorProto): String? = when {
        file.options.hasExtension(PragmaOptions.unrealNamespace) -> file.options.getExtension(PragmaOptions.unrealNamespace)
        file.`package`.isEmpty() || file.`package` == "pragma" -> null
        else -> snakeToPascal(file.`package`.substringAfterLast('.'))
    }

    // listOfNotNull drops a missing namespace, so "FPragma" and "Thing" give "FPragma_Thing".
    private fun nativeName(prefix: String, file: FileDescriptorProto, name: String): String =
        listOfNotNull(prefix, namespace(file), name).joinToString("_")

    // first throws NoSuchElementException if the entry has no field with that name.
    private fun entryField(entry: DescriptorProto, name: String): FieldDescriptorProto = entry.fieldList.first { it.name == name }

    /** The enum and message types that a message's fields use, a map field's value type in place of its entry. */
    private fun usedTypeNames(message: DescriptorProto): List<String> = message.fieldList
        .map { field -> mapEntries[field.typeName]?.let { entryField(it, "value") } ?: field }
        .filter { it.type == Type.TYPE_MESSAGE || it.type == Type.TYPE_ENUM }
        .map { it.typeName }

    // Only messages of the same file form edges. Messages caught in a cycle get forward
    // declarations before the structs. The ".generated.h" include goes last, after the other
    // includes, and enums are written before the structs that use them.
    private fun header(file: FileDescriptorProto, name: String, includes: List<String>, messages: List<DescriptorProto>): String {
        val messageByName = messages.associateBy { qualifiedName(file, it.name) }
        val graph = DirectedUniqueGraph<DescriptorProto>()
        messages.forEach { graph.addVertex(it) }
        messages.forEach { message ->
            usedTypeNames(message).mapNotNull { messageByName[it] }.forEach { graph.addEdge(it, message) }
        }
        val sorted = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.Continue)

        return buildString {
            append("#pragma once\n\n#include \"CoreMinimal.h\"\n")
            includes.forEach { append("#include \"$it.h\"\n") }
            append("#include \"$name.generated.h\"\n")
            file.enumTypeList.forEach { enum ->
                append("\n").append(uenum(nativeName("EPragma", file, enum.name), enum.valueList.map { it.name to it.number }))
            }
            // distinct, because one message can sit in several cycles.
            val forwardDeclared = sorted.cycles.flatten().distinct()
            if (forwardDeclared.isNotEmpty()) {
                append("\n").append(forwardDeclared.joinToString("") { "struct ${nativeName("FPragma", file, it.name)};\n" })
            }
            // With Continue, every vertex is visited to the end, so every message appears once
            // here.
            sorted.values.forEach { append(messageTypes(file, it)) }
        }
    }

    /** The message's USTRUCT, after a UENUM and a USTRUCT for each of its oneofs. */
    private fun messageTypes(file: FileDescriptorProto, message: DescriptorProto): String = buildString {
        val nativeName = nativeName("FPragma", file, message.name)
        // The oneof that protoc adds for a proto3 optional field is no oneof here.
        val (oneofFields, plainFields) = message.fieldList.partition { it.hasOneofIndex() && !it.proto3Optional }
        // Plain fields come first; each oneof struct member is appended after them, in the order
        // its index first appears, since groupBy keeps first-seen order.
        val members = plainFields.map { fieldMember(it) }.toMutableList()
        val oneofs = oneofFields.groupBy { it.oneofIndex }
        oneofs.forEach { (index, fields) ->
            val oneofName = snakeToPascal(message.getOneofDecl(index).name)
            val structName = "${nativeName}_$oneofName"
            // For message FPragma_Hello_Party with oneof "kind": the struct is
            // "FPragma_Hello_Party_Kind" and the enum is "EPragma_Hello_Party_KindType".
            val enumName = "E${structName.removePrefix("F")}Type"
            // None is 0, and the oneof's fields follow as 1, 2, … in field order, so the OneofType
            // default of 0 means no field is set.
            append("\n").append(uenum(enumName, listOf("None" to 0) + fields.mapIndexed { i, field -> snakeToPascal(field.name) to i + 1 }))
            append("\n").append(ustruct(structName, listOf(member(enumName, "OneofType", "static_cast<$enumName>(0)")) + fields.map { fieldMember(it) }))
            // The message holds the oneof struct as one member named after the oneof.
            members.add(member(structName, oneofName))
        }
        append("\n").append(ustruct(nativeName, members))
    }

    private fun fieldMember(field: FieldDescriptorProto): String {
        val type = buildMessageType(field)
        val default = when {
            // Map fields are repeated as well, so TArray and TMap members both get no initializer;
            // FString, bytes and struct members also fall through to none.
            field.label == Label.LABEL_REPEATED -> null
            field.type == Type.TYPE_ENUM -> "static_cast<$type>(0)"
            type == "FName" -> "NAME_None"
            type == "bool" -> "false"
            type in NUMBER_TYPES -> "0"
            else -> null
        }
        return member(type, snakeToPascal(field.name), default)
    }

    // For example, "\tUPROPERTY(...)\n\tint32 Count{0};\n"; without a default the braces are left
    // out.
    private fun member(type: String, name: String, default: String? = null): String =
        "$UPROPERTY\n\t$type $name${default?.let { "{$it}" } ?: ""};\n"

    // Each member already ends in a newline, so joining with "\n" leaves a blank line between
    // members.
    private fun ustruct(name: String, members: List<String>): String =
        "USTRUCT(BlueprintType)\nstruct PRAGMASDK_API $name\n{\n\tGENERATED_BODY()\n\n${members.joinToString("\n")}};\n"

    // The enum's underlying type is uint8, so proto enum numbers must fit in 0..255 for the C++ to
    // compile.
    private fun uenum(name: String, values: List<Pair<String, Int>>): String =
        "UENUM(BlueprintType)\nenum class $name : uint8\n{\n${values.joinToString("") { "\t${it.first} = ${it.second},\n" }}};\n"

    // Includes the header of each file that contributed a type, so every struct named in the macro
    // is defined.
    private fun backendTypesHeader(headers: Set<String>, types: List<Pair<String, String>>): String = buildString {
        append("#pragma once\n\n#include \"CoreMinimal.h\"\n")
        headers.forEach { append("#include \"$it.h\"\n") }
        append("\n// X(native struct, backend type name) for each message type that the SDK exchanges with the backend.\n")
        append("#define PRAGMA_GENERATED_TYPES(X)")
        types.forEach { (native, backend) -> append(" \\\n\tX($native, TEXT(\"$backend\"))") }
        append("\n")
    }

    private fun messagesOfType(messages: List<DescriptorProto>, type: PragmaMessageType) =
        messages.filter { it.options.getExtension(PragmaOptions.pragmaMessageType) == type }

    /** Pairs the n-th REQUEST with the n-th RESPONSE of the file as one method, named after the request. */
    private fun methods(messages: List<DescriptorProto>) =
        messagesOfType(messages, PragmaMessageType.REQUEST).zip(messagesOfType(messages, PragmaMessageType.RESPONSE))
            .map { (request, response) -> Triple(request.name.removeSuffix("Request"), request, response) }

    // Each paired method declares a single-cast delegate that takes the response, plus a method
    // that takes the request and that delegate: HiRequest with HiResponse gives Hi and
    // FHiDelegate. Requests or responses without a partner are dropped by zip. Each NOTIFICATION
    // gives a multicast event named On<Name>.
    private fun rawServiceHeader(file: FileDescriptorProto, fileHeader: String, rawName: String, messages: List<DescriptorProto>): String = buildString {
        append("#pragma once\n\n#include \"CoreMinimal.h\"\n#include \"UObject/Object.h\"\n")
        // The ".generated.h" include must be the header's last include.
        append("#include \"$fileHeader.h\"\n#include \"$rawName.generated.h\"\n\n")
        append("UCLASS()\nclass PRAGMASDK_API U$rawName : public UObject\n{\n\tGENERATED_BODY()\n\npublic:\n")
        methods(messages).forEach { (method, request, response) ->
            append("\tDECLARE_DELEGATE_OneParam(F${method}Delegate, const ${nativeName("FPragma", file, response.name)}& /* Response */);\n")
            append("\tvoid $method(const ${nativeName("FPragma", file, request.name)}& Request, F${method}Delegate Delegate);\n\n")
        }
        messagesOfType(messages, PragmaMessageType.NOTIFICATION).forEach { notification ->
            append("\tDECLARE_MULTICAST_DELEGATE_OneParam(F${notification.name}Event, const ${nativeName("FPragma", file, notification.name)}& /* Notification */);\n")
            append("\tF${notification.name}Event On${notification.name};\n\n")
        }
        append("};\n")
    }

    private fun rawServiceCpp(file: FileDescriptorProto, fileHeader: String, rawName: String, messages: List<DescriptorProto>): String = buildString {
        val backendType = file.options.getExtension(PragmaOptions.backendType)
        // Files whose backendType is SOCIAL use the social macro; every other value uses the game
        // one.
        val macro = if (backendType == PragmaOptions.PragmaBackendType.SOCIAL) "IMPL_PRAGMA_SOCIAL_METHOD" else "IMPL_PRAGMA_GAME_METHOD"
        append("#include \"$rawName.h\"\n#include \"$fileHeader.h\"\n\n")
        // Delegate names are built the same way as in rawServiceHeader, so the two files agree.
        methods(messages).forEach { (method, request, response) ->
            append("$macro(U$rawName, $method, ${nativeName("FPragma", file, request.name)}, ${nativeName("FPragma", file, response.name)}, F${method}Delegate);\n")
        }
    }

    // Includes each service header and registers each class in the order services were collected,
    // which is file order.
    private fun registrationCpp(services: List<String>): String = buildString {
        append("#include \"PragmaGeneratedServiceRegistration.h\"\n")
        services.forEach { append("#include \"$it.h\"\n") }
        append("\nvoid RegisterPragmaGeneratedServices(TFunctionRef<void(UClass*)> Register)\n{\n")
        services.forEach { append("\tRegister(U$it::StaticClass());\n") }
        append("}\n")
    }
}

/**
 * Declares the function that registrationCpp defines.
 */
private const val REGISTRATION_HEADER = """#pragma once

#include "CoreMinimal.h"

// Hands the class of each generated raw service to Register.
PRAGMASDK_API void RegisterPragmaGeneratedServices(TFunctionRef<void(UClass*)> Register);
"""
