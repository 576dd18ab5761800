package zenvizo.cadapter.acp;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the ACP EJB.
*/

public interface AcpEjbHome extends EJBHome {
	/**
	 * Takes no arguments; conversation parameters come later through setCallParameters.
	 */
	public AcpEjb create()
          	throws CreateException, RemoteException;
	
}
