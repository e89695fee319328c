// Stand-in for the profiler host's attach error (the host can't be had): a short summary, the
// message shown to users and an optional detail message.
package com.zendeno.attach.errors;

public class AttachException extends Exception {
    private final String summary;
    private final String detail;

    public AttachException(String summary, String message) {
        this(summary, message, null);
    }

    public AttachException(String summary, String message, String detail) {
        super(message);
        this.summary = summary;
        this.detail = detail;
    }

    public String summary() {
        return summary;
    }

    public String userMessage() {
        return getMessage();
    }

    public String detailMessage() {
        return detail != null ? detail : getMessage();
    }
}
