/*
 * Fetches one channel's programmes for one date from the programme server and passes back the raw
 * response text. A request uses one of two shared OkHttp clients that differ only in name lookup:
 * the system resolver, or CustomDns, which needs DnsResolver to have filled NetUtils.hostIps
 * first. Replies arrive on OkHttp threads, not the main thread.
 */
package network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import dns.CustomDns;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Asks the programme server; callbacks come on OkHttp's threads. */
public class ApiClient {
  /** The programme server's address: -Dprogramme.server, else this machine. */
  public static String serverUrl = System.getProperty("programme.server", "http://127.0.0.1:8090");

  /**
   * Built once, so every request reuses the same client and its timeouts.
   */
  private static final OkHttpClient systemClient = client(Dns.SYSTEM);
  private static final OkHttpClient customClient = client(new CustomDns());

  public interface Callback {
    void onSuccess(String strMsg);

    void onFailure(String strMsg);
  }

  private static OkHttpClient client(Dns dns) {
    return new OkHttpClient.Builder().dns(dns).connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).build();
  }

  /** The programmes of channel rid on date, as the server's JSON text. */
  public static void getItemsByIdAndDate(boolean useCustomDns, final Callback callback, String date, String rid) {
    // For example, rid 7 gives serverUrl/programmes?rid=7&date=..., with the values escaped by the
    // builder. HttpUrl.get throws if serverUrl is not a valid http or https URL.
    HttpUrl url = HttpUrl.get(serverUrl).newBuilder().addPathSegment("programmes")
        .addQueryParameter("rid", rid).addQueryParameter("date", date).build();
    OkHttpClient client = useCustomDns ? customClient : systemClient;
    client.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.onFailure(String.valueOf(e.getMessage()));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The response is closed on every branch, whether or not its body was read.
        try (Response r = response) {
          if (r.isSuccessful()) {
            callback.onSuccess(r.body().string());
          } else {
            // Any non-2xx status fails as, for example, "HTTP 404", and its body is not read.
            callback.onFailure("HTTP " + r.code());
          }
        }
      }
    });
  }
}
