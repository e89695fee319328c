// Stand-in for the profiler host's MBean snapshot (the host can't be had): the MBeans of one moment
// with their info and attribute values. Read from a .jps ("mbeanSnapshots") or taken from an MBean
// server connection; toJson() gives the saved form:
// {label, time (epoch ms), mbeans: [{name, className, description?, attributes: [{name, type,
// readable, writable, value?}]}]}. Composite values are saved as JSON objects, tabular values and
// arrays as JSON arrays.
package com.zendeno.core.data.mbean.snapshot;

import com.zendeno.agent.mbean.CompositeValue;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

import javax.management.Descriptor;
import javax.management.ImmutableDescriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MBeanSnapshot {
    /** One MBean: its info and its attribute values in the order of the info's attributes. */
    public static final class MBeanData {
        private final MBeanInfo info;
        private final List<Object> attributeValues;

        public MBeanData(MBeanInfo info, List<Object> attributeValues) {
            this.info = info;
            this.attributeValues = attributeValues;
        }

        public MBeanInfo info() {
            return info;
        }

        public List<Object> attributeValues() {
            return attributeValues;
        }
    }

    /** The object names of a snapshot. */
    public static final class Registry {
        private final List<String> names;

        Registry(List<String> names) {
            this.names = names;
        }

        public List<String> objectNames() {
            return names;
        }
    }

    /** A node of the MBean tree: the root's children are the MBeans. */
    public static final class Node {
        private final String name;
        private final List<Node> children;

        Node(String name, List<Node> children) {
            this.name = name;
            this.children = children;
        }

        public String name() {
            return name;
        }

        public List<Node> children() {
            return children;
        }
    }

    /** The MBeans of a snapshot by object name. */
    public static final class Data {
        private static final MBeanData ABSENT = new MBeanData(
                new MBeanInfo("", "", new MBeanAttributeInfo[0], null, null, null), Collections.emptyList());
        private final Map<String, MBeanData> mbeans;

        Data(Map<String, MBeanData> mbeans) {
            this.mbeans = mbeans;
        }

        public Registry registry() {
            return new Registry(new ArrayList<>(mbeans.keySet()));
        }

        /** The MBean named [name]; an MBean with an empty class name when there is none. */
        public MBeanData mbean(String name) {
            return mbeans.getOrDefault(name, ABSENT);
        }

        public Node root() {
            List<Node> children = new ArrayList<>();
            for (String name : mbeans.keySet()) {
                children.add(new Node(name, Collections.emptyList()));
            }
            return new Node("", children);
        }
    }

    private String label;
    private final long timeMicros;
    private final Data data;

    public MBeanSnapshot(String label, long timeMicros, Map<String, MBeanData> mbeans) {
        this.label = label;
        this.timeMicros = timeMicros;
        this.data = new Data(mbeans);
    }

    public String label() {
        return label;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    /** The time of the snapshot in epoch microseconds. */
    public long time() {
        return timeMicros;
    }

    public Data data() {
        return data;
    }

    // -- taking a snapshot ----------------------------------------------------------------------

    /** The MBeans of [connection] whose object name matches one of [filters] (all when null). */
    public static Map<String, MBeanData> capture(MBeanServerConnection connection, List<Pattern> filters) throws java.io.IOException {
        Map<String, MBeanData> mbeans = new TreeMap<>();
        for (ObjectName name : connection.queryNames(null, null)) {
            String canonical = name.getCanonicalName();
            if (filters != null && filters.stream().noneMatch(p -> p.matcher(canonical).find())) {
                continue;
            }
            MBeanInfo info;
            try {
                info = connection.getMBeanInfo(name);
            } catch (Exception e) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            for (MBeanAttributeInfo attribute : info.getAttributes()) {
                Object value = null;
                if (attribute.isReadable()) {
                    try {
                        value = connection.getAttribute(name, attribute.getName());
                    } catch (Exception | LinkageError e) {
                        value = null;
                    }
                }
                values.add(value);
            }
            mbeans.put(canonical, new MBeanData(info, values));
        }
        return mbeans;
    }

    // -- the saved form -------------------------------------------------------------------------

    public static MBeanSnapshot fromJson(JsonNode json) {
        Map<String, MBeanData> mbeans = new LinkedHashMap<>();
        for (JsonNode mbean : json.path("mbeans")) {
            List<MBeanAttributeInfo> attributes = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (JsonNode a : mbean.path("attributes")) {
                Object value = fromJsonValue(a.path("value"));
                OpenType<?> openType = openTypeOf(value);
                Descriptor descriptor = openType != null ? new ImmutableDescriptor(new String[]{"openType"}, new Object[]{openType}) : null;
                attributes.add(new MBeanAttributeInfo(a.path("name").asString(""), a.path("type").asString(""), "",
                        a.path("readable").asBoolean(true), a.path("writable").asBoolean(false), false, descriptor));
                values.add(value);
            }
            MBeanInfo info = new MBeanInfo(mbean.path("className").asString(""), mbean.path("description").asString(""),
                    attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
            mbeans.put(mbean.path("name").asString(""), new MBeanData(info, values));
        }
        String label = json.hasNonNull("label") ? json.get("label").asString() : null;
        return new MBeanSnapshot(label, json.path("time").asLong() * 1000, mbeans);
    }

    private static Object fromJsonValue(JsonNode v) {
        if (v == null || v.isMissingNode() || v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        if (v.isIntegralNumber()) {
            return v.canConvertToLong() ? (Object) v.asLong() : v.bigIntegerValue();
        }
        if (v.isNumber()) {
            return v.asDouble();
        }
        if (v.isArray()) {
            Object[] items = new Object[v.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = fromJsonValue(v.get(i));
            }
            return items;
        }
        if (v.isObject()) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            v.properties().forEach(e -> sorted.put(e.getKey(), fromJsonValue(e.getValue())));
            try {
                String[] keys = sorted.keySet().toArray(new String[0]);
                OpenType<?>[] types = new OpenType<?>[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    OpenType<?> t = openTypeOf(sorted.get(keys[i]));
                    types[i] = t != null ? t : SimpleType.STRING;
                }
                CompositeType type = new CompositeType("composite", "saved composite value", keys, keys, types);
                return new CompositeValue(type, sorted.values().toArray());
            } catch (OpenDataException e) {
                return sorted.toString();
            }
        }
        return v.asString();
    }

    /** The open type of a value read from the saved form; null for arrays of mixed or unknown items. */
    private static OpenType<?> openTypeOf(Object value) {
        if (value instanceof Long) return SimpleType.LONG;
        if (value instanceof Double) return SimpleType.DOUBLE;
        if (value instanceof Boolean) return SimpleType.BOOLEAN;
        if (value instanceof String) return SimpleType.STRING;
        if (value instanceof java.math.BigInteger) return SimpleType.BIGINTEGER;
        if (value instanceof CompositeValue c) return c.compositeType();
        if (value instanceof Object[] items && items.length > 0) {
            OpenType<?> element = openTypeOf(items[0]);
            try {
                return element != null && !(element instanceof ArrayType) ? ArrayType.getArrayType(element) : null;
            } catch (OpenDataException e) {
                return null;
            }
        }
        return null;
    }

    public ObjectNode toJson() {
        JsonNodeFactory f = JsonNodeFactory.instance;
        ObjectNode json = f.objectNode();
        if (label != null) {
            json.put("label", label);
        }
        json.put("time", timeMicros / 1000);
        ArrayNode list = json.putArray("mbeans");
        data.mbeans.forEach((name, mbean) -> {
            ObjectNode m = list.addObject();
            m.put("name", name);
            m.put("className", mbean.info().getClassName());
            if (mbean.info().getDescription() != null) {
                m.put("description", mbean.info().getDescription());
            }
            ArrayNode attributes = m.putArray("attributes");
            MBeanAttributeInfo[] infos = mbean.info().getAttributes();
            for (int i = 0; i < infos.length; i++) {
                ObjectNode a = attributes.addObject();
                a.put("name", infos[i].getName());
                a.put("type", infos[i].getType());
                a.put("readable", infos[i].isReadable());
                a.put("writable", infos[i].isWritable());
                if (infos[i].isReadable()) {
                    a.set("value", toJsonValue(i < mbean.attributeValues().size() ? mbean.attributeValues().get(i) : null, 0));
                }
            }
        });
        return json;
    }

    private static JsonNode toJsonValue(Object value, int depth) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (value == null || depth > 8) return f.nullNode();
        if (value instanceof Boolean b) return f.booleanNode(b);
        if (value instanceof Double || value instanceof Float) return f.numberNode(((Number) value).doubleValue());
        if (value instanceof java.math.BigInteger b) return f.numberNode(b);
        if (value instanceof java.math.BigDecimal b) return f.numberNode(b);
        if (value instanceof Number n) return f.numberNode(n.longValue());
        if (value instanceof Date d) return f.stringNode(d.toInstant().toString());
        if (value instanceof ObjectName n) return f.stringNode(n.getCanonicalName());
        if (value instanceof CompositeData c) {
            ObjectNode o = f.objectNode();
            for (String key : c.getCompositeType().keySet()) {
                o.set(key, toJsonValue(c.get(key), depth + 1));
            }
            return o;
        }
        if (value instanceof CompositeValue c) {
            ObjectNode o = f.objectNode();
            Iterator<String> keys = c.compositeType().keySet().iterator();
            for (Object v : c.values()) {
                o.set(keys.next(), toJsonValue(v, depth + 1));
            }
            return o;
        }
        if (value instanceof TabularData t) {
            ArrayNode a = f.arrayNode();
            for (Object row : t.values()) {
                a.add(toJsonValue(row, depth + 1));
            }
            return a;
        }
        if (value.getClass().isArray()) {
            ArrayNode a = f.arrayNode();
            for (int i = 0; i < Array.getLength(value); i++) {
                a.add(toJsonValue(Array.get(value, i), depth + 1));
            }
            return a;
        }
        return f.stringNode(value.toString());
    }
}
