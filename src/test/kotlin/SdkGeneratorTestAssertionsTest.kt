/*
 * Tests for SdkGeneratorTestAssertions. Each test builds a CodeGeneratorResponse in memory with
 * named files and text content. It then registers expected files, types, fields and enum values
 * through chained builder calls, and finally calls verify on the built response. Tests that should
 * pass rely on verify returning normally. Tests that should fail wrap verify in assertThrows for
 * AssertionError, which pins down the matching rules: names must match as whole words, a type's
 * contents are only searched inside its own braces, and every file in the response must be
 * expected.
 */
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Every test builds its own response and assertions object, so no state is shared between tests
 * and test order does not matter.
 */
internal class SdkGeneratorTestAssertionsTest {
  @Test
  fun passes_on_existing_file() {
    // addFileBuilder attaches a new file entry to this response builder, so the name and content
    // set on it show up when response.build() is passed to verify.
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .build()

    val assertions = SdkGeneratorTestAssertions()
    // An ExpectedFile with no types only requires that a file with this exact name exists in the
    // response.
    assertions.addExpectedFile(ExpectedFile("hello"))
    assertions.verify(response.build())
  }

  @Test
  fun passes_on_existing_message_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          struct HelloMessage {
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // addExpectedFile returns the assertions object, which lets expectations and verify be
    // chained. The test expects ExpectedUnreal4Message("HelloMessage") to be satisfied by the text
    // "struct HelloMessage {" with a matching closing brace.
    SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedUnreal4Message("HelloMessage"))
      )
      .verify(response.build())
  }

  @Test
  fun passes_on_existing_message_type_with_nested_message() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          struct HelloMessage {
              struct NestedMessage {
              }
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // The nested struct's own braces must not stop the outer HelloMessage from being found, so the
    // match has to account for inner brace pairs.
    SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
      .verify(response.build())
  }

  @Test
  fun passes_on_existing_enum_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          enum class HelloEnum {
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // The test expects ExpectedUnreal4Enum("HelloEnum") to be satisfied by an "enum class
    // HelloEnum" block.
    SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedUnreal4Enum("HelloEnum"))
      )
      .verify(response.build())
  }

  @Test
  fun passes_on_existing_message_type_fields() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          struct HelloMessage {
              string helloStr;
              int helloInt{5};
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // Fields are given as type, then name, with an optional third argument for a default value.
    // Here "5" has to match the brace initializer in "int helloInt{5};".
    SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("struct", "HelloMessage")
              .addExpectedField("string", "helloStr")
              .addExpectedField("int", "helloInt", "5")
          )
      )
      .verify(response.build())
  }

  @Test
  fun does_not_count_fields_in_other_messages() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff
          struct HelloMessageBefore {
              string str;
          }

          struct HelloMessage {
          }

          struct HelloMessageAfter {
              string str;
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // The only "string str;" lines are in the sibling structs before and after HelloMessage, whose
    // own body is empty.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("struct", "HelloMessage")
              .addExpectedField("string", "str")
          )
      )
    // Failing here shows that field lookup is limited to the body of the named type and does not
    // reach neighbouring declarations.
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun passes_on_existing_enum_type_value() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          enum class HelloEnum {
              HELLO = 0,
              HI = 1,
              GOODBYE = 2
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // An enum value is given as a name and an integer and is matched against a "HI = 1," line
    // inside the enum's braces.
    SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("enum class", "HelloEnum")
              .addExpectedEnumValue("HI", 1)
          )
      )
      .verify(response.build())
  }

  @Test
  fun does_not_count_enum_values_in_other_enums() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          enum class HelloEnumBefore {
              HELLO = 5,
          }
          enum class HelloEnum {
          }
          enum class HelloEnumAfter {
              HELLO = 5,
          }
        """.trimIndent()
      )
      .build()

    // As with fields, the expected HELLO = 5 appears only in the neighbouring enums, never in
    // HelloEnum itself.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("enum class", "HelloEnum")
              .addExpectedEnumValue("HELLO", 5)
          )
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun does_not_misinterpret_enum_values_with_similar_names() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          stuff

          enum class HelloEnum {
              HELLO_BYE = 1,
              HELLO_NO = 1,
          }

          other stuff
        """.trimIndent()
      )
      .build()

    // HELLO with value 1 must not match HELLO_BYE = 1 or HELLO_NO = 1, so the value's name has to
    // match as a whole word and not as a prefix.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("enum class", "HelloEnum")
              .addExpectedEnumValue("HELLO", 1)
          )
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_missing_file() {
    val response = CodeGeneratorResponse.newBuilder()
    // The response has no files at all, so the expected "hello" cannot be found.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(ExpectedFile("hello"))
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_unexpected_file() {
    // The response holds "hello" as expected plus an extra "goodbye". The failure below shows that
    // unexpected output files are rejected, not just missing ones.
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("goodbye")
      .build()
    response.addFileBuilder()
      .setName("hello")
      .build()

    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(ExpectedFile("hello"))
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_missing_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .build()

    // This file has a name but no content, so no type can be found in it.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_missing_message_field() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage {
              string HelloThere;
              int Hello;
          }
        """.trimIndent()
      )
      .build()

    // HelloThere exists but with type string, and an int field exists but is named Hello. The
    // expected int HelloThere is therefore missing, which shows that type and name must match on
    // the same declaration.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedUnreal4Message("HelloMessage")
                             .addExpectedField("int", "HelloThere")
          )
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_missing_enum_value() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          enum class HelloEnum {
             HELLO = 1,
             BYE = 3,
          }
        """.trimIndent()
      )
      .build()

    // The enum holds values 1 and 3. MISSING = 2 is absent by both name and number.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedUnreal4Enum("HelloEnum")
                             .addExpectedEnumValue("MISSING", 2))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun does_not_misinterpret_types_with_similar_names() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage2 {
          }
        """.trimIndent()
      )
      .build()

    // HelloMessage2 must not count as HelloMessage, so type names are matched as whole words.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun does_not_misinterpret_fields_with_similar_names() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage {
              string_not hello;
              string goodbye_not;
          }
        """.trimIndent()
      )
      .build()

    // Neither expected field is present as a whole word: "string_not hello" has the wrong type
    // token, and "string goodbye_not" has the wrong name.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(
            ExpectedType("struct", "HelloMessage")
              .addExpectedField("string", "hello")
              .addExpectedField("string", "goodbye")
          )
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_unopened_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage
        """.trimIndent()
      )
      .build()

    // The declaration has no opening brace, so a type must be followed by a body before it counts
    // as present.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_unclosed_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage {
        """.trimIndent()
      )
      .build()

    // The opening brace is never closed, so the type's body has no end and the expectation fails.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }

  @Test
  fun asserts_on_unclosed_nested_type() {
    val response = CodeGeneratorResponse.newBuilder()
    response.addFileBuilder()
      .setName("hello")
      .setContent(
        """
          struct HelloMessage {
              struct HelloMessage2 {
          }
        """.trimIndent()
      )
      .build()

    // The single closing brace only closes the inner HelloMessage2, which leaves the outer
    // HelloMessage unclosed, so it must not be treated as complete.
    val assertions = SdkGeneratorTestAssertions()
      .addExpectedFile(
        ExpectedFile("hello")
          .addExpectedType(ExpectedType("struct", "HelloMessage"))
      )
    assertThrows<AssertionError> { assertions.verify(response.build()) }
  }
}
