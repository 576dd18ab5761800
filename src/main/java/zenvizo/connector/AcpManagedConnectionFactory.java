package zenvizo.connector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Settings of the ACP connections: the URL
 * (<code>acp://user:password@host:port/service</code>), the call flags and
 * the frame trace. It makes the ConnectionFactory the client uses.
 */
public class AcpManagedConnectionFactory
{
  String connectionURL;
  /** open flags of the CALL frame (FLGAC_*)*/
  int openFlags;
  /** values handed back as Integer, Double or String by element type*/
  boolean javaData;
  /** frame trace, null when off*/
  PrintStream trace;
  int traceLevel;

  public void setConnectionURL(String url)
  {
    connectionURL = url;
  }

  /**
   * Set the call flags: the words <code>output-description</code> (names of
   * the output values), <code>input-description</code> (names of the input
   * values) and <code>java-data-description</code> (values as Java objects).
   */
  public void setCallFlags(String flags)
  {
    openFlags = 0;
    if(flags.indexOf("output-description") >= 0)
      openFlags |= 0x0001;
    if(flags.indexOf("input-description") >= 0)
      openFlags |= 0x0020;
    javaData = flags.indexOf("java-data-description") >= 0;
  }

  /**
   * Trace the frames: <code>file:stderr#1</code>, <code>file:stdout#1</code>
   * or <code>file:path#level</code>; level 1 traces the frame headers, 2 also
   * the values.
   */
  public void setDebug(String debug) throws IOException
  {
    int sharp = debug.indexOf('#');
    traceLevel = sharp<0 ? 1 : Integer.parseInt(debug.substring(sharp+1));
    String name = debug.substring(debug.startsWith("file:") ? 5 : 0, sharp<0 ? debug.length() : sharp);
    if(name.equals("stderr"))
      trace = System.err;
    else if(name.equals("stdout"))
      trace = System.out;
    else
      trace = new PrintStream(new FileOutputStream(name, true), true);
  }

  /**
   * @return a javax.resource.cci.ConnectionFactory
   */
  public Object createConnectionFactory()
  {
    return new AcpConnectionFactory(this);
  }
}
