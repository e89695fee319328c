// Stand-in for the profiler host's script compiler (the host can't be had): compiles a script text
// into a class implementing a given interface with the JDK's javax.tools compiler, in memory. The
// script text is the body of the interface's one method, whose parameters and return type are given;
// a text without ';' is an expression and becomes "return (<text>);". Compile errors come back as a
// CompileException whose message holds one "line N: message" entry per error (N in the script text).
package com.zendeno.script.compiler;

import com.ejt.codeeditor.compiler.CompileException;
import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.model.ClassDescriptor;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScriptCompiler {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final String PACKAGE = "com.zendeno.scripts.generated";

    /** Imports every heap script gets. */
    public static final List<String> HEAP_IMPORTS = Arrays.asList(
            "java.util.*", "com.zendeno.agent.scripts.HeapObject", "com.zendeno.api.agent.ScriptContext");

    private ScriptCompiler() {
    }

    /** One parameter of the script method. */
    public static final class Parameter {
        public final String type;
        public final String name;

        public Parameter(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /** A compiled script: the instance of the generated class and what it was compiled for. */
    public static final class CompiledScript<T> {
        private final T instance;
        private final Object descriptor;

        public CompiledScript(T instance, Object descriptor) {
            this.instance = instance;
            this.descriptor = descriptor;
        }

        public T getInstance() { return instance; }
        public T script() { return instance; }
        /** The class descriptor the script was compiled for (may be null). */
        public Object getDescriptor() { return descriptor; }
        public Object payload() { return descriptor; }
    }

    /** A filter script: (ScriptContext scriptContext, HeapObject heapObject) returning boolean. */
    public static CompiledScript<HeapObjectFilterScript> compileFilter(String text, ClassDescriptor classDescriptor,
                                                                       ScriptEnvironment environment)
            throws CompileException, IOException {
        HeapObjectFilterScript script = compile(HeapObjectFilterScript.class, "accept", "boolean", heapParameters(),
                HEAP_IMPORTS, text, environment);
        return new CompiledScript<>(script, classDescriptor);
    }

    /** A group script: (ScriptContext scriptContext, HeapObject heapObject) returning the key String or null. */
    public static CompiledScript<HeapObjectGroupScript> compileGrouping(String text, ClassDescriptor classDescriptor,
                                                                        ScriptEnvironment environment)
            throws CompileException, IOException {
        HeapObjectGroupScript script = compile(HeapObjectGroupScript.class, "group", "String", heapParameters(),
                HEAP_IMPORTS, text, environment);
        return new CompiledScript<>(script, classDescriptor);
    }

    private static List<Parameter> heapParameters() {
        return Arrays.asList(new Parameter("ScriptContext", "scriptContext"), new Parameter("HeapObject", "heapObject"));
    }

    /**
     * Compiles [text] as the body of method [methodName] (with [parameters], returning [returnType],
     * declared to throw Exception) of a new class implementing [type] and returns an instance.
     */
    public static <T> T compile(Class<T> type, String methodName, String returnType, List<Parameter> parameters,
                                List<String> imports, String text, ScriptEnvironment environment)
            throws CompileException, IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IOException("no Java compiler available - the server must run on a JDK, not a JRE");
        }
        String simpleName = "Script" + COUNTER.incrementAndGet();
        StringBuilder source = new StringBuilder();
        source.append("package ").append(PACKAGE).append(";");
        for (String imp : imports) {
            source.append(" import ").append(imp).append(";");
        }
        source.append(" public final class ").append(simpleName).append(" implements ")
                .append(type.getCanonicalName()).append(" {");
        source.append(" @Override public ").append(returnType).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) source.append(", ");
            source.append(parameters.get(i).type).append(' ').append(parameters.get(i).name);
        }
        // The header is one line, so line N of the script is line N + 1 of the source.
        source.append(") throws Exception {\n");
        String body = text == null ? "" : text;
        if (body.indexOf(';') < 0 && !"void".equals(returnType)) {
            source.append("return (").append(body).append("\n);");
        } else {
            source.append(body);
        }
        source.append("\n}}\n");

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, Locale.ROOT, null);
        MemoryFileManager fileManager = new MemoryFileManager(standard);
        List<String> options = new ArrayList<>();
        options.add("-classpath");
        options.add(classPath(type, environment));
        options.add("-proc:none");
        options.add("-nowarn");
        JavaFileObject unit = new SourceFile(PACKAGE.replace('.', '/') + "/" + simpleName + ".java", source.toString());
        Boolean ok = compiler.getTask(null, fileManager, diagnostics, options, null, List.of(unit)).call();
        if (!Boolean.TRUE.equals(ok)) {
            StringBuilder message = new StringBuilder();
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                if (d.getKind() != Diagnostic.Kind.ERROR) continue;
                if (message.length() > 0) message.append('\n');
                long line = Math.min(Math.max(1, d.getLineNumber() - 1), body.split("\n", -1).length);
                message.append("line ").append(line).append(": ").append(d.getMessage(Locale.ROOT));
            }
            throw new CompileException(message.length() == 0 ? "compilation failed" : message.toString());
        }
        ClassLoader loader = new MemoryClassLoader(fileManager.classes, type.getClassLoader());
        try {
            Class<?> cls = loader.loadClass(PACKAGE + "." + simpleName);
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IOException("the compiled script could not be loaded: " + e, e);
        }
    }

    private static String classPath(Class<?> type, ScriptEnvironment environment) {
        List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        try {
            // the location of the script interfaces, when they were loaded from elsewhere
            URI location = type.getProtectionDomain().getCodeSource().getLocation().toURI();
            entries.add(0, new File(location).getPath());
        } catch (Exception ignored) {
            // no code source: the class path alone has to do
        }
        if (environment != null) entries.addAll(environment.getClassPath());
        return String.join(File.pathSeparator, entries);
    }

    private static final class SourceFile extends SimpleJavaFileObject {
        private final String code;

        SourceFile(String path, String code) {
            super(URI.create("string:///" + path), Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return code;
        }
    }

    private static final class ClassFile extends SimpleJavaFileObject {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ClassFile(String name) {
            super(URI.create("mem:///" + name.replace('.', '/') + ".class"), Kind.CLASS);
        }

        @Override
        public OutputStream openOutputStream() {
            return bytes;
        }
    }

    private static final class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {
        final Map<String, ClassFile> classes = new HashMap<>();

        MemoryFileManager(JavaFileManager delegate) {
            super(delegate);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
            ClassFile file = new ClassFile(className);
            classes.put(className, file);
            return file;
        }
    }

    private static final class MemoryClassLoader extends ClassLoader {
        private final Map<String, ClassFile> classes;

        MemoryClassLoader(Map<String, ClassFile> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            ClassFile file = classes.get(name);
            if (file == null) throw new ClassNotFoundException(name);
            byte[] b = file.bytes.toByteArray();
            return defineClass(name, b, 0, b.length);
        }
    }
}
