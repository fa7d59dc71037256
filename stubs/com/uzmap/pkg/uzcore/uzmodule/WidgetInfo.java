// Stand-in for the host engine's widget information (the host is not rebuilt): where the page's
// "fs://" files live.
package com.uzmap.pkg.uzcore.uzmodule;

public class WidgetInfo {

    public final String fsPath;

    public WidgetInfo(String fsPath) {
        this.fsPath = fsPath;
    }
}
