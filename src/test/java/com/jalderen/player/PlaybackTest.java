/*
 * Robolectric tests of starting playback from the Intent. They cover the chosen episode, its time
 * labels, buffering, an unknown duration, and inputs that are refused, using the sample and broken
 * playlists served through Start.
 */
package com.jalderen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import start.Start;
import timeutil.TimeFormatter;

/** Opening the screen plays the episode at index. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private final Start screen = new Start();

  @After
  public void stop() {
    screen.stop();
  }

  @Test
  public void opensAndPlaysTheEpisodeAtIndex() throws Exception {
    NewPBMyPlayerActivity a = screen.open(Start.SAMPLE.resolve("playlist.json"), i -> i.putExtra("index", 1));
    assertEquals("Evening News", a.nameText.getText().toString());
    assertTrue(a.url.endsWith("/media/ep2.m3u8"));
    screen.waitSeconds(3);
    assertTrue(a.player.isPlaying());
    assertEquals("00:30", a.totalTimeText.getText().toString());
    // About 2.5 s has played by now, within 600 ms. The time label must match the bar as formatted
    // by TimeFormatter.
    assertEquals(2500, a.progressBar.getProgress(), 600);
    assertEquals(TimeFormatter.format(a.progressBar.getProgress()), a.currentTimeText.getText().toString());
  }

  @Test
  public void showsBufferingWhileASegmentIsLoading() throws Exception {
    NewPBMyPlayerActivity a = screen.open(Start.SAMPLE.resolve("broken.json"), i -> i.putExtra("index", 2));
    assertEquals(View.GONE, a.bufferLayout.getVisibility());
    // The segments play until 10 s. The position then stops at 10000 while the next load is
    // pending, and the buffering view shows.
    screen.waitSeconds(10.5);
    assertEquals(View.VISIBLE, a.bufferLayout.getVisibility());
    assertEquals(10000, a.player.getCurrentPosition());
  }

  @Test
  public void progressiveFilePlaysWithUnknownDuration() throws Exception {
    NewPBMyPlayerActivity a = screen.open(Start.SAMPLE.resolve("playlist.json"), i -> i.putExtra("index", 3));
    screen.waitSeconds(2);
    assertTrue(a.player.isPlaying());
    // -9223372036854775807 is ExoPlayer's C.TIME_UNSET, its value for an unknown duration.
    assertEquals(-9223372036854775807L, a.player.getDuration());
    assertEquals(2000, a.player.getCurrentPosition(), 100);
  }

  @Test
  public void indexPastTheListClosesTheScreen() throws Exception {
    // The playlist has four episodes, indexes 0 to 3, so 4 is past the end.
    NewPBMyPlayerActivity a = screen.open(Start.SAMPLE.resolve("playlist.json"), i -> i.putExtra("index", 4));
    assertTrue(a.isFinishing());
  }

  @Test
  public void urlThatIsNotHttpShowsANoticeAndLoadsNothing() throws Exception {
    // A file: address is refused with a "check:" notice; no HTTP client is built and the player
    // stays idle.
    NewPBMyPlayerActivity a = screen.open(Start.SAMPLE.resolve("broken.json"), i -> i.putExtra("index", 4));
    assertEquals("check:file:///sdcard/film.mp4", ShadowToast.getTextOfLatestToast());
    assertNull(a.httpClient);
    assertEquals(Player.STATE_IDLE, a.player.getPlaybackState());
  }
}
