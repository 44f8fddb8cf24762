package d1;

/** Stand-in (stubs/) for ExoPlayer's playback error. */
public class p_2 extends Exception {
  public p_2(String message) {
    super(message);
  }
}
