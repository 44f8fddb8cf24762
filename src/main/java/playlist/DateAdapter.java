/*
 * Date list for the programme menu. Only the position last given to setSelectedIndex is
 * highlighted.
 */
package playlist;

import android.content.Context;

import com.jalderen.model.DateModel;

import java.util.List;

/** The programme menu's dates; the picked one is highlighted. */
public class DateAdapter extends TextAdapter<DateModel> {
  /**
   * -1, or any index outside the list, highlights no row.
   */
  private int selectedIndex = -1;

  public DateAdapter(Context context, List<DateModel> list) {
    super(context, list);
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
    // Redraws every row, so the old highlight clears and the new one shows.
    notifyDataSetChanged();
  }

  @Override
  protected String text(DateModel entry) {
    return entry.getDate();
  }

  @Override
  protected boolean marked(int position) {
    return position == selectedIndex;
  }
}
