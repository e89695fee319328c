/*
 * Starts three MCP servers and checks the heap datasets and builtins against counts taken directly
 * from the dump. The servers load the workload heap dump, the workload JFR recording, and a .jps
 * that bundles the same dump with a heap mark and JavaScript origins. load() reads the dump with
 * the NetBeans heap library to collect the Integer ids, the number of Integers valued 0 to 9, and
 * the number of Strings equal to "duplicated value". The ids must exist before jpsJson() is built,
 * because they form the heap mark. Most tests chain queries, feeding an id or set from one result
 * into builtins such as retained, sizes or pathToRoot. error() requires the ERROR prefix on
 * queries that must fail.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.netbeans.lib.profiler.heap.HeapFactory
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance
import tools.jackson.databind.JsonNode

/**
 * The heap datasets and builtins on the heap dump of Workload.java (heap.*, retained, sizes,
 * incoming, outgoing, pathToRoot, preview, referrers/references by class and field, inspections
 * and heap scripts), JFR object counts, the generation split of a .jps with a heap mark, the
 * JavaScript origins of a .jps and the heap script API resource.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HeapDatasetsTest {
    /**
     * Server on the plain heap dump, which has no heap mark.
     */
    private lateinit var hprof: McpServerProcess
    private lateinit var jfr: McpServerProcess
    private lateinit var jps: McpServerProcess

    /** HPROF ids of the java.lang.Integer objects: the heap mark of the .jps (the objects before the mark). */
    private val integerIds = ArrayList<Long>()
    /**
     * Integers valued 0 to 9, expected to equal the rows of the from 0 to 9 range filter.
     */
    private var smallIntegers = 0
    /**
     * Strings whose 16-element value array spells duplicated value.
     */
    private var duplicatedStrings = 0

    @BeforeAll
    fun load() {
        val heap = HeapFactory.createHeap(Fixtures.workloadHprof)
        for (instance in heap.getJavaClassByName("java.lang.Integer").instances) {
            integerIds += instance.instanceId
            // The field value comes back as an object; toString then toInt gives the int.
            if (instance.getValueOfField("value").toString().toInt() in 0..9) smallIntegers++
        }
        duplicatedStrings = heap.getJavaClassByName("java.lang.String").instances.count { s ->
            val value = s.getValueOfField("value") as PrimitiveArrayInstance
            // Treats the value array as one byte per char, as compact Latin-1 strings store it;
            // the length check rejects other lengths before any text is built.
            value.length == 16 && value.values.map { it.toString().toByte().toInt().toChar() }.joinToString("") == "duplicated value"
        }
        hprof = start(Fixtures.workloadHprof.path)
        jfr = start(Fixtures.workloadJfr.path)
        // The .jps carries the same dump, so the heap mark's Integer ids refer to objects in it.
        jps = start(Fixtures.jps("heap-mark-origins", jpsJson(), heapDump = Fixtures.workloadHprof).path)
    }

    private fun start(file: String) = McpServerProcess().apply {
        initialize()
        callToolJson("load_snapshot", mapOf("filePath" to file))
        assertEquals("data_ready", awaitReady()["status"].asString())
    }

    /** A heap mark taken when only the Integers existed, and two recorded JavaScript splits of three origins. */
    private fun jpsJson() = """{"heapMark": {"markedObjectIds": $integerIds},
        "recordingType": "instrumentation",
        "callTree": [{"threadId": 1, "name": "main", "group": "main", "virtual": false, "nodes": [
          {"method": "com.example.Shop.service()V", "time": 6000, "count": 3, "max": 3000, "children": [
            {"method": "js:loadCart", "time": 5000, "count": 2, "max": 3000},
            {"method": "js:checkout", "time": 1000, "count": 1, "max": 1000}]}]}],
        "origins": [
          {"splitId": "loadCart", "event": "click #cart", "stack": ["fetchCart (cart.js:10)", "onClick (app.js:3)"]},
          {"splitId": "checkout", "event": "submit", "stack": ["postOrder (order.js:5)"]},
          {"splitId": "unused", "stack": ["idle (x.js:1)"]}]}"""

    @AfterAll
    fun stop() {
        // Closes each server that was started and skips any that load() never reached.
        listOf(if (::hprof.isInitialized) hprof else null, if (::jfr.isInitialized) jfr else null,
            if (::jps.isInitialized) jps else null).forEach { it?.close() }
    }

    private fun McpServerProcess.result(dataset: String, expression: String = ".", args: Map<String, Any?> = emptyMap()): JsonNode =
        query(dataset, expression, args)["result"]

    /**
     * valueStream iterates the elements of an array node.
     */
    private fun JsonNode.strings(): List<String> = valueStream().map { it.asString() }.toList()
    private fun JsonNode.longs(): List<Long> = valueStream().map { it.asLong() }.toList()

    /** The error text of a query that must fail. */
    private fun McpServerProcess.error(dataset: String, expression: String = ".", args: Map<String, Any?> = emptyMap()): String =
        callTool("query", mapOf("dataset" to dataset, "expression" to expression, "args" to args)).also {
            // Fails the test when the query did not return an error.
            assertTrue(it.startsWith("ERROR: "), it)
        }

    /**
     * Selects the HashMap nodes whose key is a String matching key0 to key9, reached through
     * filterPath key; the tests expect ten.
     */
    private val keyNodes = mapOf(
        "class" to "java.util.HashMap\$Node", "filterPath" to "key",
        "filterScript" to "heapObject.getStringValue() != null && heapObject.getStringValue().matches(\"key[0-9]\")",
    )

    @Test
    fun `heap classes show the kept classes with counts and sizes, a package filter its statistics`() {
        val classes = hprof.result("heap.classes", ".classes").associateBy { it["name"].asString() }
        // Requires at least 1000 byte[] objects, averaging at least 100 bytes each.
        assertTrue(classes.getValue("byte[]")["count"].asLong() >= 1000, classes["byte[]"].toString())
        assertTrue(classes.getValue("byte[]")["shallowSize"].asLong() >= 1000 * 100)
        val filtered = hprof.result("heap.classes", args = mapOf("packageFilter" to "java.util.HashMap"))
        val rows = filtered["classes"]
        assertTrue(rows.all { it["name"].asString().startsWith("java.util.HashMap") }, rows.toString())
        assertTrue(rows.first { it["name"].asString() == "java.util.HashMap\$Node" }["count"].asLong() >= 10)
        // classesWithInstances counts classes, objectCount their instances
        assertEquals(rows.size().toLong(), filtered["filterStats"]["classesWithInstances"].asLong(), filtered.toString())
        assertEquals(rows.sumOf { it["count"].asLong() }, filtered["filterStats"]["objectCount"].asLong())
    }

    /** Workload.KEPT_ARRAYS among the top 10 biggest objects (its row) and its retained() breakdown. */
    private fun keptList(): Pair<JsonNode, JsonNode> {
        // The [0:1] slice keeps only the first row, so only the single biggest object is checked.
        for (row in hprof.result("heap.biggestObjects", ".biggestObjects[0:1]")) {
            if (row["class"].asString() != "java.util.ArrayList") continue
            val retained = hprof.result("heap.biggestObjects", "retained(${row["id"]})")
            val arrays = retained["classes"].firstOrNull { it["name"].asString() == "byte[]" }?.get("count")?.asLong()
            // The kept list is recognized by retaining exactly 1000 byte[].
            if (arrays == 1000L) return row to retained
        }
        // Reached when the top row is not an ArrayList retaining 1000 arrays.
        error("the kept list is not the biggest object")
    }

    @Test
    fun `biggest objects rank the kept list by retained size and retained() breaks it down into a set`() {
        val sizes = hprof.result("heap.biggestObjects", "[.biggestObjects[].retainedSize]").longs()
        // The rows already have to be in descending retained size.
        assertEquals(sizes.sortedDescending(), sizes)
        val (list, retained) = keptList()
        assertTrue(list["retainedSize"].asLong() > 1000 * 1000, list.toString())
        // The row's retainedSize and retained()'s total measure the same object, so they must
        // agree.
        assertEquals(list["retainedSize"].asLong(), retained["retainedStats"]["totalSizeBytes"].asLong())
        // retained() returns a set id that heap.sizes accepts.
        val setSizes = hprof.result("heap.sizes", args = mapOf("set" to retained["set"].asLong()))
        assertEquals(retained["retainedStats"]["objectCount"].asLong(), setSizes["count"].asLong())
        assertEquals(list["retainedSize"].asLong(), setSizes["retainedBytes"].asLong())
        // only biggest object ids have a retained breakdown
        val instance = hprof.result("heap.instances", ".instances[0].id", mapOf("class" to "java.lang.Integer", "limit" to 1))
        // retained() accepts only ids of biggest-object rows, so an ordinary Integer id is
        // refused.
        assertTrue(hprof.error("heap.classes", "retained($instance)").contains("no biggest object ID"))
    }

    @Test
    fun `instances filter by class, by a field value, by a range and by a filter script`() {
        // The value is passed as a string and compared with the int field.
        val seven = hprof.result("heap.instances", args = mapOf("class" to "java.lang.Integer", "field" to "value", "op" to "equals", "value" to "7"))
        assertTrue(seven["instances"].size() >= 1)
        // An Integer's preview shows its one field.
        seven["instances"].forEach { assertEquals("value=7", hprof.result("heap.classes", "preview(${it["id"]}).preview").asString()) }
        val range = hprof.result("heap.instances", args = mapOf("class" to "java.lang.Integer", "field" to "value", "from" to 0, "to" to 9))
        assertEquals(smallIntegers, range["instances"].size())
        // ignoreCase lets MAIN match the thread named main.
        val main = hprof.result("heap.instances", ".instances", mapOf("class" to "java.lang.Thread", "field" to "name", "op" to "equals", "value" to "MAIN", "ignoreCase" to true))
        assertEquals(1, main.size(), main.toString())
        val script = hprof.result("heap.instances", args = mapOf("class" to "java.lang.String", "filterScript" to "\"duplicated value\".equals(heapObject.getStringValue())"))
        assertEquals(duplicatedStrings, script["instances"].size())
        assertTrue(duplicatedStrings >= 2)
        // A String instance is named by its quoted text.
        assertTrue(script["instances"].all { it["name"].asString() == "\"duplicated value\"" })
        assertEquals(10, hprof.result("heap.instances", ".instances", keyNodes).size())
        // without class the last class is used and named
        assertEquals("java.util.HashMap\$Node", hprof.result("heap.instances", ".class", mapOf("limit" to 1)).asString())
        // startsWith is a string operator, and key is an object reference field, so the filter is
        // refused.
        assertTrue(hprof.error("heap.instances", args = mapOf("class" to "java.util.HashMap\$Node", "field" to "key", "op" to "startsWith", "value" to "key"))
            .contains("object field, only null, nonNull apply"))
        // filterPath has to end at an object for the script to run on it.
        assertTrue(hprof.error("heap.instances", args = mapOf("class" to "java.lang.Integer", "filterPath" to "value", "filterScript" to "true"))
            .contains("ends in a primitive field"))
        assertTrue(hprof.error("heap.instances", args = mapOf("class" to "no.Such")).contains("no class named 'no.Such'"))
    }

    @Test
    fun `sizes of a class, of a set and of selected ids agree`() {
        val nodes = hprof.result("heap.instances", args = keyNodes)
        val ofSet = hprof.result("heap.sizes", args = mapOf("set" to nodes["set"].asLong()))
        val ofClass = hprof.result("heap.sizes", args = keyNodes)
        // sizes() over the explicit id list must equal both the set result and the class-filter
        // result.
        val ofIds = hprof.result("heap.classes", "sizes(${nodes["instances"].values().map { it["id"].asLong() }})")
        assertEquals(10, ofSet["count"].asInt(), ofSet.toString())
        assertEquals(ofSet, ofClass)
        assertEquals(ofSet, ofIds)
        // The three sizes must be ordered shallow, then retained, then deep.
        assertTrue(ofSet["shallowBytes"].asLong() <= ofSet["retainedBytes"].asLong() && ofSet["retainedBytes"].asLong() <= ofSet["deepBytes"].asLong())
        // a script narrows a set further
        val one = hprof.result("heap.sizes", args = mapOf("set" to nodes["set"].asLong(), "filterScript" to "heapObject.getString(\"key\").equals(\"key1\")"))
        // Only key1 passes, so the set of ten narrows to one.
        assertEquals(1, one["count"].asInt())
        // A set already fixes the objects, so class is refused alongside it.
        assertTrue(hprof.error("heap.sizes", args = mapOf("set" to nodes["set"].asLong(), "class" to "java.lang.String")).contains("cannot be combined with 'set'"))
    }

    @Test
    fun `references of a map node, filtered and grouped by class and field, and its path to the Workload class`() {
        // Adding a pair to the map replaces the filterScript entry and keeps class and filterPath.
        val key3 = keyNodes + ("filterScript" to "\"key3\".equals(heapObject.getStringValue())")
        val id = hprof.result("heap.instances", ".instances[0].id", key3).asLong()
        val outgoing = hprof.result("heap.classes", "outgoing($id).references")
        assertEquals(setOf("field key of java.util.HashMap\$Node", "field value of java.util.HashMap\$Node"),
            outgoing.values().map { it["via"].asString() }.toSet(), outgoing.toString())
        // The quoted text after the semicolon narrows the references to the key field, leaving
        // only its String.
        val key = hprof.result("heap.classes", "outgoing($id; \"field key \").references")
        assertEquals(listOf("\"key3\""), key.values().map { it["name"].asString() })
        val referrer = hprof.result("heap.classes", "incoming($id; \"java.util.HashMap\$Node[]\")")
        // The node is held by an element of the map's table array.
        assertEquals("array_elements", referrer["referrers"][0]["type"].asString(), referrer.toString())
        assertTrue(hprof.result("heap.classes", "preview($id).preview").asString().contains("key=java.lang.String \"key3\""))

        val path = hprof.result("heap.classes", "pathToRoot($id)")
        // Takes the first step of each path and looks for the one that starts at the Workload
        // class.
        val root = path["paths"].values().map { it["path"][0] }.firstOrNull { it["name"].asString() == "class Workload" }
        assertNotNull(root, path.toString())
        assertEquals("static field KEPT_MAP of Workload", root!!["via"].asString())
        assertTrue(path["dominators"].size() > 0)

        val set = hprof.result("heap.instances", ".set", keyNodes).asLong()
        val byField = hprof.result("heap.classes", "referencesByField($set)").associateBy { it["field"].asString() }
        assertEquals(10, byField.getValue("field key of java.util.HashMap\$Node")["references"].asInt(), byField.toString())
        // Each of the ten nodes has one key reference, so references and sources both count 10.
        assertEquals(10, byField.getValue("field key of java.util.HashMap\$Node")["sources"].asInt())
        assertTrue(hprof.result("heap.classes", "referencesByClass($set)").any { it["class"].asString() == "java.lang.String" })
        // The nodes are referenced only from the table array or from another node's next field.
        assertTrue(hprof.result("heap.classes", "referrersByField($set)").all { it["field"].asString().startsWith("array element of") || it["field"].asString().startsWith("field next of") })
        // referrers counts the queried objects referenced (the 1000 arrays), instances the referring objects (one Object[])
        val listSet = keptList().second["set"].asLong()
        val byClass = hprof.result("heap.classes", "referrersByClass($listSet)").associateBy { it["class"].asString() }
        assertEquals(1000, byClass.getValue("java.lang.Object[]")["referrers"].asInt(), byClass.toString())
        assertEquals(1, byClass.getValue("java.lang.Object[]")["instances"].asInt())
        assertTrue(hprof.result("heap.classes", "referrersByClass(\"java.lang.Integer\")").any { it["class"].asString() == "java.util.HashMap\$Node" })
        // pathToRoot takes an object id, so a set id is refused.
        assertTrue(hprof.error("heap.classes", "pathToRoot($set)").contains("not a set value"))
        assertTrue(hprof.error("heap.classes", "preview(987654321)").contains("did not find id 987654321"))
    }

    @Test
    fun `inspections are listed and each one runs, duplicate strings and thread locals find the kept objects`() {
        val ids = hprof.result("heap.inspections", "[.inspections[].id]").strings()
        // Expects 17 inspections; the loop skips custom_grouping because it needs a groupScript.
        assertEquals(17, ids.size, ids.toString())
        for (inspection in ids - "custom_grouping") {
            val result = hprof.result("heap.inspectionResult", args = mapOf("inspection" to inspection))
            // Each inspection either finds groups or explains the empty result in message.
            assertTrue(result["groups"].size() > 0 || result.has("message"), "$inspection: $result")
        }
        val strings = hprof.result("heap.instances", ".set", mapOf("class" to "java.lang.String", "filterScript" to "heapObject.getStringValue().startsWith(\"duplicated\")"))
        // Restricting duplicate_strings to the set of strings starting with duplicated makes
        // duplicated value the first group.
        val duplicates = hprof.result("heap.inspectionResult", ".groups", mapOf("inspection" to "duplicate_strings", "set" to strings.asLong()))
        assertEquals("\"duplicated value\"", duplicates[0]["identifier"].asString(), duplicates.toString())
        assertEquals(duplicatedStrings, duplicates[0]["count"].asInt())
        val threadLocals = hprof.result("heap.inspectionResult", "[.groups[].identifier]", mapOf("inspection" to "thread_local"))
        assertTrue(threadLocals.any { it.asString() == "static field KEPT_THREAD_LOCAL of Workload" }, threadLocals.toString())
        // The error lists the valid values, starting with self_referencing_objects.
        assertTrue(hprof.error("heap.inspectionResult", args = mapOf("inspection" to "nope")).contains("unknown inspection 'nope', values: self_referencing_objects"))
        assertTrue(hprof.error("heap.inspectionResult", args = mapOf("inspection" to "duplicate_strings", "set" to strings.asLong(), "class" to "java.lang.String"))
            .contains("'set' cannot be combined"))
    }

    @Test
    fun `custom grouping groups by the script key, script faults come back with the compiler's or the script's message`() {
        val byKey = mapOf("inspection" to "custom_grouping", "class" to "java.lang.String",
            "groupScript" to "String s = heapObject.getStringValue();\nreturn s.matches(\"key[0-9]\") ? \"map key\" : null;")
        val groups = hprof.result("heap.inspectionResult", ".groups", byKey)
        assertEquals(1, groups.size(), groups.toString())
        assertEquals("map key", groups[0]["identifier"].asString())
        assertTrue(groups[0]["count"].asInt() >= 10)
        // Each group carries a set whose sizes count equals the group's count.
        assertEquals(groups[0]["count"].asInt(), hprof.result("heap.sizes", args = mapOf("set" to groups[0]["set"].asLong()))["count"].asInt())

        val noMatch = hprof.result("heap.inspectionResult", args = byKey + ("groupScript" to "null"))
        assertEquals("the groupScript returned null for every object", noMatch["message"].asString())
        val typo = hprof.error("heap.inspectionResult", args = byKey + ("groupScript" to "String s = heapObject.getStringValue();\nreturn s.lenght();"))
        assertTrue(typo.contains("the groupScript did not compile: line 2: cannot find symbol"), typo)
        val unbalanced = hprof.error("heap.instances", args = mapOf("class" to "java.lang.String", "filterScript" to "heapObject.getStringValue().equals("))
        assertTrue(unbalanced.contains("the filterScript did not compile: line 1: "), unbalanced)
        val thrown = hprof.error("heap.inspectionResult", args = byKey + ("groupScript" to "String.valueOf(1 / (heapObject.getArrayLength() + 1))"))
        // An exception thrown while grouping comes back as the exception text and the script line.
        assertTrue(thrown.contains("the groupScript threw an exception:\njava.lang.ArithmeticException: / by zero\n\tat script line 1"), thrown)
        val thrownFilter = hprof.error("heap.instances", args = mapOf("class" to "java.lang.String", "filterScript" to "heapObject.getFieldValue(\"nope\") != null"))
        assertTrue(thrownFilter.contains("the filterScript threw an exception:\njava.lang.IllegalArgumentException: no field 'nope'"), thrownFilter)
        assertTrue(hprof.error("heap.inspectionResult", args = mapOf("inspection" to "custom_grouping")).contains("'groupScript' not provided"))
        assertTrue(hprof.error("heap.instances", args = mapOf("class" to "java.lang.String", "filterPath" to "value")).contains("'filterPath' requires 'filterScript'"))
    }

    @Test
    fun `object counts of a JFR recording give one value per dump for each class`() {
        val counts = jfr.result("heap.objectCounts")
        // One entry per object-count dump; the 1-second ObjectCount period over the 3-second run
        // gives at least 2.
        val dumps = counts["dumpSecondsSinceStart"].size()
        assertTrue(dumps >= 2, counts.toString().take(300))
        val bytes = counts["classes"].first { it["name"].asString() == "byte[]" }
        // Each class has one count per dump, aligned with dumpSecondsSinceStart.
        assertEquals(dumps, bytes["count"].size())
        assertTrue(bytes["count"].last().asLong() >= 1000)
        val maps = jfr.result("heap.objectCounts", ".classes", mapOf("packageFilter" to "java.util.HashMap"))
        assertTrue(maps.size() > 0 && maps.all { it["name"].asString().startsWith("java.util.HashMap") }, maps.toString())
        // Generations need a heap mark, which JFR object counts do not have.
        assertTrue(jfr.error("heap.objectCounts", args = mapOf("generation" to "new")).contains("not available for JFR object counts"))
        assertTrue(jfr.error("heap.classes").contains("does not contain heap_dump data"))
    }

    @Test
    fun `generation splits the heap dump at the heap mark`() {
        val old = jps.result("heap.classes", ".classes", mapOf("generation" to "old"))
        // The marked ids are exactly the Integers, so the old generation holds only that class,
        // with all of its instances.
        assertEquals(listOf("java.lang.Integer"), old.values().map { it["name"].asString() })
        assertEquals(integerIds.size.toLong(), old[0]["count"].asLong())
        val new = jps.result("heap.classes", args = mapOf("generation" to "new"))
        assertTrue(new["classesTotal"].asInt() > 100, new.toString().take(300))
        // No Integer is new, since every Integer was marked.
        assertEquals(0, jps.result("heap.classes", "[.classes[] | select(.name == \"java.lang.Integer\")] | length", mapOf("generation" to "new", "packageFilter" to "java.lang.Integer")).asInt())
        assertTrue(jps.result("heap.biggestObjects", ".biggestObjects", mapOf("generation" to "old")).all { it["class"].asString() == "java.lang.Integer" })
        assertEquals(0, jps.result("heap.sizes", ".count", mapOf("class" to "java.lang.Integer", "generation" to "new")).asInt())
        assertEquals(integerIds.size, jps.result("heap.sizes", ".count", mapOf("class" to "java.lang.Integer", "generation" to "old")).asInt())
        assertTrue(jps.error("heap.classes", args = mapOf("generation" to "older")).contains("generation must be 'new' or 'old'"))
        // The plain heap dump has no heap mark, so generation is refused.
        assertTrue(hprof.error("heap.classes", args = mapOf("generation" to "new")).contains("this heap dump has no heap mark"))
    }

    @Test
    fun `javascript origins list the recorded splits with event and stack`() {
        val recorded = jps.result("javascript.origins")
        assertEquals("recorded", recorded["scope"].asString())
        // Only loadCart and checkout appear as js: nodes in the call tree, and only they are
        // listed under recorded, in origins order.
        assertEquals(listOf("loadCart", "checkout"), recorded["origins"].values().map { it["splitId"].asString() })
        val cart = recorded["origins"][0]
        assertEquals("click #cart", cart["event"].asString())
        assertEquals(listOf("fetchCart (cart.js:10)", "onClick (app.js:3)"), cart["stack"].strings())
        // limit 2 cuts the rows, while originsTotal still counts all three; the first two are the
        // recorded ones.
        val all = jps.result("javascript.origins", args = mapOf("scope" to "all", "limit" to 2))
        assertEquals(3, all["originsTotal"].asInt())
        assertTrue(all["origins"].all { it["recorded"].asBoolean() })
        val unused = jps.result("javascript.origins", ".origins[2]", mapOf("scope" to "all"))
        assertFalse(unused["recorded"].asBoolean())
        // The unused origin has no event, so the key is left out rather than set to null.
        assertFalse(unused.has("event"))
        // The heap dump session has no origins, and its error mentions the browser extension.
        assertTrue(hprof.error("javascript.origins").contains("browser extension"))
    }

    @Test
    fun `the heap script API resource is the shipped text`() {
        val text = hprof.request("resources/read", mapOf("uri" to "zendeno://api/heap-scripts"))["contents"][0]["text"].asString()
        // Reads the same resource from the test classpath to compare the full text.
        val shipped = HeapDatasetsTest::class.java.getResource("/com/zendeno/frontend/mcp/heap/heap-api.md")!!.readText()
        assertEquals(shipped, text)
    }
}
