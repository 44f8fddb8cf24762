package network;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetUtils {
  /** Host name to the address that DnsResolver found for it; read by CustomDns. */
  public static final Map<String, String> hostIps = new ConcurrentHashMap<>();

  public static void log(String msg) {
    Log.d("NetUtils", msg);
  }
}
