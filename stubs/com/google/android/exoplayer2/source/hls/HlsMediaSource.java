package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.MediaSource;

/** Stand-in (stubs/) for ExoPlayer's HLS source: an .m3u8 playlist whose segments load in turn. */
public class HlsMediaSource extends MediaSource {
  private HlsMediaSource(OkHttpDataSource.Factory dataSourceFactory, MediaItem mediaItem) {
    super(dataSourceFactory, mediaItem);
  }

  public static class Factory {
    private final OkHttpDataSource.Factory dataSourceFactory;

    public Factory(OkHttpDataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    /** Chunkless preparation: the stand-in always prepares from the playlist alone. */
    public Factory setAllowChunklessPreparation(boolean allow) {
      // The flag is ignored, unlike ExoPlayer, whose factory passes it to each source it creates.
      return this;
    }

    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(dataSourceFactory, mediaItem);
    }
  }
}
