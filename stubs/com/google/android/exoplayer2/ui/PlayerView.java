package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import d1.v1_2;

/** Stand-in (stubs/) for ExoPlayer's player view: a plain view; the stand-in player renders nothing. */
public class PlayerView extends View {
  private v1_2 player;

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPlayer(v1_2 player) {
    this.player = player;
  }
}
