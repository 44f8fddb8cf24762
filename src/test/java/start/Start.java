/*
 * Test harness and command-line entry point for the player screen. It serves a folder with
 * ProgrammeServer, points ApiClient at it, builds the activity from a playlist JSON, and drives it
 * with keys, clicks, item picks and clock steps. Each test creates its own Start, calls open
 * first, then step, waitSeconds, settle or until, and must call stop afterwards to shut the
 * server. Robolectric's main looper is paused, so nothing on it runs until idle or idleFor; settle
 * also waits in real time for the player's HTTP calls.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ev.player.model.VodVideo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalderen.player.NewPBMyPlayerActivity;
import com.yby.v11.mercury.tv.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import network.ApiClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import server.ProgrammeServer;

/**
 * The README's start: serves stubs/sample, opens the screen on a playlist file (-Dplaylist, else
 * the sample) and carries out -Dsteps, printing what the screen shows after each. A step is a key
 * by its KeyEvent name (MENU or KEYCODE_MENU), click:ID, item:ID:POSITION or wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * A relative path, so the working directory must contain stubs/sample.
   */
  public static final Path SAMPLE = Paths.get("stubs", "sample");
  /** The folder that the stub server serves. */
  public Path folder = SAMPLE;
  public ProgrammeServer server;
  /**
   * Counts the NetUtils log lines that line() has already printed, so each call shows only new
   * ones.
   */
  private int logsShown;
  public NewPBMyPlayerActivity activity;
  public ActivityController<NewPBMyPlayerActivity> controller;

  @Test
  public void run() throws Exception {
    open(Paths.get(System.getProperty("playlist", SAMPLE.resolve("playlist.json").toString())), null);
    System.out.println("open -> " + line());
    // Steps split on spaces or commas; the empty piece left by a leading separator is skipped.
    for (String step : System.getProperty("steps", "").split("[\\s,]+")) {
      if (step.isEmpty()) continue;
      step(step);
      System.out.println(step + " -> " + line());
    }
  }

  @After
  public void stop() {
    // server is still null if open never ran.
    if (server != null) server.stop();
  }

  /** Starts the stub server and opens the screen on playlist; extra may change the Intent first. */
  public NewPBMyPlayerActivity open(Path playlist, Consumer<Intent> extra) throws Exception {
    server = new ProgrammeServer(folder);
    // Every later programme request from the screen goes to this server.
    ApiClient.serverUrl = server.url();
    JsonObject json = JsonParser.parseString(Files.readString(playlist)).getAsJsonObject();
    JsonArray videos = json.getAsJsonArray("videolist");
    for (JsonElement video : videos) {
      String url = video.getAsJsonObject().get("url").getAsString();
      // A url without a colon counts as relative, so "media/ep1.m3u8" becomes the server URL plus
      // "/media/ep1.m3u8". Absolute and file: urls pass unchanged.
      if (!url.contains(":")) video.getAsJsonObject().addProperty("url", server.url() + "/" + url);
    }
    ArrayList<VodVideo> list = new Gson().fromJson(videos, new TypeToken<ArrayList<VodVideo>>() {
    }.getType());
    Intent intent = new Intent()
        .putExtra("videolist", list)
        .putExtra("programName", json.get("programName").getAsString())
        .putExtra("index", json.get("index").getAsInt())
        .putExtra("now_rid", json.get("now_rid").getAsString())
        .putExtra("mDate", json.get("mDate").toString())
        .putExtra("listContent", json.get("listContent").toString());
    // Runs last, so a test can override any extra, as MenuTest does for mDate.
    if (extra != null) extra.accept(intent);
    // setup() runs create, start, resume and makes the window visible.
    controller = Robolectric.buildActivity(NewPBMyPlayerActivity.class, intent).setup();
    activity = controller.get();
    // Lets the first loads and posted tasks finish before the caller looks.
    settle();
    return activity;
  }

  public void step(String step) {
    // For example, "item:video_list:2" splits into the id video_list and position 2; a key name
    // has no colon.
    String[] parts = step.split(":");
    if (parts[0].equals("wait")) {
      waitSeconds(Double.parseDouble(parts[1]));
    } else if (parts[0].equals("click")) {
      view(parts[1]).performClick();
    } else if (parts[0].equals("item")) {
      AdapterView<?> list = (AdapterView<?>) view(parts[1]);
      int position = Integer.parseInt(parts[2]);
      // Fires the list's item-click listener with the adapter's id for that row; no row view is
      // passed.
      list.performItemClick(null, position, list.getAdapter().getItemId(position));
    } else {
      // "MENU" and "KEYCODE_MENU" both map to KEYCODE_MENU, and an unknown name gives
      // KEYCODE_UNKNOWN.
      key(KeyEvent.keyCodeFromString(step.startsWith("KEYCODE_") ? step : "KEYCODE_" + step));
    }
    // Each step ends settled, so its effects show in the next assertion.
    settle();
  }

  /** A press as the remote sends it: down, then up, through the window. */
  public void key(int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  public View view(String idName) {
    int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    View view = activity.findViewById(id);
    // Popup views are not in the activity's window, so a miss falls back to popView.
    return view != null || activity.popView == null ? view : activity.popView.findViewById(id);
  }

  /**
   * Advances the screen's clock by seconds, one due task at a time; the player's loads finish in
   * real time between tasks, but for those the stub server holds.
   */
  public void waitSeconds(double seconds) {
    // SystemClock here is Robolectric's fake clock, which only idleFor moves.
    long end = SystemClock.uptimeMillis() + Math.round(seconds * 1000);
    while (SystemClock.uptimeMillis() < end) {
      Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
      // Jumps to the next due task, or to end when none is queued; an overdue task runs at once.
      // For example, with now at 1000, end at 3000 and a task at 1500, it idles 500 ms, runs the
      // task, settles, and repeats.
      long to = next.isZero() ? end : Math.min(Math.max(next.toMillis(), SystemClock.uptimeMillis()), end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - SystemClock.uptimeMillis()));
      // Settling after each task lets callbacks from the player's real threads land before the
      // clock moves on.
      settle();
    }
  }

  /** Runs what is due on the main thread until the player's loads and other threads have answered. */
  public void settle() {
    // Two seconds of real time at most, so a call that never ends cannot hang the test.
    long deadline = System.nanoTime() + 2_000_000_000L;
    do {
      sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    } while (activity != null && activity.httpClient != null && System.nanoTime() < deadline
        && activity.httpClient.dispatcher().runningCalls().stream()
            .anyMatch(call -> !call.request().url().encodedPath().startsWith("/hold/")));
    // One more pass runs the callbacks posted by the calls that just finished.
    sleep(10);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Settles until condition holds, for at most two seconds of real time. */
  public boolean until(BooleanSupplier condition) {
    // Each settle sleeps at least 20 ms of real time.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle();
    return condition.getAsBoolean();
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** One line of what the screen shows. */
  public String line() {
    NewPBMyPlayerActivity a = activity;
    StringBuilder out = new StringBuilder();
    // The episode is shown 1-based, for example "episode 2/4".
    out.append("episode ").append(a.currentIndex + 1).append('/').append(a.videoList.size());
    if (a.currentVideo != null) out.append(" \"").append(a.currentVideo.getName()).append('"');
    out.append(" time ").append(a.currentTimeText.getText()).append('/').append(a.totalTimeText.getText());
    // The drawable resource that the play button was built from tells which icon is showing.
    int icon = shadowOf(a.playButton.getBackground()).getCreatedFromResId();
    out.append(" button ").append(icon == R.drawable.bg_p_pause ? "Pause" : "Play");
    out.append(" | name ").append(shown(a.nameText)).append(" \"").append(a.nameText.getText()).append('"');
    out.append(", bar ").append(shown(a.controlBar)).append(", grid ").append(shown(a.gridLayout));
    out.append(", big pause ").append(shown(a.bigPauseLayout)).append(", buffering ").append(shown(a.bufferLayout));
    boolean popup = a.popView != null && a.popView.isAttachedToWindow();
    out.append(", popup ").append(popup ? "shown" : "hidden");
    if (popup) {
      out.append(" [dates ").append(rows(a.dateGrid)).append("; programmes ").append(rows(a.contentList)).append(']');
    }
    if (ShadowToast.getTextOfLatestToast() != null) out.append(", notice \"").append(ShadowToast.getTextOfLatestToast()).append('"');
    if (a.isFinishing()) out.append(", finished");
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NetUtils");
    Map<String, Integer> news = new LinkedHashMap<>();
    // Only lines logged since the previous call are shown, merged: the same message three times
    // prints once with "(x3)". LinkedHashMap keeps them in first-seen order.
    for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) news.merge(log.msg, 1, Integer::sum);
    logsShown = logs.size();
    news.forEach((msg, n) -> out.append("\n    log: ").append(msg).append(n > 1 ? " (x" + n + ")" : ""));
    return out.toString();
  }

  private static String shown(View view) {
    return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
  }

  /** The rows of a list as they show, the highlighted one in asterisks. */
  public static List<String> rows(AdapterView<?> list) {
    List<String> rows = new ArrayList<>();
    ListAdapter adapter = (ListAdapter) list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      // Builds each row fresh through the adapter, so rows show even when the list has not laid
      // them out.
      TextView row = (TextView) adapter.getView(i, null, list);
      // TextAdapter paints unmarked rows transparent, so any alpha above 0 means the row is
      // highlighted.
      boolean marked = ((android.graphics.drawable.ColorDrawable) row.getBackground()).getAlpha() > 0;
      rows.add(marked ? "*" + row.getText() + "*" : row.getText().toString());
    }
    return rows;
  }
}
