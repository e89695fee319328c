// Stand-in for the profiler host's recorder (the host can't be had): a session's recording setup,
// the probe configuration (triggers, method call recording type) and the attach options that the
// agent connection applies when it connects.
package com.zendeno.core.comm.requests;

import com.zendeno.settings.ProbeConfig;

public class Recorder {
    private final ProbeConfig probeConfig;
    private RecorderOption option = RecorderOption.DEFAULT;
    private AttachOptions attachOptions = new AttachOptions();

    public Recorder(ProbeConfig probeConfig) {
        this.probeConfig = probeConfig;
    }

    public void configure(RecorderOption option) {
        this.option = option;
    }

    public RecorderOption getOption() {
        return option;
    }

    public ProbeConfig getProbeConfig() {
        return probeConfig;
    }

    public synchronized void setAttachOptions(AttachOptions attachOptions) {
        this.attachOptions = attachOptions;
    }

    public synchronized AttachOptions getAttachOptions() {
        return attachOptions;
    }
}
