package d8;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Stand-in (stubs/) for a popup library that no registry serves; it hands on to
 * android.widget.PopupWindow.
 */
public class b_2 {
  private final c builder;
  private final PopupWindow window;

  private b_2(c builder) {
    this.builder = builder;
    window = new PopupWindow(builder.view, builder.width, builder.height, builder.focusable);
  }

  public static class c {
    private final Context context;
    private View view;
    private boolean dim;
    private float dimAmount;
    private boolean focusable;
    private int width;
    private int height;

    public c(Context context) {
      this.context = context;
    }

    /** The content view. */
    public c e(View view) {
      this.view = view;
      return this;
    }

    /** Dim what lies behind the popup. */
    public c b(boolean dim) {
      this.dim = dim;
      return this;
    }

    public c c(float dimAmount) {
      this.dimAmount = dimAmount;
      return this;
    }

    public c d(boolean focusable) {
      this.focusable = focusable;
      return this;
    }

    public c f(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    public b_2 a() {
      return new b_2(this);
    }
  }

  /** Shows the popup at gravity over anchor's window. */
  public b_2 o(View anchor, int gravity, int x, int y) {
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

  public void n() {
    window.dismiss();
  }
}
