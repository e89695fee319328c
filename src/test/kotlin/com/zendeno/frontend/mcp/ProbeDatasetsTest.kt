/*
 * Checks the probe datasets against server processes. A server loaded with JDBC_JSON and another
 * with the workload recording are started once in load and shared by the tests. The comparison,
 * custom and script tests start their own servers inside use blocks. jdbcStatus is read right
 * after loading, so the check_status test sees the jdbc server's status. Every query names a
 * subsystem; error asserts an error answer and returns its text, and events turns each jdbc event
 * into its start second and description so lists of events compare as strings.
 */
package com.zendeno.frontend.mcp

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode

/**
 * The probe datasets: probe hot spots and call trees (jdbc from a .jps, file and socket from the
 * JFR recording of Workload.java, custom and script probes from a .jps), probe.events,
 * probe.eventHistogram, probe.eventTimeline, probe.controlObjects with back trace expansion, the
 * probe sections of check_status, a probe telemetry and the three probe resources.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProbeDatasetsTest {
    /**
     * Set in load. stop checks isInitialized, so if load fails partway, the servers that did start
     * are still closed.
     */
    private lateinit var jdbc: McpServerProcess
    private lateinit var jfr: McpServerProcess
    private lateinit var jdbcStatus: JsonNode

    @BeforeAll
    fun load() {
        jdbc = start(Fixtures.jps("probes-jdbc", JDBC_JSON).path)
        // The status is read before any query runs against this server.
        jdbcStatus = jdbc.callToolJson("check_status")
        jfr = start(Fixtures.workloadJfr.path)
    }

    @AfterAll
    fun stop() {
        if (::jdbc.isInitialized) jdbc.close()
        if (::jfr.isInitialized) jfr.close()
    }

    /**
     * Initializes the server and then loads the file, the order that every test server follows.
     */
    private fun start(file: String) = McpServerProcess().apply { initialize(); loadFile(file) }

    private fun McpServerProcess.loadFile(file: String) {
        callToolJson("load_snapshot", mapOf("filePath" to file))
        // Waits for loading to finish and fails unless it ends with data_ready.
        assertEquals("data_ready", awaitReady()["status"].asString())
    }

    /**
     * The expression is always ".", since only the error text matters.
     */
    private fun McpServerProcess.error(dataset: String, args: Map<String, Any?>): String =
        callTool("query", mapOf("dataset" to dataset, "expression" to ".", "args" to args))
            .also { assertTrue(it.startsWith("ERROR: "), it) }

    /**
     * Each event becomes "startSeconds description", in the dataset's order, with the jdbc
     * subsystem merged under any extra args.
     */
    private fun events(args: Map<String, Any?>): List<String> =
        jdbc.query("probe.events", "[.events[] | \"\\(.startSeconds) \\(.description)\"]", mapOf("subsystem" to "jdbc") + args)["result"]
            .values().map { it.asString() }

    @Test
    fun `jdbc hot spots name the statements with their times and counts and expand to the calling code`() {
        val hotspots = jdbc.query("performance.hotspots", ".hotspots", mapOf("subsystem" to "jdbc"))["result"]
        val audit = hotspots[0]
        // The three audit_log statements last 350000 each, which sums to 1050000 over 3 events.
        assertEquals("SELECT count(*) FROM audit_log", audit["name"].asString(), hotspots.toString())
        assertEquals(1_050_000, audit["micros"].asLong())
        assertEquals(3, audit["count"].asInt())
        val orders = hotspots.values().first { it["name"].asString() == "SELECT * FROM orders WHERE id = ?" }
        // The two orders statements take 1500 + 900 = 2400.
        assertEquals(2400, orders["micros"].asLong())
        assertEquals(2, orders["count"].asInt())

        val callers = jdbc.query("performance.hotspots", "expand(.hotspots[0].expansionId)", mapOf("subsystem" to "jdbc"))["result"]["callers"]
        // The back trace runs from the method that issued the statement up to Worker.run.
        assertEquals("com.example.Dao.countAudit", callers[0]["method"].asString(), callers.toString())
        assertEquals("com.example.Worker.run", callers[0]["callers"][0]["method"].asString())
        // worker-1 (thread 7) appears in probe events only and selects its own statements.
        val worker = jdbc.query("performance.hotspots", "[.hotspots[].name]", mapOf("subsystem" to "jdbc", "thread" to "7"))["result"]
        // Thread 7 is worker-1. It opened jdbc:h2:mem:b, and that open event shows up as a hot
        // spot named by its description, next to the audit statements.
        assertEquals(listOf("SELECT count(*) FROM audit_log", "jdbc:h2:mem:b"), worker.values().map { it.asString() })

        // One node per method: both calls of findOrder from main lines 8 and 9 meet in one main node.
        val tree = jdbc.query("performance.callTree", ".callTree", mapOf("subsystem" to "jdbc"))["result"]
        assertEquals(1, tree.values().count { it["method"].asString() == "com.example.App.main" }, tree.toString())
        // With the Rows metric, each statement weighs its Rows value; the users statement's single
        // event carries 3.
        val rows = jdbc.query("performance.hotspots", ".", mapOf("subsystem" to "jdbc", "metric" to "Rows"))["result"]
        assertEquals("SELECT * FROM users", rows["hotspots"][0]["name"].asString(), rows.toString())
        assertEquals(3, rows["hotspots"][0]["events"].asLong())
    }

    @Test
    fun `probe events filter by text, duration, time range and type, sort and expand to their back trace`() {
        val all = jdbc.query("probe.events", ".", mapOf("subsystem" to "jdbc"))["result"]
        // Eight events: two opens, one users, two orders and three audit statements.
        assertEquals(8, all["totalCount"].asInt())
        // Longest first by default; the slow statements carry their rows column and connection.
        val slowest = all["events"][0]
        // The slowest events are the 350000 audit statements of worker-1 on connection 2, whose
        // Rows value is 1.
        assertEquals(350_000, slowest["durationMicros"].asLong())
        assertEquals("Statement", slowest["type"].asString())
        assertEquals(2, slowest["controlObjectId"].asInt())
        assertEquals("worker-1", slowest["thread"].asString())
        assertEquals(1, slowest["rows"].asInt())

        // Starts of 300000 and 5100000 µs become 0.3 and 5.1 s. Sorting by startTime puts the
        // latest first.
        assertEquals(listOf("5.1 SELECT * FROM orders WHERE id = ?", "0.3 SELECT * FROM orders WHERE id = ?"),
            events(mapOf("text" to "orders", "sort" to "startTime")))
        // Only the three audit statements contain "SELECT count" when case is ignored; with case
        // kept, none match.
        assertEquals(3, events(mapOf("text" to "select COUNT", "ignoreCase" to true)).size)
        assertEquals(0, events(mapOf("text" to "select COUNT")).size)
        // The wildcard "*users" matches only descriptions that end in users.
        assertEquals(listOf("0.2 SELECT * FROM users"), events(mapOf("text" to "*users", "matchMode" to "wildcard")))
        // Only the three 350000 µs audit statements reach 100000 µs.
        assertEquals(3, events(mapOf("minMicros" to 100_000)).size)
        // The window from 0.15 to 0.35 s holds the starts at 0.2 and 0.3. The default
        // longest-first order puts orders (1500) before users (1200).
        assertEquals(listOf("0.3 SELECT * FROM orders WHERE id = ?", "0.2 SELECT * FROM users"), events(mapOf("from" to 0.15, "to" to 0.35)))
        // The type is matched without regard to case. The two opens start at 6.9 and 0.1 s, and
        // again the latest comes first.
        assertEquals(listOf("6.9 jdbc:h2:mem:b", "0.1 jdbc:h2:mem:a"), events(mapOf("types" to "open connection", "sort" to "startTime")))
        // A list of types adds up the matches: two prepared statements plus two opens.
        assertEquals(4, events(mapOf("types" to listOf("Prepared statement", "Open connection"))).size)
        // Connection 1, text orders and a start from 1 s leave only the 5.1 s statement.
        assertEquals(listOf("5.1 SELECT * FROM orders WHERE id = ?"), events(mapOf("controlObjectId" to 1, "text" to "orders", "from" to 1)))

        // maxEvents cuts the list to 2 and sets truncated.
        val capped = jdbc.query("probe.events", ".", mapOf("subsystem" to "jdbc", "maxEvents" to 2))["result"]
        assertTrue(capped["truncated"].asBoolean(), capped.toString())
        assertEquals(2, capped["events"].size())

        val trace = jdbc.query("probe.events", "expand(.events[0].expansionId)", mapOf("subsystem" to "jdbc"))["result"]
        assertEquals("jdbc", trace["subsystem"].asString())
        // Frames drop the return type of the descriptor and keep the line: countAudit()J:55
        // becomes countAudit():55.
        assertEquals(listOf("com.example.Dao.countAudit():55", "com.example.Worker.run():12"), trace["backTrace"].values().map { it.asString() })
    }

    @Test
    fun `event histogram buckets the durations so that cumulative counts give percentiles`() {
        val histogram = jdbc.query("probe.eventHistogram", ".", mapOf("subsystem" to "jdbc", "maxBuckets" to 10))["result"]
        assertEquals("duration", histogram["column"].asString())
        assertEquals(8, histogram["eventCount"].asInt())
        val buckets = histogram["buckets"].values().toList()
        assertTrue(buckets.size <= 10, histogram.toString())
        // The bucket counts cover all eight events.
        assertEquals(8, buckets.sumOf { it["count"].asInt() })
        // The 90th percentile (the 8th of 8 events) lies in the bucket of the slow statements.
        var cumulative = 0
        // Adds counts bucket by bucket until they reach 7.2, which is 90% of 8; only the 8th event
        // reaches that.
        val p90 = buckets.first { cumulative += it["count"].asInt(); cumulative >= 8 * 0.9 }
        val size = histogram["bucketSize"].asLong()
        // The bucket covers the range from its from value up to from + bucketSize, and it must
        // contain 350000.
        assertTrue(p90["from"].asLong() <= 350_000 && 350_000 < p90["from"].asLong() + size, histogram.toString())
        // The five short events, of 0, 0, 1200, 1500 and 900 µs, share the first bucket.
        assertTrue(buckets[0]["count"].asInt() >= 5, histogram.toString())

        // A column the open events lack counts them as missing.
        val rows = jdbc.query("probe.eventHistogram", ".", mapOf("subsystem" to "jdbc", "column" to "rows"))["result"]
        // Six statements carry a Rows value. The two open connection events have none and are
        // counted as missing.
        assertEquals(6, rows["eventCount"].asInt())
        assertEquals(2, rows["missingCount"].asInt())
        // jdbc events have no throughput, and url is not a histogram column.
        assertTrue(jdbc.error("probe.eventHistogram", mapOf("subsystem" to "jdbc", "column" to "throughput")).contains("throughput measurement"))
        assertTrue(jdbc.error("probe.eventHistogram", mapOf("subsystem" to "jdbc", "column" to "url")).contains("valid values are duration, throughput, rows"))
    }

    @Test
    fun `event timeline localizes the burst of slow statements`() {
        val timeline = jdbc.query("probe.eventTimeline", ".", mapOf("subsystem" to "jdbc", "maxPoints" to 10))["result"]
        assertEquals(8, timeline["matchedCount"].asInt())
        val top = timeline["points"].values().maxBy { it["micros"].asLong() }
        // The burst starts at 7.1, 7.5 and 7.9 s, so the busiest point lies near 7 s and holds 3
        // events of 350000 each.
        assertTrue(top["t"].asDouble() in 6.5..7.5, timeline.toString())
        assertEquals(3, top["count"].asInt())
        assertEquals(1_050_000, top["micros"].asLong())
        assertEquals(350_000, top["maxMicros"].asLong())
        // Between 5 and 10 s, the 900 µs orders statement and the 0 µs open fall below minMicros
        // 1000, which leaves the three audit statements. totalCount still counts all 8.
        val window = jdbc.query("probe.eventTimeline", ".", mapOf("subsystem" to "jdbc", "from" to 5, "to" to 10, "minMicros" to 1000))["result"]
        assertEquals(5.0, window["fromSeconds"].asDouble())
        assertEquals(3, window["matchedCount"].asInt())
        assertEquals(8, window["totalCount"].asInt())
    }

    @Test
    fun `control objects list the connection never closed first with the stack of its open call`() {
        val open = jdbc.query("probe.controlObjects", ".", mapOf("subsystem" to "jdbc"))["result"]
        // By default only open objects are listed. The counts cover each state: b is open, a is
        // closed, and c was collected without close.
        assertEquals(1, open["openCount"].asInt())
        assertEquals(1, open["closedCount"].asInt())
        assertEquals(1, open["collectedWithoutCloseCount"].asInt())
        val leak = open["objects"][0]
        assertEquals("jdbc:h2:mem:b", leak["name"].asString())
        assertEquals("open", leak["state"].asString())
        // b opened at 6.9 s, and the recording spans 10 s between its vm start and end times,
        // which gives an age of 3.1.
        assertEquals(3.1, leak["ageSeconds"].asDouble(), 0.01)
        assertEquals(3, leak["eventCount"].asInt())
        // These are the three audit statements run on connection 2.
        assertEquals(1_050_000, leak["totalMicros"].asLong())
        assertEquals("jdbc:h2:mem:b", leak["url"].asString())
        // openExpansionId opens the back trace of the call that opened the connection.
        val stack = jdbc.query("probe.controlObjects", "expand(.objects[0].openExpansionId).backTrace", mapOf("subsystem" to "jdbc"))["result"]
        assertEquals(listOf("com.example.Db.connect():20", "com.example.Worker.run():10"), stack.values().map { it.asString() })

        val all = jdbc.query("probe.controlObjects", ".objects | map(\"\\(.name) \\(.state)\")", mapOf("subsystem" to "jdbc", "state" to "all"))["result"]
        // With state all, the open b comes before the closed a.
        assertEquals(listOf("jdbc:h2:mem:b open", "jdbc:h2:mem:a closed"), all.values().map { it.asString() })
        // The text filter MEM:A matches jdbc:h2:mem:a only when case is ignored.
        val closed = jdbc.query("probe.controlObjects", ".objects", mapOf("subsystem" to "jdbc", "state" to "closed", "text" to "MEM:A", "ignoreCase" to true))["result"]
        // a opened at 0.1 s and closed at 6.0 s, so it lived 5.9 s.
        assertEquals(5.9, closed[0]["ageSeconds"].asDouble(), 0.01)
        assertEquals(6.0, closed[0]["closeSeconds"].asDouble(), 0.01)

        val collected = jdbc.query("probe.controlObjects", ".", mapOf("subsystem" to "jdbc", "state" to "collectedWithoutClose"))["result"]
        val record = collected["objects"][0]
        assertEquals("jdbc:h2:mem:c", record["name"].asString(), collected.toString())
        assertEquals("pool-1", record["pool"].asString())
        // The leak's age of 900000 µs is 0.9 s, and pool-1 comes from its leak column.
        assertEquals(0.9, record["ageSeconds"].asDouble(), 0.01)
        val leakStack = jdbc.query("probe.controlObjects", "expand(.objects[0].openExpansionId).backTrace[0]",
            mapOf("subsystem" to "jdbc", "state" to "collectedWithoutClose"))["result"]
        // The leak's back trace starts at the frame that borrowed the connection.
        assertEquals("com.example.Pool.borrow():14", leakStack.asString())
    }

    @Test
    fun `check_status lists the probe sections of the snapshot`() {
        // Rows is the one metric declared for jdbc.
        assertEquals(listOf("Rows"), jdbcStatus["probeMetrics"]["jdbc"].values().map { it.asString() }, jdbcStatus.toString())
        assertEquals(listOf("jdbc"), jdbcStatus["probeEvents"].values().map { it.asString() })
        assertEquals(listOf("jdbc"), jdbcStatus["probeControlObjects"].values().map { it.asString() })
        assertEquals(listOf("jdbc"), jdbcStatus["probeLeaks"].values().map { it.asString() })
        // Every probe dataset is offered for a snapshot with jdbc events.
        val available = jdbcStatus["datasets"].values().associate { it["dataset"].asString() to it["available"].asBoolean() }
        for (dataset in listOf("probe.events", "probe.eventHistogram", "probe.eventTimeline", "probe.controlObjects")) {
            assertEquals(true, available[dataset], dataset)
        }

        val status = jfr.callToolJson("check_status")
        // The recording gives file and socket events, and only socket has the Bytes metric; it has
        // no control objects and no custom probes.
        assertEquals(setOf("file", "socket"), status["probeEvents"].values().map { it.asString() }.toSet(), status["probeEvents"].toString())
        assertEquals(listOf("Bytes"), status["probeMetrics"]["socket"].values().map { it.asString() })
        assertFalse(status.has("probeControlObjects"))
        assertFalse(status.has("customProbes"))
    }

    @Test
    fun `file and socket I O of a JFR recording are probe hot spots and events`() {
        val file = jfr.query("performance.hotspots", ".hotspots[0]", mapOf("subsystem" to "file"))["result"]
        // File hot spots are named by file, and the workload's file holds more than 10 events.
        assertTrue(file["name"].asString().contains("workload"), file.toString())
        assertTrue(file["count"].asInt() > 10 && file["micros"].asLong() > 0, file.toString())
        val tree = jfr.query("performance.callTree", "[.. | .method? | strings]", mapOf("subsystem" to "socket"))["result"]
        assertTrue(tree.values().any { it.asString() == "Workload.socketIo" }, tree.toString())

        val writes = jfr.query("probe.events", ".", mapOf("subsystem" to "socket", "types" to "write"))["result"]
        assertTrue(writes["matchedCount"].asInt() > 10, writes.toString())
        // Every socket write carries 4096 bytes and runs on the socket-io thread.
        assertTrue(writes["events"].values().all { it["type"].asString() == "Write" && it["throughput"].asLong() == 4096L && it["thread"].asString() == "socket-io" })
        val trace = jfr.query("probe.events", "expand(.events[0].expansionId).backTrace", mapOf("subsystem" to "socket", "types" to "write"))["result"]
        assertTrue(trace.values().any { it.asString().startsWith("Workload.socketIo(") }, trace.toString())
        val bytes = jfr.query("probe.eventHistogram", ".", mapOf("subsystem" to "file", "column" to "throughput"))["result"]
        assertEquals("throughput", bytes["column"].asString())
        assertTrue(bytes["eventCount"].asInt() > 10, bytes.toString())

        // A recording with no control objects or no jdbc data is refused for those queries.
        assertTrue(jfr.error("probe.controlObjects", mapOf("subsystem" to "file")).contains("no control objects recorded for subsystem file"))
        assertTrue(jfr.error("performance.hotspots", mapOf("subsystem" to "jdbc")).contains("does not contain JDBC data"))
    }

    @Test
    fun `jdbc hot spots of a comparison match each statement to its own baseline row`() {
        // Builds a .jps with one jdbc event per pair, all starting at 0 on thread 1 with only MAIN
        // on the stack.
        fun statements(vararg events: Pair<String, Int>) = """{"probes": {"jdbc": {"events": [${events.joinToString(",") { (sql, micros) ->
            """{"start": 0, "duration": $micros, "type": 0, "threadId": 1, "description": "$sql", "stack": ["$MAIN"]}""" }}]}}}"""
        McpServerProcess().use { server ->
            server.initialize()
            server.callToolJson("load_snapshot", mapOf(
                "filePath" to Fixtures.jps("jdbc-current", statements("SELECT a" to 1000, "SELECT a" to 1000, "SELECT a" to 1000, "SELECT b" to 5000)).path,
                "baselineFilePath" to Fixtures.jps("jdbc-baseline", statements("SELECT a" to 500, "SELECT b" to 2000, "SELECT b" to 2000, "SELECT c" to 7000)).path))
            assertEquals("data_ready", server.awaitReady()["status"].asString())
            val rows = server.query("performance.hotspots", ".hotspots | map(\"\\(.name) \\(.microsChange) \\(.baselineMicros) \\(.countChange) \\(.changeType)\")", mapOf("subsystem" to "jdbc"))["result"]
            // For SELECT a, 3×1000 against 500 gives a change of 2500 and a count change of 2. For
            // SELECT b, 5000 against 2×2000 gives 1000 and -1. SELECT c is only in the baseline,
            // so it is removed, with -7000 and -1.
            assertEquals(listOf("SELECT a 2500 500 2 null", "SELECT b 1000 4000 -1 null", "SELECT c -7000 null -1 removed"), rows.values().map { it.asString() })
        }
    }

    @Test
    fun `the probe datasets refuse bad arguments and subsystems without data`() {
        // Each call checks one refusal: a missing or unknown subsystem, a subsystem without data,
        // and bad type, sort, window, matchMode, pattern, state or metric values.
        assertTrue(jdbc.error("probe.events", emptyMap()).contains("'subsystem' not provided"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "nosuch")).contains("unknown subsystem: nosuch"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "http_server")).contains("does not contain HTTP Server data"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "jdbc", "types" to "Batch"))
            .contains("valid values are 'Open connection', 'Prepared statement', 'Statement'"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "jdbc", "sort" to "name")).contains("'sort' must be one of duration, startTime"))
        // The window from 3 to 2 is empty, so it is refused.
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "jdbc", "from" to 3, "to" to 2)).contains("'to' must be greater than 'from'"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "jdbc", "text" to "x", "matchMode" to "fuzzy")).contains("'matchMode' must be one of"))
        assertTrue(jdbc.error("probe.events", mapOf("subsystem" to "jdbc", "text" to "(", "matchMode" to "regex")).contains("not a valid pattern"))
        assertTrue(jdbc.error("probe.controlObjects", mapOf("subsystem" to "jdbc", "state" to "gone")).contains("'state' must be one of open, closed, all, collectedWithoutClose"))
        // Bytes is a socket metric, not a jdbc one.
        assertTrue(jdbc.error("performance.hotspots", mapOf("subsystem" to "jdbc", "metric" to "Bytes")).contains("unknown metric"))
    }

    @Test
    fun `custom and script probes of a jps are subsystems of their own`() {
        McpServerProcess().use { server ->
            server.initialize()
            server.loadFile(Fixtures.jps("probes-custom", CUSTOM_JSON).path)
            val status = server.callToolJson("check_status")
            // A probe keyed by class name becomes the subsystem custom: followed by that class.
            assertEquals("custom:com.example.CacheProbe", status["customProbes"][0]["subsystem"].asString(), status.toString())
            assertTrue(status["customProbes"][0]["recorded"].asBoolean())
            // This file has no script probes, so check_status leaves that section out.
            assertFalse(status.has("scriptProbes"))
            // Two custom probes share one probe id: each subsystem gives its own hot spots and call tree.
            val hotspots = server.query("performance.hotspots", ".hotspots | map(\"\\(.name) \\(.micros)\")", mapOf("subsystem" to "custom:com.example.CacheProbe"))["result"]
            // Hot spots are ordered by time: user:2 with 800 comes before user:1 with 300.
            assertEquals(listOf("cache get user:2 800", "cache get user:1 300"), hotspots.values().map { it.asString() })
            val queue = server.query("performance.callTree", ".callTree[0] | \"\\(.method) \\(.micros)\"", mapOf("subsystem" to "custom:com.example.QueueProbe"))["result"]
            // QueueProbe has no eventTypes and no thread name, yet its single event still gives a
            // call tree rooted at Queue.put with 5000.
            assertEquals("com.example.Queue.put 5000", queue.asString())
            assertEquals("Lookup", server.query("probe.events", ".events[0].type", mapOf("subsystem" to "custom:com.example.CacheProbe"))["result"].asString())
            // A class without probe data is refused by name.
            assertTrue(server.error("probe.events", mapOf("subsystem" to "custom:com.example.Other")).contains("does not contain com.example.Other data"))

            // The same server loads a second snapshot, and its probe appears under the subsystem
            // script:slowCalls.
            server.loadFile(Fixtures.jps("probes-script", SCRIPT_JSON).path)
            val scripts = server.callToolJson("check_status")["scriptProbes"]
            assertEquals("script:slowCalls", scripts[0]["subsystem"].asString(), scripts.toString())
            val tree = server.query("performance.callTree", ".callTree[0]", mapOf("subsystem" to "script:slowCalls"))["result"]
            assertEquals("com.example.Remote.call", tree["method"].asString(), tree.toString())
            assertEquals("remote call A", tree["payloads"][0]["name"].asString())
            // Its one event of 5000 µs passes minMicros 1000.
            assertEquals(1, server.query("probe.events", ".matchedCount", mapOf("subsystem" to "script:slowCalls", "minMicros" to 1000))["result"].asInt())
        }
    }

    @Test
    fun `a probe telemetry of a jps is listed and its series answers`() {
        val listed = jdbc.query("telemetry.list", ".telemetries[] | select(.kind == \"probe\") | .id")["result"]
        // The jdbc telemetry named Statements is listed with the id jdbc/Statements.
        assertEquals("jdbc/Statements", listed.asString(), listed.toString())
        val points = jdbc.query("telemetry.series", ".lines[0].points | map(.v)", mapOf("telemetry" to "jdbc/Statements"))["result"]
        // The points carry the line's values, 4 and 6.
        assertEquals(listOf(4, 6), points.values().map { it.asInt() })
    }

    @Test
    fun `the probe resources serve their text`() {
        // Each resource must mention probe and be longer than 80 characters.
        for (uri in listOf("zendeno://probes/custom", "zendeno://api/probe-embedded", "zendeno://api/probe-injected")) {
            val text = jdbc.request("resources/read", mapOf("uri" to uri))["contents"][0]["text"].asString()
            assertTrue(text.contains("probe", ignoreCase = true) && text.length > 80, "$uri: $text")
        }
    }

    companion object {
        /**
         * The JVM descriptor of main, used as the outer frame of many stacks.
         */
        private const val MAIN = "com.example.App.main([Ljava/lang/String;)V"

        /** Three quick statements and a burst of three slow ones at 7 s on a connection opened at 6.9 s and never closed. */
        val JDBC_JSON = """{"vm": {"startTime": 1700000000000, "endTime": 1700000010000},
          "probes": {"jdbc": {
            "eventTypes": ["Statement", "Open connection", "Prepared statement"],
            "columns": [{"name": "Rows", "kind": "LONG"}], "metrics": [{"name": "Rows", "type": "EVENTS"}],
            "controlObjectColumns": [{"name": "Url", "kind": "STRING"}], "leakColumns": [{"name": "Pool", "kind": "STRING"}],
            "events": [
              {"start": 100000, "duration": 0, "type": 1, "threadId": 1, "thread": "main", "controlObject": 1, "description": "jdbc:h2:mem:a",
               "stack": ["com.example.Db.connect()Ljava/sql/Connection;:20", "$MAIN:5"]},
              {"start": 200000, "duration": 1200, "type": 0, "threadId": 1, "thread": "main", "controlObject": 1, "description": "SELECT * FROM users",
               "values": [3], "metrics": {"Rows": 3}, "stack": ["com.example.Dao.findUsers()Ljava/util/List;:31", "$MAIN:7"]},
              {"start": 300000, "duration": 1500, "type": 2, "threadId": 1, "thread": "main", "controlObject": 1, "description": "SELECT * FROM orders WHERE id = ?",
               "values": [1], "metrics": {"Rows": 1}, "stack": ["com.example.Dao.findOrder(I)Lcom/example/Order;:40", "$MAIN:8"]},
              {"start": 5100000, "duration": 900, "type": 2, "threadId": 1, "thread": "main", "controlObject": 1, "description": "SELECT * FROM orders WHERE id = ?",
               "values": [1], "metrics": {"Rows": 1}, "stack": ["com.example.Dao.findOrder(I)Lcom/example/Order;:40", "$MAIN:9"]},
              {"start": 6900000, "duration": 0, "type": 1, "threadId": 7, "thread": "worker-1", "controlObject": 2, "description": "jdbc:h2:mem:b",
               "stack": ["com.example.Db.connect()Ljava/sql/Connection;:20", "com.example.Worker.run()V:10"]},
              ${(0..2).joinToString(",") { """{"start": ${7_100_000 + it * 400_000}, "duration": 350000, "type": 0, "threadId": 7, "thread": "worker-1", "controlObject": 2,
               "description": "SELECT count(*) FROM audit_log", "values": [1], "metrics": {"Rows": 1},
               "stack": ["com.example.Dao.countAudit()J:55", "com.example.Worker.run()V:12"]}""" }}],
            "controlObjects": [
              {"id": 1, "name": "jdbc:h2:mem:a", "open": 100000, "close": 6000000, "data": ["jdbc:h2:mem:a"]},
              {"id": 2, "name": "jdbc:h2:mem:b", "open": 6900000, "data": ["jdbc:h2:mem:b"]}],
            "leaks": [{"name": "jdbc:h2:mem:c", "open": 300000, "age": 900000, "values": ["pool-1"],
              "stack": ["com.example.Pool.borrow()Ljava/sql/Connection;:14", "$MAIN:6"]}]}},
          "probeTelemetries": {"jdbc": [{"name": "Statements", "lines": [{"name": "Statements", "times": [1700000001000, 1700000002000], "values": [4, 6]}]}]}}"""

        /**
         * Two probes under their class names: CacheProbe with a Lookup event type and two events
         * on main, and QueueProbe with a single event and neither eventTypes nor a thread name.
         */
        val CUSTOM_JSON = """{"vm": {"startTime": 1700000000000, "endTime": 1700000010000},
          "probes": {"com.example.CacheProbe": {"eventTypes": ["Lookup"], "events": [
            {"start": 100000, "duration": 300, "type": 0, "threadId": 1, "thread": "main", "description": "cache get user:1",
             "stack": ["com.example.Cache.get(Ljava/lang/String;)Ljava/lang/Object;:12", "$MAIN:5"]},
            {"start": 200000, "duration": 800, "type": 0, "threadId": 1, "thread": "main", "description": "cache get user:2",
             "stack": ["com.example.Cache.get(Ljava/lang/String;)Ljava/lang/Object;:12", "$MAIN:6"]}]},
            "com.example.QueueProbe": {"events": [{"start": 300000, "duration": 5000, "threadId": 1, "description": "queue put", "stack": ["com.example.Queue.put()V:7"]}]}}}"""

        /**
         * A single script probe, whose key and className are script.slowCalls and whose name is
         * slowCalls, with one event of 5000 µs.
         */
        val SCRIPT_JSON = """{"vm": {"startTime": 1700000000000, "endTime": 1700000010000},
          "probes": {"script.slowCalls": {"className": "script.slowCalls", "name": "slowCalls", "events": [
            {"start": 300000, "duration": 5000, "type": 0, "threadId": 1, "thread": "main", "description": "remote call A",
             "stack": ["com.example.Remote.call()V:3"]}]}}}"""
    }
}
