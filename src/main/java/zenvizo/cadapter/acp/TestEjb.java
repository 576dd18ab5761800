/*
 * Scripted AcpEjb for exercising EjbThread: a counter, current, advanced by both execute methods,
 * chooses what getState and getData return, and every call is logged to standard error.
 */
package zenvizo.cadapter.acp;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;

public class TestEjb extends AbstractAcpEjb {
  int inputSize = 5, outputSize = 7;
  ArrayList oper;
  String[] output = { "one", "two", "thre", "four", "five", "six", "seven" };
  int current = 0, state = 3;

  public TestEjb() {
    oper = new ArrayList();
    oper.add("read");
    oper.add("write");
    oper.add("write");
    oper.add("end");
  }

  public void ejbCreate() throws CreateException {
    System.err.println("ejbCreate()");
  }

  public void setCallParameters(String userName, String password, String os, String remoteAddr, String[] userParams) {
    System.err.println("setCallParameters(" + userName + "," + password + "," + os + "," + remoteAddr + ","
        + userParams);
  }

  public void execute(List args, Properties state) throws RemoteException {
    System.err.println("execute(args,state) " + current);
    System.err.println(args);
    System.err.println(state);
    current++;
  }

  public void execute() throws RemoteException {
    System.err.println("execute() " + current);
    current++;
  }

  /**
   * Traced through EjbThread: at 0 a control state without a flag writes nothing and execute()
   * moves to 1. At 1 seven values are written, input is read and execute(args, state) moves to 2.
   * At 2 values like one2 are written, and the end step executes to 3, where getData's "23" closes
   * the exchange with 23.
   */
  public Properties getState() throws RemoteException {
    System.err.println("getState " + current);
    switch (current) {
      case 0:
        return State.create(State.DATA_CONTROL, State.NEXT_VALUES);
      case 1:
        return State.create(State.DATA_VALUES, State.NEXT_ARGS);
      case 2:
        return State.create(State.DATA_VALUES, State.NEXT_END);
      default:
        return new Properties();
    }
  }

  /**
   * Returns null for any current other than 1, 2 or 3.
   */
  public List getData() throws RemoteException {
    ArrayList result = null;
    System.err.println("getData");
    switch (current) {
      case 1:
        result = new ArrayList();
        for (int i = 0; i < output.length; i++) {
          result.add(output[i]);
        }
        break;
      case 2:
        result = new ArrayList();
        for (int i = 0; i < output.length; i++) {
          result.add(new String(output[i]+current));
        }
        break;
      case 3:
        result = new ArrayList();
        result.add("23");
        break;
    }
    return result;
  }

  public int getInputSize() throws RemoteException {
    return inputSize;
  }

  public int getOutputSize() throws RemoteException {
    return outputSize;
  }

  public void ejbRemove() {
    System.err.println("ejbRemove");
  }

  public void remove() {
    ejbRemove();
  }

}
