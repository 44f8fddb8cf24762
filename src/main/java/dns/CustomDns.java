/*
 * Lets an OkHttp client reach only the hosts whose addresses DnsResolver has already stored,
 * without asking the system resolver.
 */
package dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import network.NetUtils;
import okhttp3.Dns;

/** Answers from the addresses that DnsResolver recorded in NetUtils.hostIps. */
public class CustomDns implements Dns {
  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    String ip = NetUtils.hostIps.get(hostname);
    if (ip == null || ip.isEmpty()) {
      throw new UnknownHostException("no resolved address for " + hostname);
    }
    // InetAddress.getByName only parses a stored literal address and does no network lookup, so
    // every known host yields exactly one address.
    return Collections.singletonList(InetAddress.getByName(ip));
  }
}
