/*
 * Contract for setting a screen's toolbar title and background color.
 */
package com.quavatro.ezyprocure.interfaces;

public interface ToolbarHandler {
    void setTitle(final String title);

    void setToolbarBackgroundColor(final int colorId);
}
