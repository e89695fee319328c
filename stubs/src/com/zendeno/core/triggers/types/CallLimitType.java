// Stand-in for the host's trigger model (the host can't be had): whether a timer trigger fires
// without limit or at most a given number of times.
package com.zendeno.core.triggers.types;

public enum CallLimitType {
    UNLIMITED,
    LIMITED
}
