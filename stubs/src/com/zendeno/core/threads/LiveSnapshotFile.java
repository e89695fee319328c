// Stand-in helper for the profiler host's live views (the host can't be had): data taken from a live
// JVM (a thread dump, a monitor dump) is written as a small .jps and loaded like a saved snapshot,
// so the live answers are read by the same code as the saved ones.
package com.zendeno.core.threads;

import com.zendeno.core.session.DumpSession;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LiveSnapshotFile {
    private LiveSnapshotFile() {
    }

    /** Loads snapshot.json content as a .jps; the temporary file is gone once it is read. */
    public static DumpSession load(ObjectNode snapshotJson) {
        try {
            File file = File.createTempFile("zendeno-live", ".jps");
            try {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                    zip.putNextEntry(new ZipEntry(DumpSession.JPS_SNAPSHOT_ENTRY));
                    zip.write(JsonMapper.builder().build().writeValueAsBytes(snapshotJson));
                    zip.closeEntry();
                }
                DumpSession session = new DumpSession(file);
                session.ensureLoaded();
                return session;
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
