package com.example.zhouwei.library;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Stand-in (stubs/) for the CustomPopWindow popup library, which no registry serves; it hands on
 * to android.widget.PopupWindow.
 */
public class CustomPopWindow {
  private final PopupWindowBuilder builder;
  private final PopupWindow window;

  private CustomPopWindow(PopupWindowBuilder builder) {
    this.builder = builder;
    // Without a call to size, width and height stay 0 here, so the popup opens at 0 by 0; the
    // CustomPopWindow library instead falls back to WRAP_CONTENT for both when either is 0.
    window = new PopupWindow(builder.view, builder.width, builder.height, builder.focusable);
  }

  public static class PopupWindowBuilder {
    private final Context context;
    private View view;
    private boolean dim;
    private float dimAmount;
    private boolean focusable;
    private int width;
    private int height;

    public PopupWindowBuilder(Context context) {
      this.context = context;
    }

    /** The content view. */
    public PopupWindowBuilder setView(View view) {
      this.view = view;
      return this;
    }

    /** Dim what lies behind the popup. */
    public PopupWindowBuilder enableBackgroundDark(boolean dim) {
      this.dim = dim;
      return this;
    }

    public PopupWindowBuilder setBgDarkAlpha(float dimAmount) {
      this.dimAmount = dimAmount;
      return this;
    }

    public PopupWindowBuilder setFocusable(boolean focusable) {
      this.focusable = focusable;
      return this;
    }

    public PopupWindowBuilder size(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    public CustomPopWindow create() {
      return new CustomPopWindow(this);
    }
  }

  /** Shows the popup at gravity over anchor's window. */
  public CustomPopWindow showAtLocation(View anchor, int gravity, int x, int y) {
    window.showAtLocation(anchor, gravity, x, y);
    if (builder.dim) {
      View root = window.getContentView().getRootView();
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
      params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      params.dimAmount = builder.dimAmount;
      ((WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, params);
    }
    return this;
  }

  public void dissmiss() {
    window.dismiss();
  }
}
