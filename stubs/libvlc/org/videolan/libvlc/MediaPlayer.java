// Stand-in for libvlc's MediaPlayer: it keeps the media and whether it plays, renders nothing,
// and tells its listener Playing on play() and Stopped on stop().
package org.videolan.libvlc;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;
        public static final int SeekableChanged = 10;
        public static final int PausableChanged = 11;
        public static final int LengthChanged = 12;
        public static final int Vout = 13;
        public static final int ESAdded = 14;
        public static final int ESDeleted = 15;
        public static final int ESSelected = 16;

        public final int type;

        public Event(int type) {
            this.type = type;
        }

        /**
         * Always 0 in this stub, whereas libvlc's Buffering events report how far buffering has
         * got.
         */
        public float getBuffering() {
            return 0f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class VLCVout {
        public void setWindowSize(int width, int height) {
        }
    }

    private final VLCVout vout = new VLCVout();
    private Media media;
    private boolean playing;
    private EventListener listener;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setRate(float rate) {
    }

    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public VLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The stub calls the listener at once, on the caller's thread. libvlc delivers Playing later,
     * from its player, after Opening and Buffering.
     */
    public void play() {
        playing = true;
        tell(Event.Playing);
    }

    public void stop() {
        playing = false;
        tell(Event.Stopped);
    }

    private void tell(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }
}
