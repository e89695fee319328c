// Stand-in for the installer library's downloader (the library can't be had): copies a URL to a
// file with retries and reports progress.
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.DefaultUnattendedProgressInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

public class Downloader {
    /** Receives the bytes done so far and the total (-1 when unknown). */
    public interface Progress {
        void update(long done, long total);
    }

    private final int retries;
    private final DefaultUnattendedProgressInterface progressInterface;

    public Downloader(int retries, DefaultUnattendedProgressInterface progressInterface) {
        this.retries = retries;
        this.progressInterface = progressInterface;
    }

    public void download(URL url, File target, Progress progress) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                copy(url, target, progress);
                return;
            } catch (IOException e) {
                last = e;
                progressInterface.setStatusMessage("Download of " + url + " failed: " + e.getMessage());
            }
        }
        throw last;
    }

    private void copy(URL url, File target, Progress progress) throws IOException {
        progressInterface.setStatusMessage("Downloading " + url);
        URLConnection connection = url.openConnection();
        long total = connection.getContentLengthLong();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    progressInterface.setPercentCompleted((int) (done * 100 / total));
                }
                progress.update(done, total);
            }
        }
    }
}
