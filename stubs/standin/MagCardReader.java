/*
 * Stand-in for the card-reading terminal's magnetic-stripe reader (a device: not rebuilt). A run
 * feeds it a swiped track with swipe(); while a search is on, the track goes to the listener.
 */
package standin;

public class MagCardReader {

    public interface OnSwipeListener {
        void onSwipe(String track);
    }

    private static OnSwipeListener listener;

    public static synchronized void startSearch(OnSwipeListener onSwipeListener) {
        listener = onSwipeListener;
    }

    public static synchronized void stopSearch() {
        listener = null;
    }

    /** A card swiped through the reader; ignored when no search is on. Returns whether it was read. */
    public static synchronized boolean swipe(String track) {
        if (listener == null) {
            return false;
        }
        listener.onSwipe(track);
        return true;
    }
}
