package com.google.android.exoplayer2;

/** Stand-in (stubs/) for ExoPlayer's player interface, which no registry serves: states and listener. */
public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  /**
   * Abstract here; ExoPlayer's Listener gives every method an empty default.
   */
  interface Listener {
    /** The player started or stopped playing. */
    void onIsPlayingChanged(boolean isPlaying);

    /** Play-when-ready or the state changed. */
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    /** Loading failed; the player is idle. */
    void onPlayerError(PlaybackException error);
  }
}
