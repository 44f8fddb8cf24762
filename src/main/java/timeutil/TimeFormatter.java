/*
 * Turns a millisecond count into the clock text for the player's time labels.
 */
package timeutil;

import java.util.Locale;

public class TimeFormatter {
  /** Milliseconds as mm:ss, or h:mm:ss from an hour on; below 0 counts as 0. */
  public static String format(int milliseconds) {
    int seconds = Math.max(milliseconds, 0) / 1000;
    // For example, 3725000 ms becomes 3725 s, giving h=1, m=2, s=5 and "1:02:05"; 30000 ms gives
    // "00:30".
    int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.US, "%02d:%02d", m, s);
  }
}
