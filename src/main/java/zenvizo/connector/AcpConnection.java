package zenvizo.connector;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResultSetInfo;

import zenvizo.util.URLParser;

/**
 * A connection to an ACP server: it calls services, sends their arguments
 * and turns the server's frames into records. Its state tells what the
 * server waits for.
 */
public class AcpConnection implements Connection
{
  static final int DBC_ARGS = 1;
  static final int DBC_NAMECOL = 2;
  static final int DBC_VALCOL = 3;
  static final int DBC_STATUS = 4;
  static final int DBC_END = 5;
  static final int DBC_COMSTAT = 8;
  static final int DBC_ARGDESC = 9;
  static final int DBC_CALL = 10;
  static final int DBC_ERROR = 12;
  static final int CONFIRM_REQ = 2;
  /** record controls and their frame flags*/
  static final String[] CONTROLS = {"confirm-request", "confirm-reply-ok", "confirm-reply-error", "send-error"};
  static final int[] FLAGS = {CONFIRM_REQ, 4, 8, 256};

  AcpManagedConnectionFactory factory;
  URLParser url;
  AcpTransport transport;
  /** 0 no service, 1 the server's turn goes on, 2 it waits for arguments, 3 for a confirmation*/
  int state = 0;
  /** names of the arguments the server waits for*/
  AcpMetaData inputNames = new AcpMetaData();
  /** names of the values the server sends*/
  AcpMetaData outputNames = new AcpMetaData();

  /**
   * Connect to the server the factory's URL names.
   */
  AcpConnection(AcpManagedConnectionFactory f) throws ResourceException
  {
    factory = f;
    try
    {
      url = new URLParser(f.connectionURL);
      transport = AcpTransport.open(url);
    }
    catch(IOException x)
    {
      throw error("No ACP connection: ", x);
    }
  }

  /**
   * @return 0 no service running; 1 the server's turn goes on; 2 the server
   * waits for arguments; 3 the server asked for a confirmation
   */
  public int getState()
  {
    return state;
  }

  public Interaction createInteraction()
  {
    return new AcpInteraction(this);
  }

  /**
   * Send the END frame and close.
   */
  public void close() throws ResourceException
  {
    try
    {
      transport.close();
    }
    catch(IOException x)
    {
      throw error("ACP close: ", x);
    }
  }

  /**
   * Open a service with the CALL frame.
   * @param service service name, null for the URL's one
   */
  void call(String service) throws ResourceException
  {
    AcpFrame f = new AcpFrame(DBC_CALL, 1, 0);
    int os = 0;
    for(int i=0; i<4; i++)
      os = os<<8 | ("java".charAt(i)-0x30);
    f.add('I', String.valueOf(os));
    f.add('I', String.valueOf(factory.openFlags));
    f.add('C', transport.address);
    String pid = ManagementFactory.getRuntimeMXBean().getName();
    f.add('I', pid.substring(0, pid.indexOf('@')));
    f.add('C', url.getUser());
    f.add('C', url.getPassword());
    f.add('C', service==null ? url.getFile().substring(url.getFile().lastIndexOf('/')+1) : service);
    for(int i=7; i<20; i++)
      f.add('C', (String)null);
    write(f);
  }

  /**
   * Send arguments: a mapped record's values in the order of its
   * description, an indexed record's elements with their types and its
   * control as flags, or none for a null record.
   */
  void send(Record input) throws ResourceException
  {
    AcpFrame f = new AcpFrame(DBC_ARGS, 1, 0);
    if(input instanceof AcpIndexedRecord)
    {
      AcpIndexedRecord rec = (AcpIndexedRecord)input;
      f.code = rec.type;
      for(int i=0; i<CONTROLS.length; i++)
        if(CONTROLS[i].equals(rec.getRecordName()))
          f.flags = FLAGS[i];
      for(int i=0; i<rec.size(); i++)
        add(f, rec.getType(i), rec.get(i));
    }
    else if(input != null)
    {
      AcpMappedRecord rec = (AcpMappedRecord)input;
      Iterator it = rec.getMetaData().iterator();
      while(it.hasNext())
        add(f, 0, rec.get(it.next()));
    }
    write(f);
  }

  // adds a value, typed by its class when no type is given
  static void add(AcpFrame f, int type, Object val)
  {
    if(type==0)
      type = val instanceof Integer ? 'I' : val instanceof Number ? 'R' : 'C';
    f.add(type, val==null ? null : val instanceof byte[] ? (byte[])val : val.toString().getBytes());
  }

  /**
   * Read frames until one makes a record. NAMECOL and ARGDESC set the output
   * and input names; ARGDESC leaves the record empty; ERROR throws.
   */
  void read(AcpMappedRecord out) throws ResourceException
  {
    out.clear();
    while(true)
    {
      AcpFrame f;
      try
      {
        f = transport.read();
      }
      catch(IOException x)
      {
        throw error("ACP read: ", x);
      }
      trace("<", f);
      state = f.next!=1 ? 1 : (f.flags & CONFIRM_REQ)!=0 ? 3 : 2;
      out.recordControl = "none";
      for(int i=0; i<CONTROLS.length; i++)
        if((f.flags & FLAGS[i])!=0)
          out.recordControl = CONTROLS[i];
      // the values, without the execution id
      ArrayList vals = new ArrayList();
      AcpMetaData names = new AcpMetaData();
      for(int i=0; i<f.size(); i++)
        if((f.getType(i) & 0xff)!='S')
        {
          vals.add(value(f, i));
          names.add(f.getString(i));
        }
      switch(f.code)
      {
        case DBC_NAMECOL:
          outputNames = names;
          continue;
        case DBC_ARGDESC:
          inputNames = names;
          return;
        case DBC_VALCOL:
          fill(out, "data", outputNames, vals);
          return;
        case DBC_STATUS:
          fill(out, "info", names("code message"), vals);
          return;
        case DBC_END:
          state = 0;
          fill(out, "end", names("code"), vals);
          return;
        case DBC_COMSTAT:
          vals.clear();
          vals.add(out.recordControl);
          fill(out, "control", names("control"), vals);
          return;
        case DBC_ERROR:
          state = 0;
          throw new ResourceException(String.valueOf(vals.get(1)), String.valueOf(vals.get(0)));
      }
    }
  }

  // a value as a String, or as Integer or Double for java-data-description
  Object value(AcpFrame f, int i)
  {
    String s = f.getString(i);
    int type = f.getType(i) & 0xff;
    if(s==null || !factory.javaData)
      return s;
    return type=='I' ? (Object)Integer.valueOf(s) : type=='R' ? (Object)Double.valueOf(s) : s;
  }

  // fills a record with the values under the names (their position when unnamed)
  static void fill(AcpMappedRecord out, String type, AcpMetaData names, ArrayList vals)
  {
    out.recordType = type;
    out.setMetaData(names);
    for(int i=0; i<vals.size(); i++)
      out.put(i<names.size() ? names.get(i) : String.valueOf(i+1), vals.get(i));
  }

  static AcpMetaData names(String list)
  {
    AcpMetaData md = new AcpMetaData();
    md.addAll(Arrays.asList(list.split(" ")));
    return md;
  }

  void write(AcpFrame f) throws ResourceException
  {
    trace(">", f);
    try
    {
      transport.write(f);
    }
    catch(IOException x)
    {
      throw error("ACP write: ", x);
    }
  }

  // one line per frame on the trace, with the values from level 2 on
  void trace(String dir, AcpFrame f)
  {
    if(factory.trace==null || factory.traceLevel<1)
      return;
    StringBuffer sb = new StringBuffer("ACP"+dir+" code "+f.code+" next "+f.next+" flags "+f.flags+" elements "+f.size());
    for(int i=0; factory.traceLevel>1 && i<f.size(); i++)
      sb.append(" ").append((char)(f.getType(i) & 0xff)).append(':').append(f.getString(i));
    factory.trace.println(sb.toString());
  }

  static ResourceException error(String msg, Exception x)
  {
    ResourceException rx = new ResourceException(msg);
    rx.setLinkedException(x);
    return rx;
  }

  public LocalTransaction getLocalTransaction() throws ResourceException
  {
    throw new NotSupportedException("getLocalTransaction");
  }

  public ConnectionMetaData getMetaData() throws ResourceException
  {
    throw new NotSupportedException("getMetaData");
  }

  public ResultSetInfo getResultSetInfo() throws ResourceException
  {
    throw new NotSupportedException("getResultSetInfo");
  }
}
