package j1;

import okhttp3.OkHttpClient;

/** Stand-in (stubs/) for ExoPlayer's OkHttp data source factory: every load goes through client. */
public class b_2 {
  public final OkHttpClient client;

  public b_2(OkHttpClient client) {
    this.client = client;
  }
}
