/*
 * Resolves a host name on a fresh background thread. It records the address in NetUtils.hostIps
 * for CustomDns and reports the result through a Handler on the main looper.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

/** Looks a host up off the main thread and answers on the main thread. */
public class DnsResolver {
  public interface Callback {
    void onSuccess(String msg);

    void onFailure(String strMsg);
  }

  public static void resolve(final String host, final Callback callback) {
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      try {
        String address = InetAddress.getByName(host).getHostAddress();
        // The address is stored before the success post, so CustomDns can already find it when
        // onSuccess runs.
        NetUtils.hostIps.put(host, address);
        main.post(() -> callback.onSuccess(address));
      } catch (Exception e) {
        main.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
      }
    }).start();
  }
}
