package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in (stubs/) for ExoPlayer's player, which no registry serves. It decodes nothing, but loads
 * for real through the source's OkHttpClient: prepare fetches the address; an HLS playlist's
 * duration is the sum of its #EXTINF lines and each segment is fetched when playback reaches it
 * (buffering meanwhile, the position waiting); a progressive file is fetched whole and its duration
 * stays unknown. A failed load is an error at the current position. While ready and playing the
 * position runs with Android's clock; reaching the duration ends. Listeners run on the main thread.
 */
public class ExoPlayer implements Player {
  public static class Builder {
    /**
     * The context is ignored here, unlike ExoPlayer's builder, which creates the player's
     * renderers from it.
     */
    public Builder(Context context) {
    }

    public ExoPlayer build() {
      return new ExoPlayer();
    }
  }

  /**
   * Callbacks always run on the main looper here, while ExoPlayer uses the application looper,
   * that of the thread that built the player when it has one.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Player.Listener> listeners = new ArrayList<>();
  private final Runnable boundary = this::onBoundary;
  private MediaSource source;
  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private boolean notifiedPlaying;
  private long position;
  private long since = -1; // uptime at which the position began to run, -1 while it waits
  private long duration = C.TIME_UNSET;
  private List<Long> segmentStarts; // null for a progressive source
  private List<HttpUrl> segmentUrls;
  private int loadedSegment = -1;
  private Call call;
  private int generation;

  public void addListener(Player.Listener listener) {
    listeners.add(listener);
  }

  public int getPlaybackState() {
    return state;
  }

  /**
   * Playback suppression is not modelled; ExoPlayer's isPlaying also needs no suppression reason,
   * such as lost audio focus.
   */
  public boolean isPlaying() {
    return playWhenReady && state == STATE_READY;
  }

  public long getDuration() {
    return duration;
  }

  public long getCurrentPosition() {
    return since < 0 ? position : Math.min(position + SystemClock.uptimeMillis() - since, limit());
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    set(state, playWhenReady);
  }

  public void setMediaSource(MediaSource source) {
    cancel();
    this.source = source;
    segmentStarts = null;
    segmentUrls = null;
    loadedSegment = -1;
    duration = C.TIME_UNSET;
    position = 0;
    since = -1;
    set(STATE_IDLE, playWhenReady);
  }

  public void prepare() {
    if (source == null) return;
    set(STATE_BUFFERING, playWhenReady);
    HttpUrl url = HttpUrl.parse(source.mediaItem.uri.toString());
    if (url == null) {
      fail("unsupported address " + source.mediaItem.uri);
      return;
    }
    fetch(url, body -> {
      if (source instanceof HlsMediaSource) readPlaylist(url, body);
      reach();
    });
  }

  public void seekTo(long positionMs) {
    position = Math.max(positionMs, 0);
    since = -1;
    if (state == STATE_READY || state == STATE_ENDED) reach();
  }

  public void stop() {
    cancel();
    set(STATE_IDLE, playWhenReady);
  }

  public void release() {
    cancel();
    listeners.clear();
    source = null;
    state = STATE_IDLE;
  }

  private void readPlaylist(HttpUrl base, String text) {
    segmentStarts = new ArrayList<>();
    segmentUrls = new ArrayList<>();
    long total = 0;
    long next = -1;
    // Only #EXTINF and URI lines count, so a master playlist yields no segments, a duration of 0
    // and an immediate end, while ExoPlayer loads one of its variant playlists.
    for (String line : text.split("\n")) {
      line = line.trim();
      if (line.startsWith("#EXTINF:")) {
        String seconds = line.substring(8).split(",")[0];
        next = Math.round(Double.parseDouble(seconds) * 1000);
      } else if (next >= 0 && !line.isEmpty() && !line.startsWith("#")) {
        segmentStarts.add(total);
        segmentUrls.add(base.resolve(line));
        total += next;
        next = -1;
      }
    }
    duration = total;
  }

  /** End of what is loaded: the loaded segment's end, or no end for a progressive file. */
  private long limit() {
    if (segmentStarts == null) return Long.MAX_VALUE;
    int nextSegment = loadedSegment + 1;
    return nextSegment < segmentStarts.size() ? segmentStarts.get(nextSegment) : duration;
  }

  private void onBoundary() {
    position = getCurrentPosition();
    since = -1;
    reach();
  }

  /** Plays on from the position: ends at the duration, or loads the segment under it first. */
  private void reach() {
    handler.removeCallbacks(boundary);
    if (segmentStarts == null) {
      set(STATE_READY, playWhenReady);
      return;
    }
    if (position >= duration) {
      set(STATE_ENDED, playWhenReady);
      return;
    }
    int segment = 0;
    while (segment + 1 < segmentStarts.size() && segmentStarts.get(segment + 1) <= position) segment++;
    if (segment == loadedSegment) {
      set(STATE_READY, playWhenReady);
      return;
    }
    final int wanted = segment;
    set(STATE_BUFFERING, playWhenReady);
    fetch(segmentUrls.get(wanted), body -> {
      loadedSegment = wanted;
      reach();
    });
  }

  private void set(int newState, boolean newPlayWhenReady) {
    position = getCurrentPosition();
    boolean changed = newState != state || newPlayWhenReady != playWhenReady;
    state = newState;
    playWhenReady = newPlayWhenReady;
    since = isPlaying() ? SystemClock.uptimeMillis() : -1;
    handler.removeCallbacks(boundary);
    if (isPlaying() && segmentStarts != null) handler.postDelayed(boundary, limit() - position);
    if (changed) {
      for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlayerStateChanged(playWhenReady, state);
    }
    if (isPlaying() != notifiedPlaying) {
      notifiedPlaying = isPlaying();
      for (Player.Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(notifiedPlaying);
    }
  }

  private void fail(String message) {
    cancel();
    set(STATE_IDLE, playWhenReady);
    for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(new PlaybackException(message));
  }

  private void cancel() {
    generation++;
    handler.removeCallbacks(boundary);
    if (call != null) call.cancel();
    call = null;
  }

  /** Loads url; the answer is handed on, on the main thread, unless a newer load or stop came first. */
  private void fetch(HttpUrl url, Consumer<String> then) {
    final int current = ++generation;
    call = source.dataSourceFactory.client.newCall(new Request.Builder().url(url).build());
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call c, IOException e) {
        post(() -> fail(url + ": " + e.getMessage()));
      }

      @Override
      public void onResponse(Call c, Response response) {
        try (Response r = response) {
          if (!r.isSuccessful()) {
            post(() -> fail(url + ": HTTP " + r.code()));
            return;
          }
          // The body is read whole into a string, where ExoPlayer streams bytes through its data
          // source.
          String body = r.body().string();
          post(() -> then.accept(body));
        } catch (IOException e) {
          onFailure(c, e);
        }
      }

      private void post(Runnable step) {
        handler.post(() -> {
          if (current == generation) step.run();
        });
      }
    });
  }
}
