/*
 * Shows a short toast, using as context the current Application found by reflection. If reflection
 * fails, the message goes to the NetUtils log instead.
 */
package notice;

import android.app.Application;
import android.widget.Toast;

/** Short messages to the viewer, as toasts over whatever screen is open. */
public class Notice {
  public static void show(String msg) {
    try {
      Application app = (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
    } catch (ReflectiveOperationException e) {
      network.NetUtils.log("notice: " + msg);
    }
  }
}
