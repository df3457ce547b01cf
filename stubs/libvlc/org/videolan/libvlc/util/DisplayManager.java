// Stand-in for libvlc's DisplayManager: there is no display to manage.
package org.videolan.libvlc.util;

import android.content.Context;

public class DisplayManager {
    public DisplayManager(Context context, Object router, boolean cloneMode, boolean benchmark, boolean hasRenderer) {
    }

    public void release() {
    }
}
