package zenvizo.license.client;

/**
 * Stand-in for the licence server's client interface: the licence server
 * can't be had here. See LicenseClientImpl.
 */
public interface LicenseClient
{
  /** Connect to the licence server. */
  void connect() throws Exception;

  /**
   * Request a licence.
   * @param timeout milliseconds to wait
   * @return the licence id
   */
  String request(int timeout) throws Exception;

  /** Free a licence. */
  void free(String oid) throws Exception;
}
