/*
 * Programme rows for the menu, each shown as the time, two spaces, then the title, for example
 * "18:00  Headlines". No row is highlighted.
 */
package playlist;

import android.content.Context;

import com.jalderen.model.ItemModel;

import java.util.List;

/** The programmes of the picked date, one row each: start time and title. */
public class ItemAdapter extends TextAdapter<ItemModel.Data> {
  public ItemAdapter(Context context, List<ItemModel.Data> list) {
    super(context, list);
  }

  @Override
  protected String text(ItemModel.Data entry) {
    return entry.getTime() + "  " + entry.getTitle();
  }
}
