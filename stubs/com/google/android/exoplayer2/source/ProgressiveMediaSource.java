package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;

/** Stand-in (stubs/) for ExoPlayer's progressive source: one file, loaded whole. */
public class ProgressiveMediaSource extends MediaSource {
  private ProgressiveMediaSource(OkHttpDataSource.Factory dataSourceFactory, MediaItem mediaItem) {
    super(dataSourceFactory, mediaItem);
  }

  public static class Factory {
    private final OkHttpDataSource.Factory dataSourceFactory;

    public Factory(OkHttpDataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Only holds the item; ExoPlayer's source streams and extracts the file itself.
     */
    public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
      return new ProgressiveMediaSource(dataSourceFactory, mediaItem);
    }
  }
}
