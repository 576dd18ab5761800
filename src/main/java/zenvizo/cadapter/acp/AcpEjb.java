package zenvizo.cadapter.acp;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBObject;

/**
Defines the methods that can be invoked on an ACP EJB object.<br>

  @see zenvizo.cadapter.acp.AcpGateway
  @see zenvizo.cadapter.acp.AcpEjbHome
*/

public interface AcpEjb extends EJBObject {

    /**
     * Client-side parameters, to be called by client side on creation of conversation
     * (i.e. on first EJB call).<br>Parameters after the address are specific to the gateway-driver pair.<br>
     * For example :
     * <pre>
     *             cparams[0]: TP  : transaction program name
     *             cparams[1]: SY  : sync-level
     * </pre>
     */
  public void setCallParameters( String user, String pass, String os, String addr, String[] cparams) 
    throws RemoteException;

 /**
    * Executes one conversation round with the received data and state.

    * @param data received data, an error message or an error code.
    * @param state state of the received data.
    */
public void execute( List data, Properties state) 
    throws RemoteException
    ;

 /**
    * Executes the next conversation round, without received data.
    */
public void execute() 
    throws RemoteException
    ;

 /**
    * @return the result state of the previous execute().
    */
public Properties getState() 
    throws RemoteException
    ;

 /**
    * Retrieval of response data.<br>

    * @return the result data of the previous execute().
    */
public List getData() 
    throws RemoteException
    ;

    
    ///////////////////////////////////
    // Stat methods :
    
 /**
    * Return the number of arguments expected in execute() call.
    * 
    * @see #getOutputSize()
    */
public int getInputSize() 
    throws RemoteException
    ;

 /**
    * Return the number of arguments that will be returned in getData()<br>
    * 
    * @see #getInputSize()
    */
public int getOutputSize() 
    throws RemoteException
    ;

}
