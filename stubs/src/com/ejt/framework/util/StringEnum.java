// Stand-in for the host framework's string-valued enum contract (the host can't be had): an enum
// constant that is written to and read from settings as a fixed text.
package com.ejt.framework.util;

public interface StringEnum<E extends Enum<E>> {
    /** The text this constant is stored and shown as. */
    String getStringValue();
}
