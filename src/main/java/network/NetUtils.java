/*
 * Shared state for the network code: the host-to-address map and a debug log under the tag that
 * the tests read.
 */
package network;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetUtils {
  /** Host name to the address that DnsResolver found for it; read by CustomDns. */
  public static final Map<String, String> hostIps = Collections.synchronizedMap(new HashMap<>());

  public static void log(String msg) {
    Log.d("NetUtils", msg);
  }
}
