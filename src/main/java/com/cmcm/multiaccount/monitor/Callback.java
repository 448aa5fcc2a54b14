/*
 * Single-method listener every monitor uses to deliver an integer event code with a payload whose
 * type depends on the monitor and code.
 */
package com.cmcm.multiaccount.monitor;

public interface Callback {
    void onEvent(int event, Object data);
}
