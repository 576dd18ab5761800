/*
 * Runs the prepared transactions against a remote EJB. It looks up a home object by RMI name,
 * authenticates, creates a bean through the home's no-argument create method, then calls the
 * bean's execute method once per transaction by reflection and removes the bean. It reads url,
 * service, identity, transactions and logger from IntegrationService, and leaves httpError and
 * message for the caller. setAccessPoint and setRequest must run first, since the lookup uses url
 * and the loop uses transactions.
 */
package zenvizo.cadapter.peoplesoft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.servlet.http.HttpServletRequest;

/**
 *  Defines integration services exposed as EJBs.
 */
public abstract class EJBIntegration extends IntegrationService {

  /**
   *  Invokes the integration service.
   *  @return 0=OK; 6=service completed with warnings; 8=service completed with errors.
   */
  public int execute(HttpServletRequest request) throws Exception {

    // A RemoteException from the lookup maps to 503. Any other failure, including a bound object
    // that is not an EJBHome, maps to 404. Both are rethrown after message is set.
    String ejbUrl = url.getAccessPoint() + service;
    EJBHome home = null;
    try {
      home = (EJBHome) Naming.lookup(ejbUrl);
    }
    catch (RemoteException x) {
      httpError = 503;
      message = executionId + logger.getLogString("srv.server-unavailable") + ejbUrl;
      throw x;
    }
    catch (Exception x) {
      httpError = 404;
      message = executionId + logger.getLogString("srv.unknown service") + ejbUrl;
      throw x;
    }

    // An identity from setIdentity wins. Otherwise the URL's user and password are used, and with
    // no user there either the call runs as anonymous with an empty password.
    if (user == null) {
      user = url.getUser();
      pass = url.getPassword();
      if (user == null) {
        user = "anonymous";
        pass = "";
      }
    }
    authenticate(user, pass);

    Method[] met = home.getClass().getMethods();
    Method create = null;

    // Finds a public create taking no arguments. Without one the method returns 8 with 404 set,
    // before any bean exists.
    for (int i = 0; i < met.length; i++) {
      if (met[i].getName().equals("create")) {
        Class[] pt = met[i].getParameterTypes();
        if (pt.length == 0)
          create = met[i];
      }
    }

    if (create == null) {
      httpError = 404;
      message = executionId + logger.getLogString("srv.method") + "create() " + ejbUrl;
      return 8;
    }

    EJBObject service = null;

    try {
      service = (EJBObject) create.invoke(home, (Object[]) null);
    }
    catch (InvocationTargetException x) {
      x.printStackTrace();
      Exception tx = (Exception) x.getTargetException();
      httpError = 503;
      message = executionId + logger.getLogString("srv.exec-failed") + "home.create() " + ejbUrl;
      throw tx;
    }
    catch (IllegalAccessException x) {
      httpError = 403;
      message = executionId + logger.getLogString("srv.exec-deny") + "home.create() " + ejbUrl;
      throw x;
    }
    catch (Exception x) {
      httpError = 404;
      message = executionId + logger.getLogString("srv.exec") + "home.create() " + ejbUrl;
      throw x;
    }

    EJBMetaData meta = home.getEJBMetaData();
    Class remClass = meta.getRemoteInterfaceClass();
    met = remClass.getMethods();
    Method execute = null;
    Method remove = null;
    int npar = 0;

    // An execute method qualifies only with one or two parameters, all of them String, and npar
    // becomes that count. If several qualify, the last one returned by getMethods, whose order is
    // unspecified, is kept.
    for (int i = 0; i < met.length; i++) {
      if (met[i].getName().equals("execute")) {
        Class[] pt = met[i].getParameterTypes();
        if (pt.length == 0 || pt.length > 2)
          continue; // Invalid signature
        boolean ok = true;
        int j = 0;
        for (j = 0; j < pt.length; j++) {
          if (!pt[j].equals(String.class)) {
            ok = false;
            break;
          }
        }
        if (ok) {
          execute = met[i];
          npar = j;
        }
      }
      else if (met[i].getName().equals("remove"))
        remove = met[i];
    }

    if (execute == null) {
      httpError = 404;
      message = executionId + logger.getLogString("srv.method") + "execute() " + ejbUrl;
      // The bean created above is removed before the return; the result stays 8.
      try {
        service.remove();
      }
      catch (Exception x) {
      }
      return 8;
    }

    // Each transaction's XML is the first argument, and a two-parameter execute also gets the
    // whole request as XML. genRetCode stays 8 once any 8 or unknown code is seen; 6 is taken only
    // while nothing has been seen, and 0 replaces 6. For example, results 6 then 0 give 0, results
    // 0, 8, 0 give 8, and no transactions give -1.
    int txsz = transactions.size();
    int genRetCode = -1;
    for (int txnum = 0; txnum < txsz; txnum++) {
      try {
        Object[] pars = new Object[npar];
        pars[0] = transactions.get(txnum);

        if (npar == 2) {
          pars[1] = getXMLRequest();
        }

        int ret = ((Integer) execute.invoke(service, pars)).intValue();

        // With a logger present, the error is logged and message is cleared to null.
        if (ret == 8) {
          genRetCode = 8;
          StringBuffer sb = new StringBuffer(executionId);
          sb.append(logger.getLogString("srv.tx-error"));
          sb.append(Integer.toString(txnum + 1));
          message = sb.toString();
          if (logger != null) {
            logger.log(message);
            message = null;
          }
        }
        else if (ret == 6 && genRetCode == -1)
          genRetCode = 6;
        else if (ret == 0 && genRetCode != 8)
          genRetCode = 0;
        else if (ret != 0 && ret != 6 && ret != 8) {
          genRetCode = 8;
          StringBuffer sb = new StringBuffer(executionId);
          sb.append(logger.getLogString("srv.unknown-tx-error"));
          sb.append(Integer.toString(txnum + 1)).append(" ");
          sb.append(Integer.toString(ret));
          message = sb.toString();
          if (logger != null) {
            logger.log(message);
            message = null;
          }
        }
      }
      catch (InvocationTargetException x) {
        Exception tx = (Exception) x.getTargetException();
        message = executionId + logger.getLogString("srv.exec-failed") + "execute() " + service;
        genRetCode = 8;
        if (logger != null) {
          logger.log(message, tx);
          message = null;
        }
      }
      catch (IllegalAccessException x) {
        httpError = 403;
        message = executionId + logger.getLogString("srv.exec-deny") + "execute() " + service;
        throw x;
      }
      catch (Exception x) {
        httpError = 404;
        message = executionId + logger.getLogString("srv.exec-failed") + "execute() " + service;
        throw x;
      }
    }

    // A failed remove is logged but leaves the returned code unchanged.
    try {
      service.remove();
    }
    catch (Exception x) {
      message = executionId + logger.getLogString("srv.exec-failed") + "remove() " + service;
      if (logger != null) {
        logger.log(message, x);
        message = null;
      }
    }

    // Only an aggregate 8 changes httpError here.
    if (genRetCode == 8)
      httpError = 500;

    return genRetCode;
  }

  /**
   * Called after the lookup and before create, with the resolved identity.
   */
  public abstract void authenticate(String user, String pass);

}
