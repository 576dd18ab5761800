/*
 * Base class for ACP session beans. It keeps the container's SessionContext so it can be read back
 * later, and gives empty activation and passivation hooks, while subclasses must supply creation
 * and removal.
 */
package zenvizo.cadapter.acp;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class AbstractAcpEjb implements SessionBean {

    SessionContext sessionContext=null;
    
    /**
     * Ignores every argument; subclasses override it to keep or use the client's call parameters.
     */
    public void setCallParameters( String user, String pass, String os, String addr, String[] cparams) {
    }
    
    public abstract void ejbCreate() throws CreateException, RemoteException;

    public abstract void ejbRemove();

    public void ejbActivate() {
    // default is nothing to do :
    }

    public void ejbPassivate() {
    // default is nothing to do :
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }
}
