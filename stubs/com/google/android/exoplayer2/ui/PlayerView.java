package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.Player;

/** Stand-in (stubs/) for ExoPlayer's player view: a plain view; the stand-in player renders nothing. */
public class PlayerView extends View {
  private Player player;

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPlayer(Player player) {
    // Only stored; ExoPlayer's view attaches surface and controls.
    this.player = player;
  }
}
