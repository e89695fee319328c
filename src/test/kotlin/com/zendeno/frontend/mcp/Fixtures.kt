package com.zendeno.frontend.mcp

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Snapshot files the tests load, made once per test run: a JFR recording and a heap dump of
 * Workload.java, and small .jps files built from JSON.
 */
object Fixtures {
    val dir: File = Files.createTempDirectory("zendeno-fixtures").toFile().apply { deleteOnExit() }

    private val java = File(System.getProperty("java.home"), "bin/java").path

    private val workloadSource: File by lazy {
        File(dir, "Workload.java").apply { writeBytes(Fixtures::class.java.getResourceAsStream("Workload.java")!!.readBytes()) }
    }

    /** Runs Workload.java for [seconds] with [jvmOptions]. */
    fun runWorkload(seconds: Int, vararg args: String, jvmOptions: List<String> = emptyList()) {
        val process = ProcessBuilder(listOf(java) + jvmOptions + workloadSource.path + seconds.toString() + args)
            .redirectErrorStream(true).redirectOutput(File(dir, "workload.log")).start()
        check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { File(dir, "workload.log").readText() }
    }

    /** Starts Workload.java for [seconds] with [jvmOptions] in the background; the caller ends it. */
    fun startWorkload(seconds: Int, jvmOptions: List<String> = emptyList()): Process =
        ProcessBuilder(listOf(java) + jvmOptions + workloadSource.path + seconds.toString())
            .redirectErrorStream(true).redirectOutput(File.createTempFile("workload", ".log", dir)).start()

    private val recorded: Pair<File, File> by lazy {
        val jfr = File(dir, "workload.jfr")
        val hprof = File(dir, "workload.hprof")
        // Allocation samples are not throttled: a throttled sample's weight holds all bytes since
        // the last one taken, which can put allocate()'s bytes on main's last allocation. ObjectCount
        // forces a full collection each second; a small young generation still fills in between,
        // so the recording has young collections too.
        runWorkload(
            3, hprof.path,
            jvmOptions = listOf(
                "-Xmn8m",
                "-XX:StartFlightRecording:filename=$jfr,settings=profile,jdk.ObjectAllocationSample#throttle=off,jdk.FileRead#threshold=0ms,jdk.FileWrite#threshold=0ms,jdk.SocketRead#threshold=0ms,jdk.SocketWrite#threshold=0ms," +
                    "jdk.ThreadDump#period=1s,jdk.ObjectCount#enabled=true,jdk.ObjectCount#period=1s",
            ),
        )
        jfr to hprof
    }

    /** A JFR recording of Workload.java. */
    val workloadJfr: File get() = recorded.first

    /** A heap dump of Workload.java at its end. */
    val workloadHprof: File get() = recorded.second

    /** A .jps file (the stand-in's snapshot format) with [snapshotJson] and optional recording and heap dump. */
    fun jps(name: String, snapshotJson: String, recording: File? = null, heapDump: File? = null): File {
        val file = File(dir, "$name.jps")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("snapshot.json"))
            zip.write(snapshotJson.toByteArray())
            recording?.let { zip.putNextEntry(ZipEntry("recording.jfr")); it.inputStream().use { s -> s.copyTo(zip) } }
            heapDump?.let { zip.putNextEntry(ZipEntry("heap.hprof")); it.inputStream().use { s -> s.copyTo(zip) } }
        }
        return file
    }
}
