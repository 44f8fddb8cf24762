package com.google.android.exoplayer2;

import android.net.Uri;

/** Stand-in (stubs/) for ExoPlayer's media item: the address to play. */
public class MediaItem {
  /**
   * ExoPlayer's MediaItem has no public uri field.
   */
  public final Uri uri;

  private MediaItem(Uri uri) {
    this.uri = uri;
  }

  public static MediaItem fromUri(Uri uri) {
    return new MediaItem(uri);
  }
}
