// Stand-in for the host's recording configuration (the host can't be had): what the profiling agent
// records (method call recording type, inline async types, exceptional/split/complexity methods,
// script probes, probe sessions, session attributes, triggers, package filters), plus the compile
// step of its method scripts with the JDK's javax.tools compiler.
package com.zendeno.settings;

import com.ejt.codeeditor.compiler.ScriptCompileMode;
import com.zendeno.config.filters.FilterEntry;
import com.zendeno.config.methods.ComplexityMethod;
import com.zendeno.config.methods.ExceptionalMethod;
import com.zendeno.config.methods.MethodProbe;
import com.zendeno.config.methods.MethodProbeList;
import com.zendeno.config.methods.SplitMethod;
import com.zendeno.config.scriptprobes.ScriptProbe;
import com.zendeno.config.scriptprobes.ScriptProbeMethod;
import com.zendeno.core.config.session.ExceptionalTimeType;
import com.zendeno.core.settings.recording.AsyncType;
import com.zendeno.core.settings.recording.RecordingType;
import com.zendeno.core.triggers.TriggerAction;
import com.zendeno.core.triggers.TriggerDefinition;
import com.zendeno.core.triggers.actions.StartProbeRecordingTriggerAction;
import com.zendeno.core.triggers.actions.StartRecordingTriggerAction;
import com.zendeno.core.triggers.types.MethodInvocationTrigger;
import com.zendeno.settings.probe.ProbeSession;
import com.zendeno.settings.triggers.rules.MethodRule;
import com.zendeno.settings.triggers.specs.KindMatcher;
import com.zendeno.settings.triggers.specs.LabelMatcher;
import org.jdom2.Attribute;
import org.jdom2.Element;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class ProbeConfig {
    /** An on/off flag with a list. */
    public static class Toggle<T> {
        private boolean enabled;
        private List<T> items = new ArrayList<>();

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }
    }

    public static class ExceptionalMethodSettings {
        private final List<ExceptionalMethod> methods = new ArrayList<>();

        public List<ExceptionalMethod> getMethods() { return methods; }
    }

    public static class ScriptProbeSettings extends Toggle<ScriptProbe> {
        public void setProbes(List<ScriptProbe> probes) { super.items = new ArrayList<>(probes); }
        public List<ScriptProbe> getProbes() { return super.items; }
    }

    public static class TriggerSettings {
        private final List<TriggerDefinition> triggers = new ArrayList<>();

        public List<TriggerDefinition> getTriggers() { return triggers; }
    }

    public static class FilterSettings {
        private final List<FilterEntry> filters = new ArrayList<>();

        public List<FilterEntry> getFilters() { return filters; }
    }

    /** The rules view of the method triggers: per trigger its method, what its start actions record, and its actions. */
    public class TriggerRules {
        public List<Object> getRules() {
            List<Object> rules = new ArrayList<>();
            for (TriggerDefinition trigger : triggerSettings.getTriggers()) {
                if (!(trigger instanceof MethodInvocationTrigger)) {
                    continue;
                }
                List<Object> specs = new ArrayList<>();
                for (TriggerAction action : trigger.getActions()) {
                    if (action instanceof StartRecordingTriggerAction) {
                        specs.add(new KindMatcher(((StartRecordingTriggerAction) action).getKinds()));
                    } else if (action instanceof StartProbeRecordingTriggerAction) {
                        specs.add(new LabelMatcher(((StartProbeRecordingTriggerAction) action).getProbeName()));
                    }
                }
                rules.add(new MethodRule(((MethodInvocationTrigger) trigger).getMethod(), specs, new ArrayList<>(trigger.getActions())));
            }
            return rules;
        }
    }

    /** One compiled script: the class holding its static eval method and what it was compiled for. */
    public static final class CompiledScript {
        private final String className;
        private final Object owner;

        CompiledScript(String className, Object owner) {
            this.className = className;
            this.owner = owner;
        }

        public String getClassName() { return className; }
        /** The MethodProbe or ProbeSession.Script the script belongs to. */
        public Object getOwner() { return owner; }
    }

    private String pid;
    private RecordingType methodCallRecordingType = RecordingType.DEFAULT;
    private EnumSet<AsyncType> inlineAsyncTypes = EnumSet.noneOf(AsyncType.class);
    private final ExceptionalMethodSettings exceptionalMethodSettings = new ExceptionalMethodSettings();
    private final MethodProbeList<SplitMethod> splitMethods = new MethodProbeList<>();
    private final MethodProbeList<ComplexityMethod> complexityMethods = new MethodProbeList<>();
    private final ScriptProbeSettings scriptProbeSettings = new ScriptProbeSettings();
    private final TriggerSettings triggerSettings = new TriggerSettings();
    private final FilterSettings filterSettings = new FilterSettings();
    private final Map<String, ProbeSession> probeSessions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> sessionAttributes = new LinkedHashMap<>();
    private final List<CompiledScript> compiledScripts = new ArrayList<>();
    private File compiledDir;

    public void setPid(String pid) { this.pid = pid; }
    public String getPid() { return pid; }
    public void setMethodCallRecordingType(RecordingType type) { this.methodCallRecordingType = type; }
    public RecordingType getMethodCallRecordingType() { return methodCallRecordingType; }
    /** The recorder of a live session with this configuration (the stand-in agent connection reads its triggers). */
    public com.zendeno.core.comm.requests.Recorder createRecorder(boolean offline, boolean startup) { return new com.zendeno.core.comm.requests.Recorder(this); }
    /** What a saved snapshot takes from this configuration. */
    public ProbeConfig getSnapshotSettings() { return this; }
    public void setInlineAsyncTypes(EnumSet<AsyncType> types) { this.inlineAsyncTypes = EnumSet.copyOf(types); }
    public EnumSet<AsyncType> getInlineAsyncTypes() { return inlineAsyncTypes; }
    /** Async tracking is on when inline async types are set. */
    public boolean isInlineAsyncTracking() { return !inlineAsyncTypes.isEmpty(); }
    /** Async executions are recorded inline when tracking is on. */
    public boolean isInlineAsyncRecording() { return isInlineAsyncTracking(); }
    public ExceptionalMethodSettings getExceptionalMethodSettings() { return exceptionalMethodSettings; }
    public MethodProbeList<SplitMethod> getSplitMethods() { return splitMethods; }
    public MethodProbeList<ComplexityMethod> getComplexityMethods() { return complexityMethods; }
    public ScriptProbeSettings getScriptProbeSettings() { return scriptProbeSettings; }
    public TriggerSettings getTriggerSettings() { return triggerSettings; }
    public TriggerRules getTriggerConfig() { return new TriggerRules(); }
    public FilterSettings getFilterSettings() { return filterSettings; }
    /** The probe sessions by probe name (any case). */
    public Map<String, ProbeSession> getProbeSessions() { return probeSessions; }
    /** The session attributes set with applySession. */
    public Map<String, String> getSessionAttributes() { return sessionAttributes; }
    /** The thread state of exceptional method times (the exceptionalTimeType session setting), null when not set. */
    public ExceptionalTimeType getThreadDumps() {
        String type = sessionAttributes.get("exceptionalTimeType");
        return type == null ? null : ExceptionalTimeType.valueOf(type.toUpperCase(Locale.ROOT));
    }
    public List<CompiledScript> getCompiledScripts() { return compiledScripts; }
    /** The directory holding the compiled script classes, null before compileScripts ran. */
    public File getCompiledDir() { return compiledDir; }

    /** Takes the attributes of a <session> element. */
    public void applySession(Element session) {
        for (Attribute attribute : session.getAttributes()) {
            sessionAttributes.put(attribute.getName(), attribute.getValue());
        }
    }

    /** Adds a <session> child with the session attributes to [parent]. */
    public void writeSessions(Element parent) {
        Element session = new Element("session");
        sessionAttributes.forEach(session::setAttribute);
        parent.addContent(session);
    }

    /** Starts a new compile: forgets scripts compiled before. */
    public void initScriptCompilation() {
        compiledScripts.clear();
        compiledDir = null;
    }

    /**
     * Returns the compile of every enabled method script and probe session script into [dir]/<pid>,
     * with the server's class path plus [classPath] (jar files, directories of jars, dir/*.jar).
     * The call throws an exception with the compiler's messages when a script does not compile.
     */
    public Callable<Void> compileScripts(File dir, ScriptCompileMode mode, List<String> classPath) {
        return () -> {
            List<File> userPath = expandClassPath(classPath);
            Map<String, String> sources = new LinkedHashMap<>();
            List<CompiledScript> scripts = new ArrayList<>();
            try (URLClassLoader loader = new URLClassLoader(toUrls(userPath), ClassLoader.getPlatformClassLoader())) {
                List<MethodProbe> methods = new ArrayList<>();
                if (splitMethods.isEnabled()) methods.addAll(splitMethods.getMethods());
                if (complexityMethods.isEnabled()) methods.addAll(complexityMethods.getMethods());
                if (scriptProbeSettings.isEnabled()) {
                    for (ScriptProbe probe : scriptProbeSettings.getProbes()) methods.addAll(probe.getMethods());
                }
                for (MethodProbe method : methods) {
                    if (!method.getSettings().isEnabled()) continue;
                    List<String> types = new ArrayList<>();
                    List<String> names = new ArrayList<>(Arrays.asList("scriptContext", "clazz", "currentObject"));
                    types.add("com.zendeno.api.agent.ScriptContext");
                    types.add("java.lang.Class<?>");
                    types.add("java.lang.Object");
                    List<String> params = parameterTypes(method.getSignature(), loader);
                    for (int i = 0; i < params.size(); i++) {
                        types.add(params.get(i));
                        names.add("param" + i);
                    }
                    String className = "Script" + (scripts.size() + 1);
                    sources.put(className, source(className, method.getScriptReturnType().getName(), types, names, method.getSettings().getLabel()));
                    scripts.add(new CompiledScript(SCRIPT_PACKAGE + "." + className, method));
                }
                for (ProbeSession session : probeSessions.values()) {
                    for (Map.Entry<String, ProbeSession.ScriptList> list : session.getScriptLists().entrySet()) {
                        if (!list.getValue().isEnabled()) continue;
                        for (ProbeSession.Script script : list.getValue().getScripts()) {
                            String className = "Script" + (scripts.size() + 1);
                            sources.put(className, probeSource(className, session, list.getKey(), script.getCode(), loader));
                            scripts.add(new CompiledScript(SCRIPT_PACKAGE + "." + className, script));
                        }
                    }
                    for (Map.Entry<String, ProbeSession.Script> single : session.getScripts().entrySet()) {
                        if (!single.getValue().isEnabled()) continue;
                        String className = "Script" + (scripts.size() + 1);
                        sources.put(className, probeSource(className, session, single.getKey(), single.getValue().getCode(), loader));
                        scripts.add(new CompiledScript(SCRIPT_PACKAGE + "." + className, single.getValue()));
                    }
                }
            }
            File out = new File(dir, pid != null ? pid : "0");
            if (!sources.isEmpty()) {
                compile(sources, out, userPath);
            }
            compiledScripts.clear();
            compiledScripts.addAll(scripts);
            compiledDir = out;
            return null;
        };
    }

    private static final String SCRIPT_PACKAGE = "zendeno.scripts";

    private static String probeSource(String className, ProbeSession session, String property, String code, ClassLoader loader) {
        List<String> types = new ArrayList<>();
        for (String type : session.getSettings().parameterTypes(property)) {
            types.add(loadable(type, loader) ? type : "java.lang.Object");
        }
        List<String> names = new ArrayList<>(session.getSettings().parameterNames(property));
        types.add(0, "com.zendeno.api.agent.ScriptContext");
        names.add(0, "scriptContext");
        return source(className, session.getSettings().returnType(property).getName(), types, names, code);
    }

    private static String source(String className, String returnType, List<String> types, List<String> names, String code) {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) params.append(", ");
            params.append(types.get(i)).append(' ').append(names.get(i));
        }
        String body = code == null ? "" : code.trim();
        // An expression without a return statement is returned as it is.
        if (!body.contains("return") && !body.endsWith(";") && !body.endsWith("}")) {
            body = "return " + body + ";";
        }
        return "package " + SCRIPT_PACKAGE + ";\n"
                + "public final class " + className + " {\n"
                + "    public static " + returnType + " eval(" + params + ") throws Throwable {\n"
                + body + "\n"
                + "    }\n"
                + "}\n";
    }

    /** The Java types of a JVM descriptor's parameters; classes not on the compile class path become Object. */
    private static List<String> parameterTypes(String signature, ClassLoader loader) {
        List<String> types = new ArrayList<>();
        if (signature == null) return types;
        int i = signature.indexOf('(') + 1;
        int end = signature.indexOf(')');
        while (i > 0 && i < end) {
            int dims = 0;
            while (signature.charAt(i) == '[') { dims++; i++; }
            String type;
            char c = signature.charAt(i);
            if (c == 'L') {
                int semi = signature.indexOf(';', i);
                type = signature.substring(i + 1, semi).replace('/', '.');
                i = semi + 1;
                if (!loadable(type, loader)) type = "java.lang.Object";
                else type = type.replace('$', '.');
            } else {
                type = com.zendeno.api.platform.util.SignatureParser.primitive(c);
                i++;
            }
            types.add(type + "[]".repeat(dims));
        }
        return types;
    }

    private static boolean loadable(String className, ClassLoader loader) {
        try {
            Class.forName(className, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static List<File> expandClassPath(List<String> classPath) {
        List<File> files = new ArrayList<>();
        for (String entry : classPath) {
            File file = new File(entry);
            if (file.getName().contains("*")) {
                File[] jars = file.getAbsoluteFile().getParentFile().listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
                if (jars != null) files.addAll(Arrays.asList(jars));
            } else if (file.isDirectory()) {
                files.add(file);
                File[] jars = file.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
                if (jars != null) files.addAll(Arrays.asList(jars));
            } else {
                files.add(file);
            }
        }
        return files;
    }

    private static URL[] toUrls(List<File> files) throws IOException {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = files.get(i).toURI().toURL();
        return urls;
    }

    private static void compile(Map<String, String> sources, File out, List<File> userPath) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("no Java compiler available in this runtime");
        }
        out.mkdirs();
        List<JavaFileObject> units = new ArrayList<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            units.add(new SimpleJavaFileObject(URI.create("string:///" + SCRIPT_PACKAGE.replace('.', '/') + "/" + source.getKey() + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source.getValue();
                }
            });
        }
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path", ""));
        for (File file : userPath) classPath.append(File.pathSeparator).append(file.getAbsolutePath());
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            List<String> options = Arrays.asList("-d", out.getAbsolutePath(), "-classpath", classPath.toString(), "-proc:none", "-nowarn");
            boolean ok = compiler.getTask(null, files, diagnostics, options, null, units).call();
            if (!ok) {
                StringBuilder message = new StringBuilder();
                diagnostics.getDiagnostics().forEach(d -> {
                    if (d.getKind() == javax.tools.Diagnostic.Kind.ERROR) {
                        if (message.length() > 0) message.append('\n');
                        message.append("line ").append(d.getLineNumber() - 3).append(": ").append(d.getMessage(null));
                    }
                });
                throw new Exception(message.toString());
            }
        }
    }
}
