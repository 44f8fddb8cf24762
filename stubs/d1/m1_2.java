package d1;

/** Stand-in (stubs/) for ExoPlayer's player interface, which no registry serves: its listener. */
public interface m1_2 {
  interface c {
    /** The player started or stopped playing. */
    void v(boolean isPlaying);

    /** Play-when-ready or the state (1 idle, 2 buffering, 3 ready, 4 ended) changed. */
    void w(boolean playWhenReady, int playbackState);

    /** Loading failed; the player is idle. */
    void n(p_2 error);
  }
}
