package com.google.android.exoplayer2;

/** Stand-in (stubs/) for ExoPlayer's playback error. */
public class PlaybackException extends Exception {
  /**
   * ExoPlayer's constructor also takes a cause and an error code.
   */
  public PlaybackException(String message) {
    super(message);
  }
}
