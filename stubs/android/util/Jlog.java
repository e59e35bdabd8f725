/* Stand-in for the device's framework: its performance hub. Logs each event and accepts it. */
package android.util;

public final class Jlog {
    private Jlog() {
    }

    public static int perfEvent(int tag, String msg, int[] values) {
        Log.d("Jlog", "perfEvent " + tag + " " + msg + java.util.Arrays.toString(values));
        return 0;
    }
}
