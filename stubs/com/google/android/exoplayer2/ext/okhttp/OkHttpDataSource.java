package com.google.android.exoplayer2.ext.okhttp;

import okhttp3.OkHttpClient;

/** Stand-in (stubs/) for ExoPlayer's OkHttp data source: its factory, through which every load goes. */
public class OkHttpDataSource {
  public static class Factory {
    /**
     * ExoPlayer's factory exposes no client field.
     */
    public final OkHttpClient client;

    public Factory(OkHttpClient client) {
      this.client = client;
    }
  }
}
