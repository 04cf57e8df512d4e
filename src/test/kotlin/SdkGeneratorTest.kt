/*
 * Base for generator tests that builds protobuf descriptor fixtures whose names and numbers come
 * from an integer index, so expected output can be predicted. generateTarget is only stored here
 * for subclasses. fileDescriptor bundles two consecutive messages and an enum into a packaged
 * file. The addMapType extension builds a map the way protobuf descriptors represent one: a nested
 * map-entry message plus a repeated field that points to it.
 */
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import pragma.protoc.plugin.custom.snakeToPascal

open class SdkGeneratorTest(val generateTarget: String) {

    /**
     * Returns an open builder so tests can add their own fields before building.
     */
    protected fun descriptorProto(i: Int): DescriptorProto.Builder {
        return DescriptorProto.newBuilder()
            .setName("TestMessage$i")
    }

    protected fun fieldDescriptorProto(
        number: Int,
        typeName: String = "TypeName$number",
        name: String = "name$number",
        type: FieldDescriptorProto.Type = FieldDescriptorProto.Type.TYPE_MESSAGE,
        label: FieldDescriptorProto.Label = FieldDescriptorProto.Label.LABEL_OPTIONAL,
        oneofIndex: Int = -1,
        optional: Boolean = false
    ): DescriptorProtos.FieldDescriptorProto {
        // Field number, name and type name are all derived from number unless overridden, so reusing number
        // in one message yields duplicate numbers.
        val result = DescriptorProtos.FieldDescriptorProto.newBuilder()
            .setNumber(number)
            .setName(name)
            .setTypeName(typeName)
            .setType(type)
            .setLabel(label)
        // The oneof index is set only when it is zero or more, so the default -1 leaves the field
        // outside any oneof.
        if (oneofIndex > -1) {
            result.setOneofIndex(oneofIndex)
        }
        if (optional) {
            // Set only when requested, so by default the descriptor carries no proto3 optional
            // flag.
            result.setProto3Optional(true)
        }

        return result.build()
    }

    /**
     * For i = 3 this yields MessageType3, which is not a map entry because 3 is odd, and
     * MessageType4, which is. It also adds EnumName3 with no values and sets package Package3.
     */
    protected fun fileDescriptor(i: Int): DescriptorProtos.FileDescriptorProto {
        return DescriptorProtos.FileDescriptorProto.newBuilder()
            .setName("FileDescriptorProto$i")
            .addMessageType(messageTypeDescriptor(i))
            .addMessageType(messageTypeDescriptor(i + 1))
            .addEnumType(enumDescriptor(i))
            .setPackage("Package$i")
            .build()
    }

    /**
     * Every generated message gets the same three fields numbered 1, 2 and 3.
     */
    private fun messageTypeDescriptor(i: Int): DescriptorProtos.DescriptorProto {
        return DescriptorProtos.DescriptorProto.newBuilder()
            .setName("MessageType$i")
            .addField(fieldDescriptorProto(1))
            .addField(fieldDescriptorProto(2, name = "key"))
            .addField(fieldDescriptorProto(3, name = "value"))
            .setOptions(messageOptions(i))
            .build()
    }

    private fun messageOptions(i: Int): DescriptorProtos.MessageOptions {
        // Even indices mark the message as a map entry.
        return DescriptorProtos.MessageOptions.newBuilder().setMapEntry(i % 2 == 0).build()
    }

    protected fun enumDescriptor(
        i: Int,
        values: List<DescriptorProtos.EnumValueDescriptorProto> = emptyList()
    ): DescriptorProtos.EnumDescriptorProto {
        return DescriptorProtos.EnumDescriptorProto.newBuilder()
            .setName("EnumName$i")
            .addAllValue(values)
            .build()
    }

    /**
     * The number is ten times the index, so i = 2 gives EnumValue2 = 20.
     */
    protected fun enumValueDescriptor(i: Int): DescriptorProtos.EnumValueDescriptorProto {
        return DescriptorProtos.EnumValueDescriptorProto.newBuilder()
            .setName("EnumValue$i")
            .setNumber(i * 10)
            .build()
    }

    protected fun DescriptorProto.Builder.addMapType(
        i: Int,
        packageName: String,
        containingTypeName: String,
        fieldName: String,
        valueTypeName: String = "name$i",
        valueType: FieldDescriptorProto.Type = FieldDescriptorProto.Type.TYPE_MESSAGE
    ): DescriptorProto.Builder {
        // The entry type name is the Pascal-cased field name followed by "MapEntry". The outer
        // field's type name repeats this name, so the two must stay in step.
        val mapTypeName = "${snakeToPascal(fieldName)}MapEntry"
        // addNestedType returns the outer builder, so the following addField attaches the map
        // field to the containing message rather than to the entry. The key is a string field and
        // the value uses valueType and valueTypeName; both share number i. The outer repeated
        // field uses i + 1. With package "pkg" and container "Msg", its type name is
        // ".pkg.Msg.<Entry>", fully qualified with a leading dot.
        return addNestedType(
            DescriptorProto.newBuilder()
            .setName(mapTypeName)
            .setOptions(DescriptorProtos.MessageOptions.newBuilder().setMapEntry(true))
            .addField(
                fieldDescriptorProto(
                    i, name = "key",
                    type = FieldDescriptorProto.Type.TYPE_STRING
                )
            )
            .addField(
                fieldDescriptorProto(
                    i, typeName = valueTypeName,
                    name = "value",
                    type = valueType
                )
            )
        ).addField(
            fieldDescriptorProto(
                i + 1,
                typeName = ".$packageName.$containingTypeName.$mapTypeName",
                name = fieldName,
                type = FieldDescriptorProto.Type.TYPE_MESSAGE,
                label = FieldDescriptorProto.Label.LABEL_REPEATED
            )
        )
    }
}
