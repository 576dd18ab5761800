package zenvizo.cadapter.acp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class AcpSessionAcp extends AcpSession
{

  String host;
  int port;
  Socket server=null;

 /**
   * AcpSession init:
   *
   * @param url              for remote access: hostname and port
   * @param opt              connection time options: "name1:value1/name2:value2/...."
   * @param remoteAddress    owner address
   * @param server           reference to the servlet context
   * @param level            logLevel
   * @throws IOException if could not create session
   */
  public void create(String url, String opt, String remoteAddress
    , ServletContext server, int level, String dummy) throws IOException
  {
    logLevel = level;
    ctx = server;
    address = remoteAddress;
    // extracts host and port
    StringTokenizer st = new StringTokenizer(url, ":");
    try
    {
      String host=st.nextToken();
      int port=Integer.parseInt(st.nextToken());
      startSession(host, port);
    }
    catch(NoSuchElementException e)
    {
      throw new IOException("Bad configured address:"+url);
    }
    catch(NumberFormatException e)
    {
      throw new IOException("Bad configured address:"+url);
    }
    if(opt!=null)
    { // connection options
      st = new StringTokenizer(opt, "/");
      while(st.hasMoreTokens())
        this.options=st.nextToken();
    }
    options=opt;
  }
  /** init session with the acp server.
   *  @exception IOException if could not create session
   */
  private void startSession(String host, int port) throws IOException
  {
    this.host = host;
    this.port = port;
    actTime = System.currentTimeMillis();
    // initializes the streams directly for the socket
    try
    {
      server = new Socket(host, port);
      server.setSoTimeout(10000);
      inpS = new DataInputStream(new BufferedInputStream(server.getInputStream()));
      outS=new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));
      // controls the 6 bytes banner : "APL20."
      byte[] sign = new byte[6];
      inpS.readFully(sign);
      server.setSoTimeout(120000);
      String val = new String(sign);
      if(val.equals("APL20\u007f"))
        ; // nothing to be done
      else if(val.equals("ADM20\u007f"))
        ; // nothing to be done
      else if(val.equals("CUS20\u007f"))
        ; // nothing to be done
      else if(val.equals("EAM20\u007f"))
        ; // nothing to be done
      else if(val.equals("JBP20\u007f"))
        ; // nothing to be done
      else if(val.equals("ID\0\0\0\u007f"))
        throw new IOException("Unsupported Apilink server type");
      else throw new IOException("Bad server type");
    }
    catch(IOException e)
    {
      try
      {
        server.close();
      }
      catch(IOException ee){}
      catch(NullPointerException ee){}

      logEvent("AcpSession", e);
      throw e;
    }

    // initialization after the connection done
    cliReader = new AcpReader();
    cliWriter = new AcpWriter();
    // for srv reading and writing tied to the server socket
    srvReader = new AcpReader(server, inpS);
    srvWriter = new AcpWriter(server, outS);
  }

  /** Ends the session and closes the server connection*/
  public void endSession()
  {
    super.endSession();
    try{server.close();}catch(IOException ee){}
  }
}
