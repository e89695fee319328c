// Stand-in for the installer library's unattended progress interface (the library can't be had):
// keeps the latest status message and percentage, there is no UI to show them.
package com.install4j.api.context;

public class DefaultUnattendedProgressInterface {
    private volatile String statusMessage = "";
    private volatile int percentCompleted;

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }
}
