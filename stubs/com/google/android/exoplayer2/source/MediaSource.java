package com.google.android.exoplayer2.source;

import d1.z0_2;

/** Stand-in (stubs/) for ExoPlayer's media source: what to load, and the client to load it with. */
public abstract class MediaSource {
  public final j1.b_2 dataSourceFactory;
  public final z0_2 mediaItem;

  protected MediaSource(j1.b_2 dataSourceFactory, z0_2 mediaItem) {
    this.dataSourceFactory = dataSourceFactory;
    this.mediaItem = mediaItem;
  }
}
