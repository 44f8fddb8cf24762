/*
 * Plays a list of video entries full-screen with ExoPlayer and is driven by a TV remote; the list
 * and the starting index come from the launching Intent. onCreate reads the extras, binds the
 * views, builds a main-thread message handler and the player, starts the chosen entry, and then
 * starts a progress tick that reposts itself every second. Show and hide changes for the
 * buffering, big-pause and episode-grid views are sent to messageHandler as Boolean messages.
 * delayHandler runs delayed work: hiding the control bar, debounced seeks, and a 30-second
 * buffering watchdog that restarts playback. A menu popup lists dates and their items, fetching
 * each date's items through ApiClient and caching them by rid plus date.
 */
package com.jalderen.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import notice.Notice;

import com.ev.player.model.VodVideo;
import com.example.zhouwei.library.CustomPopWindow;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalderen.model.DateModel;
import com.jalderen.model.ItemModel;
import com.tencent.bugly.crashreport.CrashReport;
import com.yby.v11.mercury.tv.R;

import dns.CustomDns;

import network.ApiClient;
import network.DnsResolver;
import network.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import playlist.DateAdapter;
import playlist.ItemAdapter;

import timeutil.TimeFormatter;

import vodlist.VideoAdapter;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class NewPBMyPlayerActivity extends Activity {
  public PlayerView playerView;
  public ExoPlayer player;
  public Context context;
  /**
   * Written only by msgDelay messages.
   */
  public boolean active = true;
  public View osdContainer;
  public RelativeLayout bufferLayout;
  /**
   * Index into videoList of the entry being played; it is 0 when the "index" extra is absent.
   */
  public int currentIndex;
  public VodVideo currentVideo;
  public List<VodVideo> videoList;
  public ImageButton choiceButton;
  public GridView videoGrid;
  /**
   * Flipped in the same step that sends msgVideoGridVisible, so it can be ahead of the view's real
   * visibility until the handler has run.
   */
  public boolean videoGridShown = false;
  public LinearLayout gridLayout;
  public VideoAdapter videoAdapter;
  public LinearLayout controlBar;
  public SeekBar progressBar;
  public TextView currentTimeText, totalTimeText, nameText, fileNameText;
  public ImageButton prevButton, playButton, nextButton;
  /**
   * Created at the end of bindViews, so anything that posts to it relies on initViews having run
   * first.
   */
  public Handler delayHandler;
  public Runnable hideControlsTask;
  public String programName = ""; // 单片名


  public RelativeLayout bigPauseLayout;
  public LinearLayout choiceLayout;


  /**
   * Address of the current entry, set by startPlayback and playCurrentVideo and read by
   * preparePlayback, isHostResolved and the error listener.
   */
  public String url = null;
  public OkHttpDataSource.Factory dataSourceFactory;
  public OkHttpClient httpClient;
  /**
   * One-shot flag for the error listener's custom-DNS fallback; playCurrentVideo resets it, so
   * each entry gets one attempt.
   */
  public boolean dnsEnabled;
  public Handler messageHandler;

  /**
   * Posted 30 seconds after buffering starts, or after a seek that leaves the player buffering; it
   * is removed on READY and on every new seek press, so it only fires when buffering lasts the
   * full 30 seconds.
   */
  public Runnable bufferStallTask = () -> onBufferStalled(); // 用于监听播放器卡顿

  // 状态控制
  public boolean controlsVisible = false;

  public CustomPopWindow popupWindow;
  public View popView;
  /**
   * Each left or right press moves the position by 15 × 1000 = 15000 ms.
   */
  public int seekStepSeconds = 15;
  /**
   * While true, the progress tick leaves the SeekBar and time text alone, so a previewed seek
   * target is not overwritten. resetSeekTask clears it 2 seconds after the seek is sent, and a
   * finished touch drag clears it at once.
   */
  public boolean seeking = false;
  /**
   * Wall-clock millis of the last seek press that was accepted, used for the 200 ms debounce in
   * seekBy.
   */
  public long lastSeekTime = 0;
  public Runnable pendingSeek = null;
  /**
   * Target in ms built up over quick presses; -1 means no seek is pending.
   */
  public int pendingSeekPosition = -1;
  public Runnable resetSeekTask = () -> {
    seeking = false;
  };

  /**
   * Target of a touch drag on the SeekBar, kept apart from the key-driven pendingSeekPosition.
   */
  public int seekPosition;


  public GridView dateGrid;
  public ListView contentList;
  /**
   * Stays -1 until a date is picked in the popup.
   */
  public int selectedDateIndex = -1;
  public String currentDate = null; // 当前选中的日期
  /**
   * Taken from the Intent; dates and listContent hold JSON text that is parsed each time the popup
   * opens.
   */
  public String nowRid, dates, listContent;

  public List<DateModel> dateList;

  public DateAdapter dateAdapter;
  public ItemAdapter itemAdapter;
  public List<ItemModel.Data> items = new ArrayList<>();

  /**
   * Keyed by nowRid and the date string joined with nothing between them, as cacheKey builds it.
   */
  public HashMap<String, List<ItemModel.Data>> itemCache = new HashMap<>();

  /**
   * The what codes for messageHandler; every visibility message carries a Boolean in obj.
   */
  public final int msgDelay = 1;
  public final int msgBufferVisible = 4;
  public final int msgControlsVisible = 5;
  public final int msgBigPauseVisible = 6;
  public final int msgVideoGridVisible = 7;
  public final int msgProgressTick = 8;


  /**
   * Picking the entry that is already playing does nothing; any other pick hides the grid and
   * restarts playback on the new entry.
   */
  private void onVideoGridItemSelected(AdapterView parent, View view, int position, long id) {
    if (currentIndex == position)
      return;

    currentIndex = position;
    currentVideo = videoList.get(currentIndex);
    setVideoGridVisible(false);
    videoGridShown = false;
    playCurrentVideo();
  }

  /**
   * Checks the state again, so a watchdog that fires after buffering has already ended does
   * nothing.
   */
  private void onBufferStalled() {
    // 2 为缓冲中状态
    if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
      NetUtils.log("检测到长时间缓冲卡顿，强制刷新...");
      // 重试播放
      retryPlayback();
    }
  }

  /**
   * Runs 800 ms after the last seek press and sends a single seekTo for the built-up target.
   * seekBy removed the stall watchdog, so it is armed again here if the player is buffering. The
   * 2-second resetSeekTask gives the player time to report the new position before the progress
   * tick writes to the SeekBar again.
   */
  private void applyPendingSeek() {
    if (player != null) {
      NetUtils.log(">>> 发送真正的 Seek 指令: " + pendingSeekPosition);
      // 这里才执行真正的跳转，且只跳转一次
      player.seekTo(pendingSeekPosition);
      if (player.getPlaybackState() == Player.STATE_BUFFERING) {
        delayHandler.postDelayed(bufferStallTask, 30 * 1000);
      }
    }
    // 清理状态
    pendingSeekPosition = -1;
    pendingSeek = null;
    delayHandler.removeCallbacks(resetSeekTask);
    delayHandler.postDelayed(resetSeekTask, 2000);
  }

  /**
   * Hides the overlay first; togglePlayPause then shows it again only if the player was still
   * playing.
   */
  private void onPauseBigClicked(View v) {
    setBigPauseVisible(false);
    togglePlayPause();

  }


  // 播放下一集
  public final void playNext() {
    // Does nothing on the last entry; otherwise it starts the next entry and hides the control
    // bar.
    if (currentIndex < videoList.size() - 1) {
      currentIndex++;
      currentVideo = videoList.get(currentIndex);
      playCurrentVideo();
      hideControlBar();
    }
  }

  /**
   * The decision comes from isPlaying, so a buffering player that has playWhenReady set counts as
   * not playing, and a press sets playWhenReady true again.
   */
  public void togglePlayPause() {
    if (player != null) {
      if (player.isPlaying()) {
        playButton.setBackgroundResource(R.drawable.bg_p_play);
        player.setPlayWhenReady(false);
        setBigPauseVisible(true);
      } else {
        playButton.setBackgroundResource(R.drawable.bg_p_pause);
        player.setPlayWhenReady(true);
        setBigPauseVisible(false);
      }
    }
  }

  // 播放上一集
  public final void playPrevious() {
    // Does nothing on the first entry.
    if (currentIndex > 0) {
      currentIndex--;
      currentVideo = videoList.get(currentIndex);
      playCurrentVideo();
      hideControlBar();
    }
  }

  /**
   * Removes any pending hide before posting a new one, so repeated calls push the 10-second hide
   * back instead of stacking.
   */
  public final void showControlsTemporarily() {
    cancelHideControls();
    delayHandler.postDelayed(hideControlsTask, 10 * 1000);
  }

  /**
   * Example with a 600000 ms duration and the SeekBar at 100000: two right presses more than 200
   * ms apart build up 115000, then 130000, because the second press starts from the pending value;
   * only seekTo(130000) is sent, 800 ms after the last press.
   */
  public void seekBy(boolean isRight) {
    if (player == null)
      return;

    long duration = player.getDuration();

    // 如果时长无效，直接拦截 Seek
    if (duration <= 0 || duration == C.TIME_UNSET) {
      NetUtils.log("Seek被拦截: 时长未知");
      return;
    }

    // 1. 高频防抖
    long currentTime = System.currentTimeMillis();
    // Presses that come within 200 ms of the last accepted one are dropped, and they do not reset
    // the timer.
    if (currentTime - lastSeekTime < 200) {
      return;
    }
    lastSeekTime = currentTime;
    // A new seek cancels the stall watchdog; applyPendingSeek arms it again if needed.
    delayHandler.removeCallbacks(bufferStallTask);

    // 2. 计算位置 (UI 模拟)
    int totalDuration = (int) duration;
    // 获取基准位置：优先取 pending，否则取 SeekBar 当前位置
    int baseProgress = (pendingSeekPosition != -1) ? pendingSeekPosition : progressBar.getProgress();

    int targetPos;
    if (isRight) {
      targetPos = baseProgress + (seekStepSeconds * 1000);
    } else {
      targetPos = baseProgress - (seekStepSeconds * 1000);
    }
    // The order of the clamps matters. From 590000 with a 600000 duration, a right press gives
    // 605000, which is clamped to 595000, five seconds short of the end. If the duration is under
    // 5000, that result is negative, and the next check turns it into 0.
    if (targetPos >= totalDuration)
      targetPos = totalDuration - 5000;
    if (targetPos <= 0)
      targetPos = 0;

    // 3. 记录并 UI 刷新
    pendingSeekPosition = targetPos;
    // The SeekBar's max is the duration in ms (set on READY), so the target is written to it
    // directly as a preview.
    progressBar.setProgress(targetPos);
    currentTimeText.setText(TimeFormatter.format(targetPos));
    seeking = true;
    showControlBar();

    // 4. 防抖发送
    if (pendingSeek != null) {
      delayHandler.removeCallbacks(pendingSeek);
    }

    pendingSeek = () -> applyPendingSeek();
    delayHandler.postDelayed(pendingSeek, 800);
  }


  /**
   * The Handler has no explicit looper and is built in onCreate, so the view change runs on the
   * main thread.
   */
  public final void setBigPauseVisible(boolean isVisible) {
    Message message = new Message();
    message.obj = isVisible;
    message.what = msgBigPauseVisible;
    messageHandler.sendMessage(message);
  }


  /**
   * Focus moves to the progress bar so that D-pad left and right seek from now on. It cancels any
   * pending auto-hide; callers that want the bar to hide themselves call showControlsTemporarily
   * next.
   */
  public final void showControlBar() {
    if (!controlsVisible) {
      controlsVisible = true;
      controlBar.setVisibility(View.VISIBLE);
      nameText.setVisibility(View.VISIBLE);
      progressBar.requestFocus();
      cancelHideControls();
    }
  }

  public final void setVideoGridVisible(boolean isVisible) {
    Message message = new Message();
    message.what = msgVideoGridVisible;
    message.obj = isVisible;
    messageHandler.sendMessage(message);
  }

  public final void onControlsChanged(boolean isVisible) {
    // 当前不做处理
  }


  public final void cancelHideControls() {
    delayHandler.removeCallbacks(hideControlsTask);
  }

  /**
   * Each call inflates a fresh view and parses both JSON strings again; the local lists hide the
   * fields of the same name, and setupPopup copies the date list into the field. The popup is
   * 1000×700 and centred over osdContainer.
   */
  public final void showPopup(String dates, String contents) {
    popView = LayoutInflater.from(this).inflate(R.layout.pop_list_pb, null);
    Gson gson = new Gson();
    List<DateModel> dateList = gson.fromJson(dates, new TypeToken<List<DateModel>>() {
    }.getType());
    List<ItemModel.Data> items = gson.fromJson(contents, new TypeToken<List<ItemModel.Data>>() {
    }.getType());

    setupPopup(popView, dateList, items);
    popupWindow = new CustomPopWindow.PopupWindowBuilder(this)
        .setView(popView)
        .enableBackgroundDark(true)
        .setBgDarkAlpha(0.5f)
        .setFocusable(true)
        .size(1000, 700)
        .create()
        .showAtLocation(osdContainer, Gravity.CENTER, 0, 0);

  }

  public final void showBuffering(boolean isBuffering) {
    Message message = new Message();
    message.what = msgBufferVisible;
    message.obj = isBuffering;
    messageHandler.sendMessage(message);
  }

  /**
   * Example: hasHost is true and the existing client uses Dns.SYSTEM, so a client and factory with
   * CustomDns are built. When hasHost is false and the client already uses the system resolver,
   * both are reused. A URL that does not start with "http" only shows a notice and loads nothing.
   */
  public final void preparePlayback(boolean hasHost) {
    if (url != null && url.startsWith("http")) {
      NetUtils.log("step now play: " + url + ",dns=" + hasHost);
      // The HTTP client and the data source factory are rebuilt only on first use or when the DNS
      // mode differs from the current client's. Both are replaced together so the factory always
      // wraps the current client.
      if (httpClient == null || hasHost != (httpClient.dns() instanceof CustomDns)) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .dns(hasHost ? new CustomDns() : Dns.SYSTEM)
            .connectTimeout(15, TimeUnit.SECONDS) // 保持连接超时
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true);

        this.httpClient = clientBuilder.build();
        this.dataSourceFactory = new OkHttpDataSource.Factory(httpClient);
      }

      MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));

      // The test is on the end of the whole string, so a URL with a query string after ".m3u8" is
      // loaded as progressive media.
      if (url.endsWith(".m3u8")) {
        // 使用 Factory 的标准 API 构建 HlsMediaSource
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
      } else {
        // 非 HLS 地址
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
      }

      // The player starts on its own once it reaches READY.
      player.prepare();
      player.setPlayWhenReady(true); // 自动播放
    } else {
      Notice.show("check:" + url);
    }
  }

  public final void startPlayback() {


    // This is the case when the index extra was not below the list size, since readIntentExtras
    // then leaves currentVideo null.
    if (currentVideo == null) {
      NetUtils.log("错误: 视频信息为空");
      finish();
      return;
    }

    // 准备媒体源
    url = currentVideo.getUrl();
    boolean hasHost = isHostResolved();
    preparePlayback(hasHost);
  }

  /**
   * True only for an http(s) URL whose host has a non-empty address in NetUtils.hostIps;
   * preparePlayback uses the result to choose CustomDns.
   */
  public final boolean isHostResolved() {
    boolean hasHost = false;
    if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      String ip = NetUtils.hostIps.get(host);

      if (!TextUtils.isEmpty(ip)) {
        hasHost = true;
      }
    }
    return hasHost;
  }


  /**
   * Resetting dnsEnabled gives the new entry its own DNS fallback attempt. The initial title from
   * programName is replaced here by the entry's name.
   */
  public final void playCurrentVideo() {
    if (currentVideo == null) return;
    dnsEnabled = false;
    nameText.setText(currentVideo.getName());
    url = currentVideo.getUrl();

    NetUtils.log("切换到第 " + (currentIndex + 1) + " 集");
    retryPlayback();

  }

  /**
   * onControlsChanged is an empty hook, so only the grid toggle has any effect.
   */
  public final void toggleVideoGrid() {
    onControlsChanged(true);
    setVideoGridVisible(!videoGridShown);
    videoGridShown = !videoGridShown;
  }

  public final void updatePlayPauseIcon(boolean isPlaying) {
    if (playButton != null) {
      if (isPlaying) {
        playButton.setBackgroundResource(R.drawable.bg_p_pause);
      } else {
        playButton.setBackgroundResource(R.drawable.bg_p_play);
      }
    }
  }

  /**
   * Called on STATE_ENDED. Unlike playNext it leaves the control bar alone; after the last entry
   * the player just stays ended.
   */
  public final void advanceEpisode() {
    if (currentIndex < videoList.size() - 1) {
      currentIndex++;
      currentVideo = videoList.get(currentIndex);
      playCurrentVideo();
    }
  }

  /**
   * Stops and rebuilds the source; setting a new media source resets the position, so the entry
   * starts from its default position.
   */
  public final void retryPlayback() {
    showBuffering(false);
    boolean hasHost = isHostResolved();
    player.stop();
    preparePlayback(hasHost);
  }


  /**
   * items is replaced by an empty list at once; the request uses the date at pos at the moment of
   * the call.
   */
  public final void loadItems(int pos, String rid) {
    items = new ArrayList<>();

    ApiClient.getItemsByIdAndDate(false, new ApiClient.Callback() {
      @Override
      public void onSuccess(String strMsg) {
        // An answer for a date that is no longer the picked one is dropped.
        if (pos != selectedDateIndex) return;
        try {
          Gson gson = new Gson();
          ItemModel resModel = gson.fromJson(strMsg, ItemModel.class);
          if (resModel != null && resModel.getCode() == 0
              && resModel.getData() != null
              && resModel.getData().size() > 0) {
            items = resModel.getData();
            // Stored under the current selection's key, which the pos check ties to the requested
            // date.
            saveItemsToCache();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Also runs after a failed parse or an empty answer, so that date shows an empty list;
        // such answers are not cached and are fetched again on the next pick.
        refreshItemAdapter();
      }

      @Override
      public void onFailure(String strMsg) {
        NetUtils.log("getItemsByIdAndDate failed strMsg ---- " + strMsg);
      }
    }, dateList.get(pos).getDate(), rid);


  }

  /**
   * One column per date puts all the dates in a single row. The content adapter is set only when
   * the initial content is non-empty.
   */
  public final void setupPopup(View popView, List<DateModel> dateList, List<ItemModel.Data> content) {
    if (popView != null) {
      dateGrid = popView.findViewById(R.id.main_date);
      dateGrid.setOnItemClickListener(dateClickListener);
      this.dateList = dateList;
      if (dateList != null && dateList.size() > 0) {

        dateGrid.setNumColumns(this.dateList.size());
        dateAdapter = new DateAdapter(this, this.dateList);
        dateGrid.setAdapter(dateAdapter);
      }

      contentList = popView.findViewById(R.id.main_list_content);
      contentList.setOnItemClickListener(contentClickListener);

      if (content != null && content.size() > 0) {
        if (dateAdapter != null) dateAdapter.setSelectedIndex(selectedDateIndex);
        itemAdapter = new ItemAdapter(this, content);
        contentList.setAdapter(itemAdapter);
      }

    }
  }

  public AdapterView.OnItemClickListener dateClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectDate(nowRid, position);

    }
  };

  /**
   * A cache hit avoids a request; an out-of-range pos throws in dateList.get, and that exception
   * is caught and printed.
   */
  public final void selectDate(String rid, int pos) {
    selectedDateIndex = pos;
    try {
      currentDate = dateList.get(pos).getDate();
      if (itemCache.get(cacheKey()) == null) {
        loadItems(pos, rid);
      } else {
        items = itemCache.get(cacheKey());
        refreshItemAdapter();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  public final String cacheKey() {
    return nowRid + currentDate;
  }

  public final void saveItemsToCache() {

    itemCache.put(nowRid + currentDate, items);
  }

  /**
   * Runs through runOnUiThread so the adapters are changed on the main thread whoever calls it,
   * and it builds a new ItemAdapter each time.
   */
  public final void refreshItemAdapter() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dateAdapter.setSelectedIndex(selectedDateIndex);
        itemAdapter = new ItemAdapter(NewPBMyPlayerActivity.this, items);
        contentList.setAdapter(itemAdapter);
      }
    });

  }

  /**
   * The row position is used as an index into videoList, so popup rows map to episodes by
   * position; rows beyond the list are ignored.
   */
  public AdapterView.OnItemClickListener contentClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (position >= videoList.size()) return;
      currentIndex = position;
      currentVideo = videoList.get(currentIndex);
      setVideoGridVisible(false);
      onControlsChanged(false);
      playCurrentVideo();
      popupWindow.dissmiss();


    }
  };

  public final void hideControlBar() {

    if (controlsVisible) {
      controlsVisible = false;
      controlBar.setVisibility(View.GONE);
      nameText.setVisibility(View.GONE);
    }
  }

  /**
   * Must run before anything posts to delayHandler or hideControlsTask, because both are created
   * here.
   */
  public final void bindViews() {
    controlBar = findViewById(R.id.control_bar);
    progressBar = findViewById(R.id.video_progress);
    currentTimeText = findViewById(R.id.text_current_time);
    totalTimeText = findViewById(R.id.text_total_time);
    prevButton = findViewById(R.id.foward_previous);
    playButton = findViewById(R.id.foward_play);
    nextButton = findViewById(R.id.foward_next);

    prevButton.setOnClickListener(v -> playPrevious());
    playButton.setOnClickListener(v -> togglePlayPause());
    nextButton.setOnClickListener(v -> playNext());

    progressBar.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // With no known duration the key is not consumed and falls through to normal handling.
        if (player.getDuration() <= 0) return false;

        // It reacts on key release, while the activity's onKeyDown reacts on key press.
        if (KeyEvent.ACTION_UP == event.getAction()) {
          if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            NewPBMyPlayerActivity.this.seekBy(true);
            return true;
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            NewPBMyPlayerActivity.this.seekBy(false);
            return true;
          }
        }
        return false;
      }
    });

    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are recorded; progress the tick sets programmatically does not count.
        if (fromUser) seekPosition = progress; // 记录用户拖动的位置
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        System.out.println("---seedbar" + " onStartTrackingTouch");
        // The drag starts from the player's real position, not from the SeekBar value.
        seekPosition = (int) player.getCurrentPosition(); // 初始化起始位置
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        System.out.println("---seedbar" + " onStopTrackingTouch");
        // Clearing seeking lets the tick resume once the seek has been sent.
        player.seekTo(seekPosition);
      }
    });

    // 定义隐藏任务

    hideControlsTask = () -> hideControlBar();

    delayHandler = new Handler(); // 初始化Handler
  }

  public final void readIntentExtras() {
    Intent intent = getIntent();
    videoList = (List<VodVideo>) intent.getSerializableExtra("videolist");
    programName = intent.getStringExtra("programName");
    currentIndex = intent.getIntExtra("index", 0);
    nowRid = intent.getStringExtra("now_rid");
    dates = intent.getStringExtra("mDate");
    listContent = intent.getStringExtra("listContent");
    // If the index is out of range, currentVideo stays null and startPlayback then finishes the
    // activity.
    if (currentIndex < videoList.size()) {
      currentVideo = videoList.get(currentIndex);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_new_playback);
    readIntentExtras();
    initViews(); // 初始化视图组件
    initHandler();
    initPlayer(); // 初始化播放器
    // 初始化列表
    initVideoGrid();
    startPlayback();
    messageHandler.sendEmptyMessage(msgProgressTick);


  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    if (player != null) {
      player.release();
      player = null;
    }
    delayHandler.removeCallbacksAndMessages(null);
    messageHandler.removeCallbacksAndMessages(null);
    cancelHideControls();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean stopEvent = false;

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          if (videoGridShown) {
            setVideoGridVisible(false);
            videoGridShown = false;
            stopEvent = true;
          } else if (controlsVisible) {
            hideControlBar();
            stopEvent = true;
          } else {
            finish();
          }
          break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          togglePlayPause();
          stopEvent = true;
          break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
          if (!controlsVisible) {
            showControlBar();
            showControlsTemporarily();
            stopEvent = true;
          } else if (progressBar.hasFocus()) {
            seekBy(false);
            stopEvent = true;
          }

          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (!controlsVisible) {
            showControlBar();
            showControlsTemporarily();
            stopEvent = true;
          } else if (progressBar.hasFocus()) {
            seekBy(true);
            stopEvent = true;
          }
          break;
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SETTINGS:
          showPopup(dates, listContent);
          stopEvent = true;
          break;
        default:
          break;

      }
    }


    return stopEvent || super.onKeyDown(keyCode, event);
  }

  /**
   * Each visibility case casts obj to Boolean, so senders must put a Boolean there. The progress
   * tick reposts itself after 1000 ms on every pass, even when nothing is playing, and exceptions
   * are caught so the loop keeps running until onDestroy.
   */
  public final void initHandler() {
    messageHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        switch (message.what) {
          case msgDelay:
            active = (Boolean) message.obj;
            break;
          case msgBufferVisible:
            bufferLayout.setVisibility((Boolean) message.obj ? View.VISIBLE : View.GONE);
            break;
          case msgControlsVisible:
            if ((Boolean) message.obj) {
              showControlBar();
              showControlsTemporarily();
            } else {
              hideControlBar();
            }
            break;
          case msgBigPauseVisible:
            bigPauseLayout.setVisibility((Boolean) message.obj ? View.VISIBLE : View.GONE);
            break;
          case msgVideoGridVisible:
            gridLayout.setVisibility((Boolean) message.obj ? View.VISIBLE : View.GONE);
            break;
          case msgProgressTick:
            // 每秒刷新播放进度，拖动时不刷新
            try {
              if (player != null && player.isPlaying() && !seeking) {
                int currentPos = (int) player.getCurrentPosition();
                currentTimeText.setText(TimeFormatter.format(currentPos));
                totalTimeText.setText(TimeFormatter.format((int) player.getDuration()));
                progressBar.setProgress(currentPos);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            messageHandler.sendEmptyMessageDelayed(msgProgressTick, 1000);
            break;
          default:
            break;
        }
        super.handleMessage(message);
      }
    };
  }

  /**
   * The listener ties player states to the UI and recovery: BUFFERING shows the overlay and arms
   * the watchdog, READY sets the SeekBar range, ENDED moves to the next entry, and errors reload.
   */
  public final void initPlayer() {
    // 使用默认配置创建播放器
    player = new ExoPlayer.Builder(this).build();
    playerView.setPlayer(player);

    // 设置播放器监听器
    player.addListener(new Player.Listener() {
      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        NetUtils.log("播放状态改变: " + isPlaying);
        updatePlayPauseIcon(isPlaying);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
          case Player.STATE_BUFFERING: // 缓冲中
            NetUtils.log("ExoPlayer 缓冲中...");

            // The duration may still be unknown at this point.
            totalTimeText.setText(TimeFormatter.format((int) player.getDuration()));
            showBuffering(true);
            delayHandler.removeCallbacks(bufferStallTask);

            delayHandler.postDelayed(bufferStallTask, 30 * 1000);
            break;
          case Player.STATE_READY: // 准备就绪
            NetUtils.log("ExoPlayer 准备就绪 " +
                (int) player.getDuration());
            // The SeekBar range is the duration in ms, which is what seekBy and the progress tick
            // write into it.
            progressBar.setMax((int) player.getDuration());
            showBuffering(false);
            delayHandler.removeCallbacks(bufferStallTask);
            if (playWhenReady) NetUtils.log("ExoPlayer 开始播放");
            else NetUtils.log("ExoPlayer 暂停");
            break;
          case Player.STATE_ENDED: // 播放完成
            NetUtils.log("ExoPlayer 播放完成");
            advanceEpisode();
            break;
          case Player.STATE_IDLE: // 空闲
            NetUtils.log("ExoPlayer STATE_IDLE");
            break;
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        NetUtils.log("step ExoPlayer Err: " + error.getMessage());
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
          return;
        }

        // Error recovery: after some progress, it reloads and seeks back to where the error
        // happened. At position 0, it switches once to custom DNS, resolving the host first if no
        // address is cached. A later failure at 0 is only logged.
        long pos = player.getCurrentPosition();
        try {
          if (pos > 0) {
            NetUtils.log("检测到异常，强制刷新，位置: " + pos);
            player.stop();
            boolean hasHost = isHostResolved();
            preparePlayback(hasHost);
            // The seek comes after prepare, so playback resumes at the position where the error
            // happened and not from the start.
            player.seekTo(pos);
          } else {
            if (!dnsEnabled && pos == 0) {

              dnsEnabled = true;
              Uri uri = Uri.parse(url);
              String host = uri.getHost();
              NetUtils.log("step host: " + host);
              CrashReport.postCatchedException(new Throwable("PB ERR," + "ENABLE DNS " + error.getMessage()));

              if (TextUtils.isEmpty(NetUtils.hostIps.get(host))) {
                DnsResolver.resolve(host, new DnsResolver.Callback() {
                  @Override
                  public void onSuccess(final String msg) {
                    preparePlayback(true);
                  }

                  @Override
                  public void onFailure(String strMsg) {
                    NetUtils.log("step:pbplay dns parse error");
                  }
                });
              } else {
                preparePlayback(true);
              }


            } else {
              NetUtils.log("step other: ");
            }
          }
        } catch (Exception e) {
          NetUtils.log("step exception: " + e.getMessage());
        }
      }
    });
  }

  // 初始化视频列表
  public final void initVideoGrid() {
    // The grid uses the same videoList, so grid positions equal the indices
    // onVideoGridItemSelected uses.
    videoAdapter = new VideoAdapter(getApplicationContext(), videoList);
    videoGrid.setAdapter(videoAdapter);
  }

  /**
   * Calls bindViews first, so delayHandler and the control views exist before the rest is wired
   * up; the title starts as programName.
   */
  public final void initViews() {
    // 基础控制相关控件
    bindViews();

    osdContainer = findViewById(R.id.osd_container);

    bigPauseLayout = findViewById(R.id.container_big_pause);
    ImageButton pauseBigButton = findViewById(R.id.pause_big);
    pauseBigButton.setOnClickListener(v -> onPauseBigClicked(v));


    bufferLayout = findViewById(R.id.vod_buffer);

    nameText = findViewById(R.id.video_name);
    nameText.setText(programName);
    fileNameText = findViewById(R.id.video_fname);

    // 选集相关

    choiceButton = findViewById(R.id.choiceTv);
    choiceButton.setOnClickListener(v -> toggleVideoGrid());

    choiceLayout = findViewById(R.id.linear_choicetv);

    choiceLayout.setOnClickListener(v -> toggleVideoGrid());

    gridLayout = findViewById(R.id.gvList_linearLayout);


    videoGrid = findViewById(R.id.video_list);
    videoGrid.setOnItemClickListener((parent, view, position, id) -> onVideoGridItemSelected(parent, view, position, id));


    // 播放器区域

    playerView = findViewById(R.id.player_view);
  }


}
