/*
 * Robolectric tests of the programme menu popup against the stub ProgrammeServer. They cover the
 * date and programme lists, the request made when a date is picked, the per-date cache, and what
 * happens on failure. Rows are read through Start.rows, so a highlighted date appears in
 * asterisks.
 */
package com.jalderen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import network.ApiClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import start.Start;

/** The programme menu, against the stub programme server. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
  private final Start screen = new Start();
  private NewPBMyPlayerActivity a;

  @After
  public void stop() {
    screen.stop();
  }

  private List<String> programmes() {
    return Start.rows(a.contentList);
  }

  @Test
  public void aPickedDateLoadsItsProgrammesAndAPickedProgrammePlays() throws Exception {
    a = screen.open(Start.SAMPLE.resolve("playlist.json"), null);
    // MENU attaches the popup, which starts out filled from the Intent's dates and listContent
    // programmes.
    screen.step("MENU");
    assertTrue(a.popView.isAttachedToWindow());
    assertEquals(List.of("2026-12-14", "2026-12-15"), Start.rows(a.dateGrid));
    assertEquals(List.of("18:00  Headlines", "18:30  Weather"), programmes());
    screen.step("item:main_date:1");
    // The pick fetches over HTTP, so the test keeps settling until three rows arrive.
    assertTrue(screen.until(() -> programmes().size() == 3));
    assertEquals(List.of("18:00  Markets", "18:20  Sport", "18:40  Culture"), programmes());
    assertEquals(List.of("2026-12-14", "*2026-12-15*"), Start.rows(a.dateGrid));
    // Programme row n plays episode n and closes the popup.
    screen.step("item:main_list_content:2");
    assertFalse(a.popView.isAttachedToWindow());
    assertEquals(2, a.currentIndex);
    assertTrue(a.url.endsWith("ep3.m3u8"));
  }

  @Test
  public void withoutDatesTheProgrammesShowAndOnePastTheEpisodesPlaysNothing() throws Exception {
    String programme = "{\"time\":\"20:00\",\"title\":\"Late\"}";
    // No dates and five programmes, while the sample playlist holds only four episodes.
    a = screen.open(Start.SAMPLE.resolve("playlist.json"), i -> i.putExtra("mDate", "[]")
        .putExtra("listContent", "[" + String.join(",", Collections.nCopies(5, programme)) + "]"));
    screen.step("MENU");
    assertEquals(5, programmes().size());
    // Row 4 has no episode to play, so the popup stays open and the index stays 0.
    screen.step("item:main_list_content:4");
    assertTrue(a.popView.isAttachedToWindow());
    assertEquals(0, a.currentIndex);
  }

  @Test
  public void aSecondPickOfADateIsAnsweredFromTheCache() throws Exception {
    a = screen.open(Start.SAMPLE.resolve("playlist.json"), null);
    screen.step("MENU");
    screen.step("item:main_date:1");
    assertTrue(screen.until(() -> programmes().size() == 3));
    screen.step("item:main_date:0");
    assertTrue(screen.until(() -> programmes().size() == 2));
    screen.step("item:main_date:1");
    // The repeated pick shows three rows at once, without waiting, and the server counts only the
    // first two requests.
    assertEquals(3, programmes().size());
    assertEquals(2, screen.server.programmeRequests.get());
  }

  @Test
  public void aFailedRequestKeepsTheListAndAnUnusableAnswerEmptiesIt() throws Exception {
    a = screen.open(Start.SAMPLE.resolve("playlist.json"),
        i -> i.putExtra("mDate", "[{\"date\":\"2026-12-15\"},{\"date\":\"1999-01-01\"}]"));
    int closedPort;
    // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
    // request fails to connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    ApiClient.serverUrl = "http://127.0.0.1:" + closedPort;
    screen.step("MENU");
    screen.step("item:main_date:0");
    assertTrue(screen.until(() -> ShadowLog.getLogsForTag("NetUtils").stream()
        .anyMatch(log -> log.msg.startsWith("getItemsByIdAndDate failed"))));
    // Settles once more, so that any late main-thread update would show before the list is
    // checked.
    screen.settle();
    assertEquals(List.of("18:00  Headlines", "18:30  Weather"), programmes());
    // Restores the stub server. The second date's answer must empty the list, and only this
    // request reaches the server.
    ApiClient.serverUrl = screen.server.url();
    screen.step("item:main_date:1");
    assertTrue(screen.until(() -> programmes().isEmpty()));
    assertEquals(1, screen.server.programmeRequests.get());
  }
}
