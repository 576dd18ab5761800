/*
 * Runs one conversation between an AcpEjb and a StandaloneAcpExchange on a daemon thread.
 * initialize starts the service, takes a license for the clu6 OS and builds column metadata. run
 * then loops: it asks the EJB for its state, turns the EJB's data into an output, info, error or
 * control record and writes it. By the state's next step it then reads input and passes it back
 * through execute(args, state), calls execute() alone, or finishes. The end, end-of-stream and
 * failure paths free the license and remove the EJB; abort only stops the loop.
 */
package zenvizo.cadapter.acp;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.ClientApplicationException;
import zenvizo.server.ExecutionWarning;
import zenvizo.util.URLParser;

public class EjbThread extends Thread {
  StandaloneAcpExchange exchange;
  AcpEjb ejb;
  AcpClientMetaData mdIn, mdOut;
  /**
   * Output column count reported by the EJB; run pads each output record with nulls up to it.
   */
  int declaredSize;
  /**
   * Volatile so that abort, called from another thread, is seen by the loop; it is only checked
   * before each iteration.
   */
  volatile boolean goOn = true;
  int errorCode;
  /**
   * Set only when run fails; EjbWriter reads it through isFaulted to refuse further output.
   */
  volatile boolean faulted;

  LicenseClient licenseClient;
  String licenseOid;

  EjbThread(StandaloneAcpExchange ex, AcpEjb ejb, ThreadGroup grp,
      String name) throws Exception {
    super(grp, name);
    setDaemon(true);
    this.exchange = ex;
    this.ejb = ejb;
  }

  /**
   * Must finish before the loop. The service starts first; for the clu6 OS a license of type
   * ra.ibm-lu6.2 is taken and the exchange is switched to binary without auto-confirmation. A
   * license failure is thrown, and run's catch aborts the exchange.
   */
  void initialize() throws Exception {
    exchange.initiateService();
    exchange.setStarted(true);
    if ("clu6".equals(exchange.getOs())) {
      manageLicense("ra.ibm-lu6.2", true);
      exchange.setBinary(true);
      exchange.setAutoConfirm(false);
    }
    ejb.setCallParameters(exchange.getUserName(), exchange.getPassword(), exchange.getOs(), exchange.getRemoteAddress(),
        exchange.getUserParameters());
    // meta data
    mdIn = new AcpClientMetaData();
    int size = ejb.getInputSize();
    for (int i = 0; i < size; i++) {
      // Each column i is named by its 1-based position, e.g. column 0 is "1", with an empty String
      // as its value description.
      mdIn.setAcpDataDescription(i, Integer.toString(i + 1), new String());
    }
    mdOut = new AcpClientMetaData();
    declaredSize = ejb.getOutputSize();
    for (int i = 0; i < declaredSize; i++) {
      mdOut.setAcpDataDescription(i, Integer.toString(i + 1), new String());
    }
  }

  // State is qualified because Thread.State would otherwise shadow it
  public void run() {
    AcpClientRecord rec = null, recIn = null, recOut = null;
    try {
      initialize();
      while (goOn) {
        List writeErrorRecord = null;
        int dataType;
        int control = 0;
        // Read once per iteration; missing or null properties default to values type, no flag and
        // next values, as the State getters define.
        Properties state = ejb.getState();
        List values = null;
        dataType = zenvizo.cadapter.acp.State.getDataType(state);
        int flag = zenvizo.cadapter.acp.State.getFlag(state);
        int next = zenvizo.cadapter.acp.State.getNext(state);
        recOut = null;
        switch (dataType) {
          case zenvizo.cadapter.acp.State.DATA_VALUES:
            values = ejb.getData();
            int size = values.size();
            recOut = exchange.createRecord("output");
            recOut.setClientMetaData(mdOut);
            for (int i = 0; i < size; i++) {
              Object val = values.get(i);
              // A non-null, non-String value replaces that column's description, so mdOut follows
              // the actual type; null and String values keep the existing one.
              if (val != null && !(val instanceof String)) {
                mdOut.setAcpDataDescription(i, Integer.toString(i + 1), val);
              }
              recOut.add(val);
            }
            // Pads short results, e.g. declaredSize 7 and five values give two trailing nulls;
            // longer results are added without trimming.
            for (int i = size; i < declaredSize; i++) {
              recOut.add(null);
            }
            if (flag == zenvizo.cadapter.acp.State.FLAG_CONFIRM_REQUEST) {
              recOut.requestConfirmation();
            }
            break;
          case zenvizo.cadapter.acp.State.DATA_INFO:
            values = ejb.getData();
            int code = 0;
            String msg = "";
            // Code comes from an Integer or numeric String first element and the message from the
            // second; on any failure what was already parsed is kept and the rest stays 0 and
            // empty.
            try {
              Object val = values.get(0);
              if (val instanceof Integer) {
                code = ((Integer) val).intValue();
              } else if (val instanceof String) {
                code = Integer.parseInt((String) val);
              }
              msg = (String) values.get(1);
            } catch (Exception x) {
            }
            recOut = exchange.createInfoRecord(code, msg);
            break;
          case zenvizo.cadapter.acp.State.DATA_ERROR:
            values = ejb.getData();
            // The code goes to errorCode, not into the record; a missing or unparsable first
            // element leaves the previous errorCode.
            try {
              Object val = values.get(0);
              if (val instanceof Integer) {
                errorCode = ((Integer) val).intValue();
              } else if (val instanceof String) {
                errorCode = Integer.parseInt((String) val);
              }
            } catch (Exception x) {
            }
            recOut = exchange.createErrorRecord();
            break;
          case zenvizo.cadapter.acp.State.DATA_CONTROL:
            // Only three flags build a control record; FLAG_END throws so the outer catch aborts
            // and closes with 55, and any other flag writes nothing.
            switch(flag) {
              case zenvizo.cadapter.acp.State.FLAG_CONFIRM_REQUEST:
                recOut = exchange.createControlRecord("confirm-request");
                break;
              case zenvizo.cadapter.acp.State.FLAG_CONFIRM_OK:
                recOut = exchange.createControlRecord("confirm-reply-ok");
                break;
              case zenvizo.cadapter.acp.State.FLAG_CONFIRM_ERR:
                recOut = exchange.createControlRecord("confirm-reply-error");
                break;
              case zenvizo.cadapter.acp.State.FLAG_END:
                throw new Exception("Conversation ended by EJB");
            }
            break;
        }
        if (recOut != null) {
          // A failed write is not rethrown: its error code, or 22 when none, becomes a one-element
          // list of bytes, which a following read step hands to the EJB as error data instead of
          // reading.
          try {
            exchange.write(recOut);
          } catch (ClientApplicationException cax) {
            System.err.println(cax);
            writeErrorRecord = new ArrayList();
            String code = cax.getErrorCode();
            if (code == null) code = "22";
            writeErrorRecord.add(code.getBytes());
          }
        }
        if (next == zenvizo.cadapter.acp.State.NEXT_ARGS) {
          List args = null;
          try {
            control = zenvizo.cadapter.acp.State.FLAG_NONE;
            if (writeErrorRecord == null) {
              recIn = exchange.createRecord("input");
              recIn.setClientMetaData(mdIn);
              rec = (AcpClientRecord) exchange.read(recIn);
              // A null read yields the exchange's warning as info args [code, message]; clearing
              // it keeps the same warning from being reported again.
              if (rec == null) {
                ExecutionWarning warn = exchange.getWarnings();
                exchange.clearWarnings();
                dataType = zenvizo.cadapter.acp.State.DATA_INFO;
                args = new ArrayList();
                args.add(warn.getErrorCode());
                args.add(warn.getMessage());
              } else {
                args = new ArrayList();
                args.addAll(rec);
                dataType = zenvizo.cadapter.acp.State.DATA_VALUES;
                // Client control codes map to flags: a confirmation request, ok, or an error.
                // Anything else stays FLAG_NONE.
                switch (rec.getControl()) {
                  case AcpConstants.CONFIRM_REQ: control = zenvizo.cadapter.acp.State.FLAG_CONFIRM_REQUEST; break;
                  case AcpConstants.CONFIRM_REPLY_OK: control = zenvizo.cadapter.acp.State.FLAG_CONFIRM_OK; break;
                  case AcpConstants.CONFIRM_REPLY_ERR: case AcpConstants.SEND_ERR: control = zenvizo.cadapter.acp.State.FLAG_CONFIRM_ERR; break;
                }
              }
            } else {
              args = writeErrorRecord;
              dataType=zenvizo.cadapter.acp.State.DATA_ERROR;
            }
          } catch (ClientApplicationException x) {
            // A read failure becomes error data holding the exception's code, or its message when
            // the code is null.
            args = new ArrayList();
            dataType = zenvizo.cadapter.acp.State.DATA_ERROR;
            String code = x.getErrorCode();
            if (code == null) code = x.getMessage();
            args.add(code);
          } catch (EOFException x) {
            // End of stream frees the license and removes the EJB, but leaves the exchange
            // unclosed.
            manageLicense(null, false);
            try { ejb.remove(); } catch (Exception xx) { xx.printStackTrace(); }
            return;
          } catch (Exception x) {
            // Other failures are only logged; args and dataType stay as set before the failure,
            // and the EJB is still executed.
            x.printStackTrace();
          }
          state = zenvizo.cadapter.acp.State.create(dataType, zenvizo.cadapter.acp.State.NEXT_UNKNOWN, control);
          ejb.execute(args, state);
        } else if (next == zenvizo.cadapter.acp.State.NEXT_VALUES) {
          // Advances the EJB without input; a NEXT_UNKNOWN state matches no branch and the loop
          // simply repeats.
          ejb.execute();
        } else if (next == zenvizo.cadapter.acp.State.NEXT_END) {
          // One last execute, then the first data element is the exit code, e.g. "23" closes with
          // 23 and a non-numeric String with 0.
          ejb.execute();
          values = ejb.getData();
          Object val = values.get(0);
          int code = 0;
          if (val instanceof Integer) {
            code = ((Integer) val).intValue();
          } else if (val instanceof String) {
            try { code = Integer.parseInt((String) val); }
            catch (NumberFormatException e) { }
          }
          manageLicense(null, false);
          try { ejb.remove(); } catch (Exception xx) { xx.printStackTrace(); }
          exchange.close(code);
          return;
        }
      }
    } catch (Throwable x) {
      // Set before cleanup so EjbWriter stops writing at once; the cleanup steps share one try, so
      // if freeing the license or removing the EJB throws, close(55) is skipped.
      faulted = true;
      x.printStackTrace();
      exchange.abort();
      try {
        manageLicense(null, false);
        ejb.remove();
        exchange.close(55);
      } catch (Exception xx) { xx.printStackTrace(); }
    }
  }

  void abort() {
    // Takes effect only when the loop next checks goOn; a call already blocked in the EJB or the
    // exchange is not interrupted.
    goOn = false;
  }

  boolean isFaulted() {
    return faulted;
  }

  public void finalize() {
  }

  /**
   * @param type tipo di risorsa che si vuole allocare (può essere null)
   * @param how true per allocare, false per liberare
   * @throws Exception
   */
  void manageLicense(String type, boolean how) throws Exception {
    String category = "";
    String url = null;
    if (AcpGateway.licenseServer != null) {
      if (AcpGateway.licenseServer.startsWith("rmi://") ||
          AcpGateway.licenseServer.startsWith("http://")) {
        try {
          URLParser pars = new URLParser(AcpGateway.licenseServer);
          url = pars.getAccessPoint();
          url += pars.getFile();
          category = pars.getAnchor();
        } catch (Exception x) {
          throw new IllegalArgumentException(AcpGateway.licenseServer);
        }
      } else {
        category = AcpGateway.licenseServer;
      }
    }
    if (how) {
      try {
        // Without a URL the client gets the timeout, with one it gets the URL; connect precedes
        // request, whose id is kept for release, and any failure is logged and rethrown.
        if (url == null) {
          licenseClient = new LicenseClientImpl(category, type, AcpGateway.licenseTimeout, false);
        } else {
          licenseClient = new LicenseClientImpl(category, type, url, false);
        }
        licenseClient.connect();
        licenseOid = licenseClient.request(AcpGateway.licenseTimeout);
      } catch (Exception x) {
        x.printStackTrace();
        throw x;
      }
    } else {
      // Releases only a license actually obtained; a release failure is logged and the id is
      // cleared anyway, so a second release does nothing.
      if (licenseOid != null) {
        try { licenseClient.free(licenseOid); } catch (Exception x) { x.printStackTrace(); }
        licenseOid = null;
      }
    }
  }


}
