package zenvizo.cadapter.acp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AcpSession implements AcpConstants
{
  /** connection options "name1:value1/name2:value2/...."*/
  String options;
  /** owner address*/
  String address;
  /** last access time*/
  long actTime;
  /** log facility level:
   * 0 no log,
   * 3 log usual activities,
   * >5 log input/output streams
   */
  int logLevel=0;
  /** servlet input*/
  DataInputStream inpS = null;
  /** servlet output*/
  DataOutputStream outS = null;
  /** reader with client*/
  AcpReader cliReader;
  /** reader with server*/
  AcpReader srvReader;
  /** writer with client*/
  AcpWriter cliWriter;
  /** writer with server*/
  AcpWriter srvWriter;

  /** initially false, it will return true at the end*/
  boolean finished = false;
  /** endFrame*/
  final static byte[] endFrame =
  {
    /*size*/ 0,0,0,6,
    /*inb*/  0,1, /*outb*/ 0,5,
    /*flag*/ 0,0, 0,0,
  /** client write status "I0"*/
    0,2,0,73,48,0
  };

  /** servlet context*/
  ServletContext ctx;

  /** to avoid toomanysession call*/
  volatile boolean executing = false;

 /**
   * AcpSession init:
   *
   * @param url              for remote access: hostname and port
   * @param opt              connection time options: "name1:value1/name2:value2/...."
   * @param remoteAddress    owner address
   * @param server           reference to the servlet context
   * @param level            logLevel
   * @param jndi             jndi address when ejb
   * @throws IOException if could not create session
   */
  public abstract void create(String url, String opt, String remoteAddress
    , ServletContext server, int level, String jndi) throws IOException;

  /**
   * Executes the request: read from client, write to server,read from server,
   * write on client.
   * Notice that there is only a single thread acting
   * at the same time on the session.
   *
   * @param inpC               client stream
   * @param request            servlet request
   * @param response           servlet response
   * @param server             servlet context
   * @throws SecurityException if the source is not the owner
   * @return the execution result, null if client terminated,
   *         error, exception
   */
  public String execute(DataInputStream inpC
                        , HttpServletRequest request
                        , HttpServletResponse response
                        , ServletContext server)
  {
    executing = true;

    ctx = server;
    if(!request.getRemoteAddr().equals(address))
    {
      SecurityException sec = new SecurityException("not owner "+request.getRemoteAddr());
      abortSession("AcpSession-security violation", sec);
      executing = false;
      throw sec;
    }
    // prepare to accumulate the returned blocks
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    try
    {
      DataOutputStream outC = new DataOutputStream(bas);
      /** read from client*/
      cliReader.setInput(inpC);
      cliWriter.setOutput(outC);

      int ret = cliReader.read();
      if(logLevel>5)
        logEvent("read from client "+cliReader.getFrameLen()+" <"
          +new String(cliReader.toByteArray())+">", null);
      else if(logLevel>3)
        logEvent("read from client "+cliReader.getFrameLen(), null);

      // write to server
      if(ret==-1 )
      {
        response.setContentLength(0);
        actTime = System.currentTimeMillis();
        executing = false;
        return null;
      }

      if(cliReader.getFrameLen()>0)
      {
        srvWriter.write(cliReader.getFrame(), cliReader.getFrameLen());
        srvWriter.flush();
      }

      int len=0;
      // read server response
      do
      {
        srvReader.read();
        if(logLevel>5)
          logEvent("read from server "+srvReader.getFrameLen()+" <"
            +new String(srvReader.toByteArray())+">", null);
        else if(logLevel>3)
          logEvent("read from server "+srvReader.getFrameLen(), null);
        len+=srvReader.getFrameLen()+1;

        // write to client
        cliWriter.write(srvReader.getFrame(), srvReader.getFrameLen());
        if(!srvReader.hasMoreFrames())
        {
          cliWriter.write(false);
          writeResponse(response, bas);
          // I0 or ERR
          finished = srvReader.isEnd() || srvReader.isError();
          break;
        }
        else
        {
          // flush while expecting for new frames
          cliWriter.write(true);
        }
      }
      while(true);
    }
    catch(EOFException e)
    {
      // complete current direct frame
      cliWriter.end();
      e.printStackTrace();
      finished = true;
    }
    catch(IOException e)
    {
      if(!cliReader.isEnd())
        e.printStackTrace();
      // notify client of error
      try
      {
        cliWriter.writeError(EDBC_ROUT, e.toString());
        writeResponse(response, bas);
      }
      catch(IOException ee){}
      // clean system resources bound to this session
      abortSession("AcpSession", e);
      executing = false;
      return null;
    }
    if(finished)
    { // if started by connector and already unlocked
      endSession();
    }
    else
      actTime = System.currentTimeMillis();
    executing = false;
    return srvReader.getSid();
  }

  void writeResponse(HttpServletResponse response, ByteArrayOutputStream bas)
    throws IOException
  {
   response.setContentType("application/octet-stream");
    byte[] resp = bas.toByteArray();
    response.setContentLength(resp.length);
    OutputStream os = response.getOutputStream();
    os.write(resp);
    os.flush();
    if(logLevel>5)
    {
      logEvent("wrote on http "+resp.length, null);
    }
  }

  /** mark session as finished. */
  public void endSession()
  {
    finished = true;
    // send the end frame to acpserver
    srvWriter.end();
  }

  /** Ends the session and logs the reason*/
  public void abortSession(String mess, Throwable t)
  {
    boolean manageExecute=false;
    // Covers the case abortSession called outside execute
    if(!executing)
    {
      // avoid re-entering
      executing = true;
      manageExecute=true;
    }
    endSession();
    if(logLevel>5 && t!=null)
    {
      logEvent(mess+" "+getStackTrace(t), t);
    }
    else
      logEvent(mess, t);

    if(manageExecute)
      executing = false;
  }

  /** log event with timestamp.*/
  public void logEvent(String mess, Throwable t)
  {
    // builds the string
    StringBuffer sb = new StringBuffer(new Date().toString());
    sb.append(":").append(mess);
    sb.append(":");
    if(address!=null)
      sb.append("owned by:").append(address);
    sb.append(":");
    sb.append(hashCode()).append(":");
    String sid=null;
    try
    {
      sid = srvReader.getSid();
      if(sid!=null)
        sb.append(sid);
    }
    catch(NullPointerException nex){}// for some reason srvReader is null

    if(t==null)
      ctx.log(sb.toString());
    else
      ctx.log(sb.toString()+t.toString());
  }

  public boolean isFinished() {return finished;}
  public boolean isExpired()
  {
    if(executing) // if executing returns always false
      return false;
    long inactive = System.currentTimeMillis()-actTime;
    // problems with deamons killed
    try
    {
      return (inactive>AcpGateway.persistence);
    }
    catch(Exception e)
    {
      return true;
    }
  }

  String getStackTrace(Throwable e)
  {
    java.io.ByteArrayOutputStream buffer=new java.io.ByteArrayOutputStream();
    java.io.PrintStream printStream=new java.io.PrintStream(buffer);
    e.printStackTrace(printStream);
    byte[] trace=buffer.toByteArray();
    // sometimes receives null bytes from remote connector
    for(int i=0;i<trace.length;i++)
    {
      if(trace[i]<' ') trace[i]=';';
    }
    return new String(trace);
  }

  public void finalize(){}
}
