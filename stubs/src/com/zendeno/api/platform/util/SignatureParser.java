// Stand-in for the profiler host's signature parser (the host can't be had): turns a JVM method
// descriptor such as "(JLjava/lang/String;[I)V" into the verbose argument list
// "(long, java.lang.String, int[])".
package com.zendeno.api.platform.util;

import java.util.ArrayList;
import java.util.List;

public final class SignatureParser {
    private SignatureParser() {
    }

    public static String getVerboseArguments(String signature) {
        if (signature == null || signature.isEmpty() || signature.charAt(0) != '(') {
            return "()";
        }
        List<String> args = new ArrayList<>();
        int i = 1;
        while (i < signature.length() && signature.charAt(i) != ')') {
            int dims = 0;
            while (signature.charAt(i) == '[') {
                dims++;
                i++;
            }
            String type;
            char c = signature.charAt(i);
            if (c == 'L') {
                int end = signature.indexOf(';', i);
                if (end < 0) break;
                type = signature.substring(i + 1, end).replace('/', '.');
                i = end + 1;
            } else {
                type = primitive(c);
                i++;
            }
            args.add(type + "[]".repeat(dims));
        }
        return "(" + String.join(", ", args) + ")";
    }

    /** The Java name of a primitive type descriptor character. */
    public static String primitive(char c) {
        switch (c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            default: return String.valueOf(c);
        }
    }
}
