package zenvizo.cadapter.acp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.util.URLParser;

/**
 * ACP gateway servlet, forwarding ACP requests to an AcpSession :<br>
 * an ACP connection, or an EJB session when the server address uses the "java" protocol.<br>
 * Servlet can be configured in the web.xml file with following init parameters :<br>
 * <ul type='disc'>
 * <li> log-level
 * <li> inspect-period
 * <li> session-timeout
 * <li> license-server
 * <li> license-timeout
 * <li> one parameter per server name, giving the server address
 * </ul>
 */
public class AcpGateway extends HttpServlet
{
 static final String banner = 
    "<HTML><HEAD><TITLE>Zenvizo ACP EJB Gateway</TITLE></HEAD>"+
    "<BODY> <H1>Zenvizo ACP EJB Gateway</H1> </BODY></HTML>"
 ;
    
 /**
  * Static and shared by all instances; init only raises it above 10000.
  */
 static int INSPECT_PERIOD = 10000;
 static final int LICENSE_TIMEOUT = 10000;

 static Hashtable sessions = new Hashtable();
 static AcpSessManager sessManager;
 /**
  * Set at class load from the default period, giving 15000; init replaces it only with a
  * session-timeout above the inspect period.
  */
 static int persistence = INSPECT_PERIOD+(INSPECT_PERIOD/2);

 static String licenseServer;
 static int licenseTimeout = LICENSE_TIMEOUT;
    
int logLevel=0;
 ServletConfig servletConfig;

 public void init(ServletConfig config) throws ServletException
 {
   servletConfig = config;

   try {
     logLevel = Integer.parseInt( config.getInitParameter("log-level"));
   } catch( Exception x) {}

   try {
     int p = Integer.parseInt( config.getInitParameter("inspect-period"));
     if( p > INSPECT_PERIOD) INSPECT_PERIOD = p;
   } catch( Exception x) {}

   try {
     int p = Integer.parseInt( config.getInitParameter("session-timeout"));
     // Compared with INSPECT_PERIOD after init may have raised it.
     if( p > INSPECT_PERIOD) persistence = p;
   } catch( Exception x) {}


   licenseServer = config.getInitParameter( "license-server");
   
       try {
	   licenseTimeout = Integer.parseInt( config.getInitParameter( "license-timeout"));
	   // An out-of-range value falls back to 10000, capped at persistence; a missing or
	   // non-numeric value keeps the previous one.
	   if( licenseTimeout < 0 || licenseTimeout > persistence) {
	       licenseTimeout = LICENSE_TIMEOUT;
	       if( licenseTimeout > persistence) licenseTimeout = persistence;
	   }
       } catch( Exception x) {}

   // The manager shares the sessions table, and destroy stops its thread.
   sessManager = new AcpSessManager( sessions, INSPECT_PERIOD);
   sessManager.start();
   
}
 
 public void doGet( HttpServletRequest request, HttpServletResponse response) 
   throws IOException, ServletException
 {
   response.setContentType("text/html");

   OutputStream out = response.getOutputStream();

   out.write( banner.getBytes());
   out.flush();
   }
 
 public void doPost( HttpServletRequest request, HttpServletResponse response)
   throws IOException, ServletException
 {
  boolean first = false;
  DataInputStream in = new DataInputStream( request.getInputStream());
  byte header = in.readByte();
  byte[] id = null;

  // Header byte 32 is followed by a short length and then the id; any other byte is the first of a
  // 16-byte id.
  if( header == 32) { // length-prefixed session id
   short lsid = in.readShort();
   id = new byte[ lsid];
   in.readFully( id);
  } else { // fixed 16-byte session id
   id = new byte[ 16];
   id[ 0] = header;
   in.readFully( id, 1, 15);
  }
  
  String sid = new String( id);
  
  AcpSession srv = null;
  srv = (AcpSession)sessions.get( sid);

    ServletContext ctx = servletConfig.getServletContext();
  
   try {
    if( srv == null) { // --> first connection for ID
	first = true;

	try {
	  // A new id must read "Open <server> ...", where the server token names an init parameter
	  // holding the address; missing tokens are answered with 400.
	  StringTokenizer st = new StringTokenizer( sid);

	  String tok = st.nextToken();
	  if( !tok.equals("Open")) throw new IOException( "Bad client.");
          
	  tok = st.nextToken(); // get server
	  String addr = servletConfig.getInitParameter( tok); // get server address

	  if( addr == null) throw new IOException( "Bad address:"+tok);
          
	  boolean ejb = false;
            try {
                URLParser parsed = new URLParser( addr);
                if( parsed.getProtocol().equals("java")) {
                    ejb = true;
                }
            } catch( Exception x) {
                // A parse failure is only logged, and the address is then handled as a plain ACP
                // one.
                x.printStackTrace();
            }
                
            if( !ejb) {
                srv = new AcpSessionAcp();
            } else {
                srv = new AcpSessionEjb();
            }
            srv.create( addr, request.getContentType(), request.getRemoteAddr(), ctx, logLevel, addr);
	} catch( IOException e) {
           
          e.printStackTrace();
          
	  response.sendError( 404, e.getMessage()); // not found
	  return;
	} catch( NoSuchElementException e) {
          
          e.printStackTrace();
          
	  response.sendError( 400, "Session timed out.");
	  return;
	}

	if( logLevel > 1) srv.logEvent( "call", null);
    } else {
	if( logLevel > 1) srv.logEvent( "message", null);
    }
	
         // Returns the id the session is stored under; null leaves the table unchanged.
         sid = srv.execute( in, request, response, ctx);
 
        if( srv.isFinished()) {
            if( sid != null) sessions.remove( sid);
	} else {
	    if( first && sid != null) {
                // Checked only on a first connection, so a new session cannot replace a live one
                // under the same id; the check and the store are one step for concurrent requests.
                synchronized( sessions) {
                if( sessions.containsKey( sid)) {
                    RuntimeException re = new IllegalStateException( "Duplicate session-id");
                    srv.abortSession( "AcpConverter-Duplicate session-id", re);
                    throw re; 
                }
		sessions.put( sid, srv);
                }
            }
	}
} catch( IOException ex) { // socket exceptions also
         ex.printStackTrace();
         if( srv!=null ) srv.logEvent( "fatal IO", ex);
	response.sendError( 400, ex.getMessage()); // bad request
	return;
} catch( RuntimeException ex) {
         if( srv!=null ) srv.logEvent( "fatal runtime", ex);
         ex.printStackTrace();
	response.sendError( 500, ex.toString()); // internal error
	return;
}

if( logLevel > 1) {
      if( srv.isFinished()) srv.logEvent( "end", null);
      else                  srv.logEvent( "return", null);
    }
  }
     
     public void destroy()
     {
        // The stop flag is set before the final checkObsolence(true) pass.
        sessManager.stop = true; // stop sessions activity Thread
        sessManager.checkObsolence( true);
     }
}
