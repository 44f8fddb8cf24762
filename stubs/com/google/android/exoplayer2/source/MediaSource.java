package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;

/** Stand-in (stubs/) for ExoPlayer's media source: what to load, and the client to load it with. */
public abstract class MediaSource {
  /**
   * ExoPlayer's MediaSource is an interface without these fields.
   */
  public final OkHttpDataSource.Factory dataSourceFactory;
  public final MediaItem mediaItem;

  protected MediaSource(OkHttpDataSource.Factory dataSourceFactory, MediaItem mediaItem) {
    this.dataSourceFactory = dataSourceFactory;
    this.mediaItem = mediaItem;
  }
}
