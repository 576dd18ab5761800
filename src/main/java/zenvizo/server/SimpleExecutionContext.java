package zenvizo.server;

/**
 * What the CALL frame of a service tells of the service and its caller.
 */
public class SimpleExecutionContext
{
  /** protocol the client came through*/
  String protocol;
  /** user name*/
  String userName;
  /** password*/
  String password;
  /** four characters code of the client's system*/
  String os;
  /** client address*/
  String remoteAddress;
  /** service called*/
  String service;
  /** user parameters PU0..PU9, null when absent*/
  String[] userParameters;

  /**
   * Set the protocol the client came through.
   */
  public void setProtocol(String protocol)
  {
    this.protocol = protocol;
  }

  /**
   * @return the user name
   */
  public String getUserName()
  {
    return userName;
  }

  /**
   * @return the password
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * @return the client's system code, "clu6" for an LU6.2 client
   */
  public String getOs()
  {
    return os;
  }

  /**
   * @return the client address
   */
  public String getRemoteAddress()
  {
    return remoteAddress;
  }

  /**
   * @return the user parameters PU0..PU9
   */
  public String[] getUserParameters()
  {
    return userParameters;
  }

  /**
   * @return the name of the service called
   */
  public String getService()
  {
    return service;
  }
}
