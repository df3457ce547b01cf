// Stand-in for libvlc's LibVLC, which loads native libraries that a JVM cannot run. It plays nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * The options are ignored here; libvlc's LibVLC hands them to its native instance.
     */
    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }
}
