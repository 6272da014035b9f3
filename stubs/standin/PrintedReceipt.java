/*
 * Part of the stand-ins for the terminals' printer services (devices, not rebuilt): lays the
 * printer calls into a readable receipt, one line each, marked with the alignment in force
 * ([L], [C], [R]), so a run can see what was printed.
 */
package standin;

import android.util.Log;

public class PrintedReceipt {
    private static final String[] ALIGN = {"[L]", "[C]", "[R]"};
    private final StringBuilder lines = new StringBuilder();
    private int alignment;

    synchronized void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** Each line of the text, with its size, e.g. "[L] 24 总计 12.00". */
    synchronized void text(String text, float size) {
        for (String line : text.split("\n")) {
            add(ALIGN[alignment] + " " + (int) size + " " + line);
        }
    }

    /** An item other than text, e.g. "[C] QR http://x" or "[C] IMAGE 300x300". */
    synchronized void item(String what) {
        add(ALIGN[alignment] + " " + what);
    }

    synchronized void cut() {
        add("---- CUT ----");
    }

    private void add(String line) {
        Log.i("PrintedReceipt", line);
        lines.append(line).append('\n');
    }

    /** What has been printed so far; the paper is empty again after this. */
    public synchronized String take() {
        String printed = lines.toString();
        lines.setLength(0);
        return printed;
    }
}
