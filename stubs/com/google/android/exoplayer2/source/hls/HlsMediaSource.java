package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.MediaSource;

import d1.z0_2;

/** Stand-in (stubs/) for ExoPlayer's HLS source: an .m3u8 playlist whose segments load in turn. */
public class HlsMediaSource extends MediaSource {
  private HlsMediaSource(j1.b_2 dataSourceFactory, z0_2 mediaItem) {
    super(dataSourceFactory, mediaItem);
  }

  public static class Factory {
    private final j1.b_2 dataSourceFactory;

    public Factory(j1.b_2 dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    /** Chunkless preparation: the stand-in always prepares from the playlist alone. */
    public Factory b(boolean allow) {
      return this;
    }

    public HlsMediaSource a(z0_2 mediaItem) {
      return new HlsMediaSource(dataSourceFactory, mediaItem);
    }
  }
}
