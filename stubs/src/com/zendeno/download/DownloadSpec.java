// Stand-in for the profiler host's download description (the host can't be had): where a package
// is fetched from and its file name.
package com.zendeno.download;

import java.net.URL;

public final class DownloadSpec {
    private final URL url;
    private final String fileName;

    public DownloadSpec(URL url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public URL url() {
        return url;
    }

    public String fileName() {
        return fileName;
    }
}
