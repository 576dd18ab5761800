/*
 * Adapts AcpExchangeBase to plain streams for standalone use. The constructor gives it a
 * SimpleExecutionContext with protocol acp and, when the static traced flag is set, traces to
 * standard error. Metadata, trace and timeout hooks do nothing here; the getters pass the
 * context's caller details to EjbThread, and abort closes with code 55 through the base class.
 */
package zenvizo.cadapter.acp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.AcpExchangeBase;
import zenvizo.server.SimpleExecutionContext;

public class StandaloneAcpExchange extends AcpExchangeBase {
  static boolean traced;

  /**
   * Shared by all instances, so execution ids from concurrent exchanges get distinct counter
   * values.
   */
  static String lock = new String();
  static short count = 0;

  public StandaloneAcpExchange() {
    context = new SimpleExecutionContext();
    context.setProtocol("acp");
    // A JVM-wide property, set again by every new exchange.
    System.setProperty("zenvizo.connector.standalone", "true");
    if (traced) {
      traceLevel = 1;
      traceWriter = new PrintWriter(System.err);
    }
  }

  public void setInput(InputStream i) {
    inp = new DataInputStream(new BufferedInputStream(i));
  }

  public void setOutput(OutputStream o) {
    out = new DataOutputStream(new BufferedOutputStream(o));
  }
  public void putMetaData(int direction, String purpose, AcpClientMetaData md) {
  }

  public AcpClientMetaData getMetaData(int i, String purpose) {
    return null;
  }
  public void writeTrace(String msg, boolean force) {
  }

  public AcpClientRecord createFatalErrorRecord() {
    return super.createFatalErrorRecord();
  }

  void abort() {
    try {
      super.close(55, true);
    } catch (Exception x) { x.printStackTrace(); }
  }

  protected boolean writeExecutionId(DataOutputStream out) throws IOException {
    boolean didit = super.writeExecutionId(out);
    // executionIdSent is marked only when the base class reports it actually wrote the id.
    if (didit) {
      executionIdSent = true;
    }
    return didit;
  }

  /**
   * Builds 8 bytes: a 2-byte counter then the low 6 bytes of the current millis, most significant
   * first, as 16 lowercase hex digits. For example counter 258 gives prefix 0102. The counter runs
   * 0 to 32766 and wraps before reaching Short.MAX_VALUE.
   */
  protected String createExecutionId() {
    byte uid[] = new byte[8];
    short myCount = 0;
    synchronized(lock) {
      if (count == Short.MAX_VALUE) count = 0;
      myCount = count++;
    }
    int offset = 0;
    uid[offset++] = (byte) (myCount>>>8);
    uid[offset++] = (byte) (myCount&0x00ff);
    long time = System.currentTimeMillis();
    for (int i = 5; i >= 0; i--) {
      uid[offset++] = (byte) (time>>>i*8);
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < uid.length; i++) {
      // Masking avoids sign extension, e.g. byte -128 gives 80, not ffffff80; single digits get a
      // leading zero, so 5 becomes 05.
      String hex = Integer.toHexString(uid[i] & 0x00ff);
      if (hex.length() == 1) {
        sb.append('0');
      }
      sb.append(hex);
    }
    executionId = sb.toString();
    return executionId;
  }

  String executionId;

  public void setTimeout(int to) {
  }

  boolean hasPendingRead() {
    return pendingRead > 0;
  }

  String getUserName() {
    return context.getUserName();
  }

  String getPassword() {
    return context.getPassword();
  }

  String getOs() {
    return context.getOs();
  }

  String getRemoteAddress() {
    return context.getRemoteAddress();
  }

  String[] getUserParameters() {
    return context.getUserParameters();
  }

  public void setStarted(boolean b) {
    super.setStarted(b);
  }
}
