package zenvizo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenvizo.connector.AcpFrame;

/**
 * The server end of an ACP conversation over inp and out: it reads the
 * client's CALL, writes the service's records as frames, ends its turn to read
 * the client's arguments, and ends the service with END or ERROR.
 * A subclass gives the streams, the execution id and the hooks.
 */
public abstract class AcpExchangeBase
{
  // frame codes
  static final int ARGS = 1;
  static final int NAMECOL = 2;
  static final int VALCOL = 3;
  static final int STATUS = 4;
  static final int END = 5;
  static final int COMSTAT = 8;
  static final int ARGDESC = 9;
  static final int CALL = 10;
  static final int ERROR = 12;
  // frame flags
  static final int CONFIRM_REQ = 2;
  static final int CONFIRM_REPLY_OK = 4;
  static final int CONFIRM_REPLY_ERR = 8;
  static final int SEND_ERR = 256;
  // open flags of the CALL
  static final int FLGAC_NAMECOL = 1;
  static final int FLGAC_DESCRIBE_IN = 0x20;

  /** the service and its caller, from the CALL*/
  protected SimpleExecutionContext context;
  /** from the client*/
  protected DataInputStream inp;
  /** to the client*/
  protected DataOutputStream out;
  /** trace of the frames on traceWriter when above 0*/
  protected int traceLevel;
  /** where the trace goes*/
  protected PrintWriter traceWriter;
  /** turns ended that the client has not answered yet*/
  protected int pendingRead;
  /** false until the service's first frame carried the execution id*/
  protected boolean executionIdSent;

  /** open flags of the CALL*/
  int openFlags;
  /** a service runs, and is not closed yet*/
  boolean started;
  /** values read as byte[]*/
  boolean binary;
  /** the client's confirmation requests are answered here*/
  boolean autoConfirm = true;
  /** names of the last NAMECOL frame*/
  List lastNames;
  /** the last read's warning*/
  ExecutionWarning warnings;

  /**
   * Read the client's CALL frame into the context: a new service begins.
   * @throws EOFException when the client ends the conversation instead
   */
  public void initiateService() throws IOException
  {
    AcpFrame call = readFrame();
    if(call.code!=CALL)
      throw new IOException("Not a call frame: "+call.code);
    // four characters, each one a byte of the number plus '0'
    int os = Integer.parseInt(call.getString(0));
    StringBuffer sb = new StringBuffer();
    for(int j=0; j<4; j++)
      sb.append((char)(((os>>(3-j)*8)&0xff)+0x30));
    context.os = sb.toString();
    openFlags = Integer.parseInt(call.getString(1));
    context.remoteAddress = call.getString(2);
    context.userName = call.getString(4);
    context.password = call.getString(5);
    context.service = call.getString(6);
    context.userParameters = new String[10];
    for(int i=0; i<10; i++)
      context.userParameters[i] = call.getString(7+i);
    executionIdSent = false;
    lastNames = null;
    warnings = null;
  }

  /**
   * @return the service and its caller
   */
  public SimpleExecutionContext getContext()
  {
    return context;
  }

  /**
   * @param name "input" for the arguments to read, "output" for a row of
   *   values to write
   */
  public AcpClientRecord createRecord(String name)
  {
    return new AcpClientRecord("input".equals(name) ? ARGS : VALCOL, 0);
  }

  /**
   * A STATUS record.
   */
  public AcpClientRecord createInfoRecord(int code, String msg)
  {
    AcpClientRecord rec = new AcpClientRecord(STATUS, 0);
    rec.add(new Integer(code));
    rec.add(msg);
    return rec;
  }

  /**
   * A control record telling of an error; the conversation goes on.
   */
  public AcpClientRecord createErrorRecord()
  {
    return new AcpClientRecord(COMSTAT, SEND_ERR);
  }

  /**
   * A control record: "confirm-request", "confirm-reply-ok" or
   * "confirm-reply-error".
   */
  public AcpClientRecord createControlRecord(String name)
  {
    String[] names = {"confirm-request", "confirm-reply-ok", "confirm-reply-error"};
    int i = Arrays.asList(names).indexOf(name);
    if(i<0)
      throw new IllegalArgumentException(name);
    return new AcpClientRecord(COMSTAT, CONFIRM_REQ<<i);
  }

  /**
   * An ERROR record, to fill with a code and a message: it ends the service.
   */
  protected AcpClientRecord createFatalErrorRecord()
  {
    return new AcpClientRecord(ERROR, 0);
  }

  /**
   * Write a record as a frame, after the output names when they changed and
   * the client asked for them. A record that requests confirmation ends the
   * turn and waits for the reply.
   * @throws ClientApplicationException when the client refuses to confirm
   */
  public void write(AcpClientRecord rec) throws IOException, ClientApplicationException
  {
    AcpClientMetaData md = rec.metaData;
    if(rec.code==VALCOL && md!=null && (openFlags & FLGAC_NAMECOL)!=0 && !md.names.equals(lastNames))
    {
      send(describe(NAMECOL, 0, md));
      lastNames = new ArrayList(md.names);
      putMetaData(1, context.service, md);
    }
    int confirm = rec.flags & CONFIRM_REQ;
    AcpFrame f = new AcpFrame(rec.code, confirm!=0 ? 1 : 0, rec.flags);
    for(int i=0; i<rec.size(); i++)
    {
      Object v = rec.get(i);
      f.add(typeOf(v), v==null || v instanceof byte[] ? (byte[])v : v.toString().getBytes());
    }
    send(f);
    if(rec.code==END || rec.code==ERROR)
      started = false;
    if(confirm!=0)
      receive();
  }

  /**
   * End the turn with ARGDESC (the input names when the client asked for them)
   * and read the client's values into the record: Strings, or byte[] when
   * binary; its flags become the record's control.
   * @return the record, or null with getWarnings() when the client sent
   *   another number of values than the description holds
   * @throws EOFException on the client's END or at the end of the stream
   * @throws ClientApplicationException on a negative confirmation
   */
  public List read(AcpClientRecord rec) throws IOException, ClientApplicationException
  {
    AcpClientMetaData md = rec.metaData;
    if(md==null)
      md = getMetaData(0, context.service);
    send(describe(ARGDESC, 1, (openFlags & FLGAC_DESCRIBE_IN)!=0 ? md : null));
    AcpFrame f = receive();
    rec.clear();
    rec.control = f.flags;
    for(int i=0; i<f.size(); i++)
      rec.add(binary || f.getBytes(i)==null ? (Object)f.getBytes(i) : f.getString(i));
    if(md!=null && rec.size()>0 && rec.size()!=md.names.size())
    {
      warnings = new ExecutionWarning("Expected "+md.names.size()+" values, received "+rec.size(), "-6");
      trace(warnings.getMessage(), true);
      return null;
    }
    return rec;
  }

  /**
   * @return the warning of the last read, null if none
   */
  public ExecutionWarning getWarnings()
  {
    return warnings;
  }

  /**
   * Forget the warning.
   */
  public void clearWarnings()
  {
    warnings = null;
  }

  /**
   * Send END with the code, once per service.
   */
  public void close(int code) throws IOException
  {
    close(code, false);
  }

  /**
   * Send END, or ERROR when error is true, with the code, once per service.
   */
  public void close(int code, boolean error) throws IOException
  {
    if(!started)
      return;
    AcpFrame f = new AcpFrame(error ? ERROR : END, 0, 0);
    f.add('I', String.valueOf(code));
    if(error)
      f.add('C', "Service aborted");
    send(f);
    started = false;
  }

  /**
   * Mark the service started (or not): close writes only while it is.
   */
  public void setStarted(boolean b)
  {
    started = b;
  }

  /**
   * Read values as byte[] instead of Strings.
   */
  public void setBinary(boolean b)
  {
    binary = b;
  }

  /**
   * Answer the client's confirmation requests here (the default), or leave
   * them to the service.
   */
  public void setAutoConfirm(boolean b)
  {
    autoConfirm = b;
  }

  /**
   * Write the execution id element while executionIdSent is false.
   * @return true when it was written
   */
  protected boolean writeExecutionId(DataOutputStream out) throws IOException
  {
    if(executionIdSent)
      return false;
    AcpFrame f = new AcpFrame(0, 0, 0);
    f.add('S', createExecutionId());
    f.writeElements(out);
    return true;
  }

  /**
   * Hook: keep the description of a record sent.
   * @param direction 0 input, 1 output
   * @param purpose the service
   */
  public abstract void putMetaData(int direction, String purpose, AcpClientMetaData md);

  /**
   * Hook: a kept description, for a record read without one.
   * @param direction 0 input, 1 output
   * @param purpose the service
   */
  public abstract AcpClientMetaData getMetaData(int direction, String purpose);

  /**
   * Hook: a trace line, forced for warnings.
   */
  public abstract void writeTrace(String msg, boolean force);

  /**
   * Hook: the time the client may stay idle.
   */
  public abstract void setTimeout(int to);

  /**
   * Hook: a new execution id of 16 characters.
   */
  protected abstract String createExecutionId();

  // one frame to the client, the execution id first in the service's first frame
  void send(AcpFrame f) throws IOException
  {
    ByteArrayOutputStream sid = new ByteArrayOutputStream();
    boolean id = writeExecutionId(new DataOutputStream(sid));
    f.write(out, sid, id ? 1 : 0);
    pendingRead += f.next;
    trace("send", f);
  }

  // the client's frame; a confirmation request is answered when auto-confirm is on
  AcpFrame receive() throws IOException, ClientApplicationException
  {
    AcpFrame f = readFrame();
    if((f.flags & CONFIRM_REPLY_ERR)!=0)
      throw new ClientApplicationException("Confirmation refused", f.size()>0 ? f.getString(0) : null);
    if((f.flags & CONFIRM_REQ)!=0 && autoConfirm)
      send(new AcpFrame(COMSTAT, 0, CONFIRM_REPLY_OK));
    return f;
  }

  // the client's next frame; its END ends the conversation
  AcpFrame readFrame() throws IOException
  {
    AcpFrame f = AcpFrame.read(inp);
    if(pendingRead>0)
      pendingRead--;
    trace("read", f);
    if(f.code==END)
      throw new EOFException("End of conversation");
    return f;
  }

  // a frame of the names of md
  static AcpFrame describe(int code, int next, AcpClientMetaData md)
  {
    AcpFrame f = new AcpFrame(code, next, 0);
    for(int i=0; md!=null && i<md.names.size(); i++)
      f.add('C', (String)md.names.get(i));
    return f;
  }

  // element type of a value
  static char typeOf(Object v)
  {
    if(v instanceof Integer || v instanceof Long || v instanceof Short)
      return 'I';
    return v instanceof Number ? 'R' : 'C';
  }

  // a frame as one trace line
  void trace(String dir, AcpFrame f)
  {
    StringBuffer sb = new StringBuffer(dir);
    sb.append(" code=").append(f.code).append(" next=").append(f.next).append(" flags=").append(f.flags);
    for(int i=0; i<f.size(); i++)
      sb.append(' ').append((char)(f.getType(i) & 0xff)).append(':').append(f.getString(i));
    trace(sb.toString(), false);
  }

  // a trace line on traceWriter, when tracing or forced, and to the hook
  void trace(String msg, boolean force)
  {
    if(traceWriter!=null && (traceLevel>0 || force))
    {
      traceWriter.println(msg);
      traceWriter.flush();
    }
    writeTrace(msg, force);
  }
}
