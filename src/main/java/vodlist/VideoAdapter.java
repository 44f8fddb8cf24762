/*
 * Episode grid cells showing only each VodVideo's name, with TextAdapter's default of no
 * highlighted cell.
 */
package vodlist;

import android.content.Context;

import com.ev.player.model.VodVideo;

import java.util.List;

import playlist.TextAdapter;

/** The episode grid: one cell per episode name. */
public class VideoAdapter extends TextAdapter<VodVideo> {
  public VideoAdapter(Context context, List<VodVideo> list) {
    super(context, list);
  }

  @Override
  protected String text(VodVideo entry) {
    return entry.getName();
  }
}
