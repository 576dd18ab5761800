package zenvizo.cadapter.peoplesoft;

import zenvizo.transaction.TxContext;

/**
 *  Implements authentication for the zenvizo EJB container. To access EJBs in
 *  other containers, a specific authenticator must be used.
 */
public class ZenvizoIntegration extends EJBIntegration {

  /**
   * Builds a TxContext carrying the identity; the context is not kept by this class.
   */
  public void authenticate(String user, String pass) {
    TxContext ctx = new TxContext();
    ctx.setUser(user);
    ctx.setPassword(pass);
  }

}
