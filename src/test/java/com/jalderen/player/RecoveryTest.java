/*
 * Robolectric tests of the player's recovery paths on real loads from the stub server. They cover
 * a start error retried through DnsResolver and CustomDns, a failed resolve, a stall retried once
 * after 30 s, and a midway error that rebuilds the source. Progress is checked by counting
 * NetUtils log lines, which mark each recovery step.
 */
package com.jalderen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.Player;

import dns.CustomDns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import network.NetUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import start.Start;

/** Recovery from stalls and load errors, on real loads from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private final Start screen = new Start();
  private NewPBMyPlayerActivity a;

  @Before
  public void forgetHosts() {
    // hostIps is static and outlives a test, so an address left by an earlier test would change
    // which route is taken.
    NetUtils.hostIps.clear();
  }

  @After
  public void stop() {
    screen.stop();
  }

  private static long logged(String start) {
    return ShadowLog.getLogsForTag("NetUtils").stream().filter(log -> log.msg.startsWith(start)).count();
  }

  private void open(int index) throws Exception {
    a = screen.open(Start.SAMPLE.resolve("broken.json"), i -> i.putExtra("index", index));
  }

  @Test
  public void anErrorAtTheStartTriesTheDnsRouteOncePerEpisode() throws Exception {
    open(1);
    // The start error leads to one resolve of localhost and one replay with dns=true. After that,
    // the player's client uses CustomDns.
    assertTrue(screen.until(() -> logged("step other") == 1));
    assertEquals("127.0.0.1", NetUtils.hostIps.get("localhost"));
    assertEquals(1, logged("step host: localhost"));
    assertEquals(1, logged("step now play: " + a.url + ",dns=true"));
    assertEquals(1, ShadowLog.getLogsForTag("CrashReport").size());
    assertTrue(a.httpClient.dns() instanceof CustomDns);
    // The next episode keeps the CustomDns client and plays.
    screen.step("click:foward_next");
    assertTrue(a.httpClient.dns() instanceof CustomDns);
    screen.waitSeconds(2);
    assertTrue(a.player.isPlaying());
  }

  @Test
  public void aFailedResolveRetriesNothing() throws Exception {
    open(3);
    // When resolving fails, the screen only logs: there is a single play attempt and the player
    // stays idle.
    assertTrue(screen.until(() -> logged("step:pbplay dns parse error") == 1));
    screen.waitSeconds(1);
    assertEquals(1, logged("step now play"));
    assertEquals(Player.STATE_IDLE, a.player.getPlaybackState());
  }

  @Test
  public void aLoadStillPendingAfter30sIsRetriedOnceAndARecoveredOneIsLeftAlone() throws Exception {
    open(2);
    screen.waitSeconds(10.5);
    assertEquals(10000, a.player.getCurrentPosition());
    // The position is stuck at 10 s, and the stall check must fire once, between 39.9 s and 40.1
    // s, about 30 s later.
    screen.waitSeconds(29.4);
    assertEquals(0, logged("检测到长时间缓冲卡顿"));
    screen.waitSeconds(0.2);
    assertEquals(1, logged("检测到长时间缓冲卡顿"));
    assertEquals(2, logged("step now play"));
    screen.waitSeconds(1);
    assertTrue(a.player.isPlaying());
    // The retry plays from near the start again.
    assertEquals(1000, a.player.getCurrentPosition(), 100);
  }

  @Test
  public void anErrorMidwayRebuildsTheSourceAndResumesAtThePosition() throws Exception {
    // A copy of episode 1 with only its first segment is served from a temp folder, so loading
    // fails at 10 s until seg1 is added.
    Path media = Files.createDirectories(temp.getRoot().toPath().resolve("media"));
    Files.copy(Start.SAMPLE.resolve("media/ep1.m3u8"), media.resolve("ep1.m3u8"));
    Files.copy(Start.SAMPLE.resolve("media/seg0.ts"), media.resolve("seg0.ts"));
    screen.folder = temp.getRoot().toPath();
    a = screen.open(Start.SAMPLE.resolve("playlist.json"), null);
    screen.waitSeconds(9.9);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The load error comes from a real-time loader thread, so the loop idles the main looper
    // without moving the clock until the refresh at 10000 is logged.
    while (logged("检测到异常，强制刷新，位置: 10000") == 0) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Files.copy(Start.SAMPLE.resolve("media/seg1.ts"), media.resolve("seg1.ts"));
    screen.settle();
    assertEquals(2, logged("step now play"));
    assertEquals(Player.STATE_READY, a.player.getPlaybackState());
    screen.waitSeconds(1);
    // Once seg1 exists, the rebuilt source resumes where it failed: 10 s plus the second just
    // waited.
    assertEquals(11000, a.player.getCurrentPosition(), 100);
  }
}
