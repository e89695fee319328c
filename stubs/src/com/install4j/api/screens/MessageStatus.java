// Stand-in for the installer runtime's message status (the installer runtime can't be had).
package com.install4j.api.screens;

public enum MessageStatus {
    INFO, WARNING, ERROR
}
