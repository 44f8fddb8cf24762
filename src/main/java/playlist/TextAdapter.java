/*
 * Base class for the app's text lists. Subclasses supply each entry's text and may mark positions;
 * getView turns both into a recycled TextView coloured by the mark.
 */
package playlist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** A list adapter that shows each entry as one line of text; a marked entry is highlighted. */
public abstract class TextAdapter<T> extends BaseAdapter {
  private final Context context;
  /**
   * Holds the caller's list itself, not a copy, so changes to it show after notifyDataSetChanged.
   */
  private final List<T> list;

  protected TextAdapter(Context context, List<T> list) {
    this.context = context;
    this.list = list;
  }

  protected abstract String text(T entry);

  protected boolean marked(int position) {
    return false;
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the list asks for no rows.
    return list == null ? 0 : list.size();
  }

  @Override
  public T getItem(int position) {
    return list.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
    view.setPadding(16, 12, 16, 12);
    view.setText(text(getItem(position)));
    view.setTextColor(marked(position) ? Color.BLACK : Color.WHITE);
    // Marked rows are black on amber, others white on transparent. Start.rows tells them apart by
    // the background's alpha.
    view.setBackgroundColor(marked(position) ? Color.rgb(0xFF, 0xC1, 0x07) : Color.TRANSPARENT);
    return view;
  }
}
