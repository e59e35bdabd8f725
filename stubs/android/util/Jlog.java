/*
 * Stand-in for the device's framework: the performance hub that Jlog.perfEvent asks for a boost.
 * It is not part of this project; here it logs the event it was sent and accepts it.
 */
package android.util;

public final class Jlog {
    private Jlog() {
    }

    /** Sends a performance event to the hub; returns 0 when it is accepted. */
    public static int perfEvent(int tag, String msg, int[] values) {
        Log.d("Jlog", "perfEvent " + tag + " \"" + msg + "\" " + java.util.Arrays.toString(values));
        return 0;
    }
}
