package zenvizo.license.client;

/**
 * Stand-in for the licence server's client: the licence server can't be had
 * here, so every request is refused.
 */
public class LicenseClientImpl implements LicenseClient
{
  String category;
  String type;

  /**
   * A client of the local licence server.
   */
  public LicenseClientImpl(String category, String type, int timeout, boolean debug)
  {
    this.category = category;
    this.type = type;
  }

  /**
   * A client of the licence server at url.
   */
  public LicenseClientImpl(String category, String type, String url, boolean debug)
  {
    this(category, type, 0, debug);
  }

  public void connect() throws Exception
  {
  }

  /**
   * Always refuses.
   */
  public String request(int timeout) throws Exception
  {
    throw new Exception("Licence refused: "+type+" "+category);
  }

  public void free(String oid) throws Exception
  {
  }
}
