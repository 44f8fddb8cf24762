/*
 * Robolectric tests of the player screen's remote and on-screen controls. Each test opens the
 * sample playlist through Start and drives it with Start.step. Since waitSeconds moves the fake
 * clock, timings such as the seek delay and the bar's timeout are checked to within tens of
 * milliseconds. The tests read the activity's fields directly, so renaming those fields breaks
 * them.
 */
package com.jalderen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.ev.player.model.VodVideo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.yby.v11.mercury.tv.R;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Start;

/**
 * Play/pause, episodes, seeking, the episode grid and leaving, on the sample, with keys sent
 * through the window as the remote sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private final Start screen = new Start();
  private NewPBMyPlayerActivity a;

  /** Opens the sample, changed by extra, and plays it for two seconds. */
  private void open(Consumer<Intent> extra) throws Exception {
    a = screen.open(Start.SAMPLE.resolve("playlist.json"), extra);
    screen.waitSeconds(2);
  }

  @After
  public void stop() {
    screen.stop();
  }

  /**
   * Checks the three signs of play state together: the player, the button's pause or play icon,
   * and the big pause overlay, which is hidden only while playing.
   */
  private void assertPlaying(boolean playing) {
    assertEquals(playing, a.player.isPlaying());
    int icon = shadowOf(a.playButton.getBackground()).getCreatedFromResId();
    assertEquals(playing ? R.drawable.bg_p_pause : R.drawable.bg_p_play, icon);
    assertEquals(playing ? View.GONE : View.VISIBLE, a.bigPauseLayout.getVisibility());
  }

  @Test
  public void playPauseKeysAndButtonsToggle() throws Exception {
    open(null);
    screen.step("DPAD_CENTER");
    assertPlaying(false);
    // Two seconds later the position must be unchanged, proving that playback stopped and not only
    // the icon.
    long position = a.player.getCurrentPosition();
    screen.waitSeconds(2);
    assertEquals(position, a.player.getCurrentPosition());
    screen.step("ENTER");
    assertPlaying(true);
    screen.step("MEDIA_PLAY_PAUSE");
    assertPlaying(false);
    screen.step("click:pause_big");
    assertPlaying(true);
    screen.step("click:foward_play");
    assertPlaying(false);
  }

  @Test
  public void episodesStopAtBothEndsAndAnEndedOneAdvances() throws Exception {
    open(i -> {
      // Keeps only the second and third episodes, so index 0 is ep2 and index 1 is the last one.
      ArrayList<VodVideo> list = (ArrayList<VodVideo>) i.getSerializableExtra("videolist");
      i.putExtra("videolist", new ArrayList<>(list.subList(1, 3)));
    });
    screen.step("click:foward_previous");
    assertTrue(a.url.endsWith("ep2.m3u8"));
    // ep2 runs 30 s and about 2 s have played, so 29 s more reaches its end and playback moves on
    // to ep3 by itself. Next on the last episode is then ignored.
    screen.waitSeconds(29);
    assertEquals(1, a.currentIndex);
    assertTrue(a.url.endsWith("ep3.m3u8"));
    assertEquals("Episode 3", a.nameText.getText().toString());
    screen.step("click:foward_next");
    assertEquals(1, a.currentIndex);
    // After 31 s the last episode ends with nothing after it, yet previous still starts ep2 again.
    screen.waitSeconds(31);
    assertEquals(Player.STATE_ENDED, a.player.getPlaybackState());
    assertEquals(1, a.currentIndex);
    screen.step("click:foward_previous");
    assertTrue(a.url.endsWith("ep2.m3u8"));
    screen.waitSeconds(1);
    assertTrue(a.player.isPlaying());
  }

  @Test
  public void seekShowsTheBarFirstThenStepsAndSeeksOnce() throws Exception {
    open(null);
    // The first arrow only shows the bar and leaves no seek pending (-1).
    screen.step("DPAD_RIGHT");
    long shownAt = SystemClock.uptimeMillis();
    long position = a.player.getCurrentPosition();
    assertEquals(View.VISIBLE, a.controlBar.getVisibility());
    assertEquals(-1, a.pendingSeekPosition);
    // The second press sets a target, and the progress bar jumps to it before any seek happens.
    screen.step("DPAD_RIGHT");
    int first = a.pendingSeekPosition;
    assertEquals(first, a.progressBar.getProgress());
    // Waits past the 200 ms gap under which presses are dropped, so LEFT counts and moves the
    // target back 15 s.
    screen.waitSeconds(0.3);
    screen.step("DPAD_LEFT");
    assertEquals(first - 15000, a.pendingSeekPosition);
    assertEquals(first - 15000, a.progressBar.getProgress());
    // The seek fires about 800 ms after the last press. At 0.79 s after it the player has simply
    // played on (0.3 + 0.79 = 1.09 s since the position was read); by 0.81 s the target has been
    // applied and cleared.
    screen.waitSeconds(0.79);
    assertEquals(position + 1090, a.player.getCurrentPosition(), 100);
    screen.waitSeconds(0.02);
    assertEquals(-1, a.pendingSeekPosition);
    assertEquals(first - 15000, a.player.getCurrentPosition(), 30);
    // The bar must still show 9.9 s after it appeared and be gone 0.2 s later, so it hides about
    // 10 s after showing even though presses followed.
    screen.waitSeconds((shownAt + 9900 - SystemClock.uptimeMillis()) / 1000.0);
    assertEquals(View.VISIBLE, a.controlBar.getVisibility());
    screen.waitSeconds(0.2);
    assertEquals(View.GONE, a.controlBar.getVisibility());
  }

  @Test
  public void seekTargetsAreClampedAndAnUnknownDurationBlocksSeeking() throws Exception {
    open(null);
    // About 2 s into the episode, a LEFT step would aim below zero, so the target is clamped to 0.
    screen.step("DPAD_LEFT");
    screen.step("DPAD_LEFT");
    assertEquals(0, a.pendingSeekPosition);
    screen.waitSeconds(1);
    screen.step("DPAD_RIGHT");
    screen.waitSeconds(0.25);
    screen.step("DPAD_RIGHT");
    // Two 15 s RIGHT steps from near the start would pass 30 s, so the target stops at 25000, 5 s
    // short of the 30 s episode.
    assertEquals(25000, a.pendingSeekPosition);
    screen.waitSeconds(1);
    screen.step("click:choiceTv");
    // Episode 4 is a progressive file with an unknown duration. There, arrows set no target and
    // the player just plays on for the second.
    screen.step("item:video_list:3");
    screen.waitSeconds(1);
    long position = a.player.getCurrentPosition();
    screen.step("DPAD_RIGHT");
    screen.step("DPAD_RIGHT");
    screen.waitSeconds(1);
    assertEquals(-1, a.pendingSeekPosition);
    assertEquals(position + 1000, a.player.getCurrentPosition(), 100);
  }

  @Test
  public void pressesUnder200msApartAreDropped() throws Exception {
    open(null);
    screen.step("DPAD_RIGHT");
    screen.step("DPAD_RIGHT");
    int first = a.pendingSeekPosition;
    screen.waitSeconds(0.1);
    // Gaps count from the last accepted press. A LEFT 0.1 s after it is dropped; the next LEFT,
    // 0.2 s after it, counts.
    screen.step("DPAD_LEFT");
    assertEquals(first, a.pendingSeekPosition);
    screen.waitSeconds(0.1);
    screen.step("DPAD_LEFT");
    assertEquals(first - 15000, a.pendingSeekPosition);
  }

  @Test
  public void theChoiceButtonAndRowToggleTheGridAndAPickPlays() throws Exception {
    open(null);
    screen.step("click:choiceTv");
    assertEquals(View.VISIBLE, a.gridLayout.getVisibility());
    screen.step("click:linear_choicetv");
    assertEquals(View.GONE, a.gridLayout.getVisibility());
    screen.step("click:choiceTv");
    // Picking the episode already playing leaves the grid open and playback running; picking
    // another closes the grid and switches to it.
    screen.step("item:video_list:0");
    assertEquals(View.VISIBLE, a.gridLayout.getVisibility());
    assertTrue(a.player.isPlaying());
    screen.step("item:video_list:2");
    assertEquals(View.GONE, a.gridLayout.getVisibility());
    assertEquals(2, a.currentIndex);
    assertTrue(a.url.endsWith("ep3.m3u8"));
    screen.step("click:choiceTv");
    assertEquals(View.VISIBLE, a.gridLayout.getVisibility());
  }

  @Test
  public void backClosesTheGridThenTheBarThenLeaves() throws Exception {
    open(null);
    // With both the grid and the bar open, BACK closes the grid first, then the bar, and only a
    // third press finishes the activity.
    screen.step("click:choiceTv");
    screen.step("DPAD_RIGHT");
    screen.step("BACK");
    assertEquals(View.GONE, a.gridLayout.getVisibility());
    assertEquals(View.VISIBLE, a.controlBar.getVisibility());
    screen.step("BACK");
    assertEquals(View.GONE, a.controlBar.getVisibility());
    assertFalse(a.isFinishing());
    screen.step("BACK");
    assertTrue(a.isFinishing());
  }

  @Test
  public void destroyReleasesThePlayerAndDropsEveryPendingTask() throws Exception {
    open(null);
    screen.step("DPAD_RIGHT");
    screen.step("DPAD_RIGHT");
    int target = a.pendingSeekPosition;
    CharSequence time = a.currentTimeText.getText();
    ExoPlayer player = a.player;
    // Pauses, stops and destroys in lifecycle order, then lets 40 s of clock pass so that every
    // scheduled seek, bar hide and time update would come due.
    screen.controller.pause().stop().destroy();
    screen.waitSeconds(40);
    assertNull(a.player);
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    // The unchanged target, visible flag and time text show that the pending tasks were removed,
    // not run.
    assertEquals(target, a.pendingSeekPosition);
    assertTrue(a.controlsVisible);
    assertEquals(time, a.currentTimeText.getText());
  }
}
