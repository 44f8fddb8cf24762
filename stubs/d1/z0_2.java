package d1;

import android.net.Uri;

/** Stand-in (stubs/) for ExoPlayer's media item: the address to play. */
public class z0_2 {
  public final Uri uri;

  private z0_2(Uri uri) {
    this.uri = uri;
  }

  public static z0_2 b(Uri uri) {
    return new z0_2(uri);
  }
}
