/*
 * Converts between readable method specifications and MethodReference values whose signature is a
 * JVM descriptor. parseMethodSpec splits the spec at the first '(' and at the last dot before it,
 * rejects constructors and class initializers, and passes each comma-separated parameter to
 * toDescriptor. toDescriptor turns a parameter into a descriptor using primitiveDescriptors.
 * describeFrame and formatMethod go the other way, appending SignatureParser's verbose arguments
 * to the class and method name. Each parse error is a ToolException that starts with the caller's
 * context string.
 */
package com.zendeno.frontend.mcp.support

import com.zendeno.api.platform.util.SignatureParser
import com.zendeno.core.model.ClassInfo
import com.zendeno.shared.model.MethodReference

/**
 * Method-specification parsing and formatting. Verbose specifications such as
 * "com.foo.Bar.baz(long, java.lang.String)" are turned into a [MethodReference] whose
 * signature is a JVM descriptor ("(JLjava/lang/String;)").
 */
object MethodSpecs {
    /** Class name, method name and verbose arguments of a frame ("com.foo.Bar.baz(java.io.Reader, Type)"). */
    fun describeFrame(frame: ClassInfo): String {
        val className = frame.declaringClass()?.qualifiedName()
        return className + "." + frame.methodName + SignatureParser.getVerboseArguments(frame.methodSignature)
    }

    fun formatMethod(
        className: String,
        methodName: String,
        signature: String,
    ): String = className + "." + methodName + SignatureParser.getVerboseArguments(signature)

    /**
     * Parses "com.foo.Bar.baz(long, java.util.List[])" into a [MethodReference]. Throws [ToolException]
     * with actionable guidance when the spec cannot be made into a usable method reference.
     */
    fun parseMethodSpec(
        spec: String,
        context: String,
    ): MethodReference {
        val trimmed = spec.trim()
        val paramsStart = trimmed.indexOf('(')
        if (paramsStart < 0 || !trimmed.endsWith(")")) {
            throw ToolException(
                context + ": '" + trimmed + "' is not a method specification - use the format " +
                    "com.foo.Bar.method(long, java.lang.String) as printed by the " +
                    "performance.outliers dataset, with () for no parameters",
            )
        }
        val className: String
        val methodName: String
        val fullName = trimmed.substring(0, paramsStart).trimEnd()
        val lastDot = fullName.lastIndexOf('.')
        // A dot at index 0, no dot, or a trailing dot all fail here, so "baz", ".baz" and "Bar."
        // are rejected.
        if (lastDot > 0 && lastDot != fullName.length - 1) {
            className = fullName.substring(0, lastDot)
            methodName = fullName.substring(lastDot + 1)
        } else {
            throw ToolException(context + ": '" + trimmed + "' does not contain a fully qualified class and method name")
        }
        if (methodName == "<init>" || methodName == "<clinit>") {
            throw ToolException(context + ": constructors and class initializers are not supported")
        }

        // Takes the text between the first '(' and the final ')', so "baz()" gives an empty string
        // and the signature "()".
        val params = trimmed.substring(paramsStart + 1, trimmed.length - 1)
        val signature = StringBuilder("(")
        if (params.isNotBlank()) {
            // For "long, java.lang.String" this appends "J" and then "Ljava/lang/String;", giving
            // "(JLjava/lang/String;)". An empty entry, as in "a,,b", reaches toDescriptor as ""
            // and fails its pattern check.
            for (param in params.split(',')) {
                signature.append(toDescriptor(param.trim(), trimmed, context))
            }
        }
        signature.append(')')
        return MethodReference(className, methodName, signature.toString())
    }

    private fun toDescriptor(
        paramType: String,
        spec: String,
        context: String,
    ): String {
        // count and strip array dimensions ("int[][]" -> 2 over "int")
        var base = paramType
        var dims = 0
        // Removes one trailing "[]" per pass, so "int[][]" leaves base "int" with dims 2 and
        // becomes "[[I".
        while (base.length >= 2 && base[base.length - 2] == '[' && base[base.length - 1] == ']') {
            base = base.substring(0, base.length - 2)
            dims++
        }
        // The pattern allows only word characters, dots and '$', so generics such as
        // "List<String>" and inner spaces are rejected.
        if (base == "void" || !base.matches(Regex("[\\w.$]+"))) {
            throw ToolException(context + ": invalid parameter type '" + paramType + "' in '" + spec + "'")
        }

        // Any name that is not a primitive becomes an object descriptor with dots turned into
        // slashes, so "a.B$C" gives "La/B$C;".
        val element = primitiveDescriptors[base] ?: ("L" + base.replace('.', '/') + ";")
        return "[".repeat(dims) + element
    }

    private val primitiveDescriptors =
        mapOf(
            "boolean" to "Z",
            "byte" to "B",
            "char" to "C",
            "short" to "S",
            "int" to "I",
            "long" to "J",
            "float" to "F",
            "double" to "D",
        )
}
