package zenvizo.transaction;

/**
 * Stand-in for the EJB container's identity context: holds the user and
 * password of the caller.
 */
public class TxContext
{
  String user;
  String password;

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }
}
