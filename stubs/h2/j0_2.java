package h2;

import com.google.android.exoplayer2.source.MediaSource;

import d1.z0_2;

/** Stand-in (stubs/) for ExoPlayer's progressive source: one file, loaded whole. */
public class j0_2 extends MediaSource {
  private j0_2(j1.b_2 dataSourceFactory, z0_2 mediaItem) {
    super(dataSourceFactory, mediaItem);
  }

  public static class b_2 {
    private final j1.b_2 dataSourceFactory;

    public b_2(j1.b_2 dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public j0_2 b(z0_2 mediaItem) {
      return new j0_2(dataSourceFactory, mediaItem);
    }
  }
}
