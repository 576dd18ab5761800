/*
 * Runs the ACP gateway web app on an embedded Jetty server and drives it end to end over HTTP,
 * with AcpServer run on its own thread as the back end the gateway reaches through its apl
 * parameter. start() brings that back end up, waits until it accepts connections, and only then
 * deploys the app with an override descriptor and the JNDI configurations. Tests send binary
 * requests (a type byte, an id, then an AcpFrame) through post() and split the replies with
 * frames(). They watch the gateway's static session table through held(), so the session tests
 * depend on the timing of the gateway's background manager.
 */
package zenvizo.cadapter.acp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.cadapter.CommandLineClient;
import zenvizo.connector.AcpFrame;

/**
 * AcpGateway in the web app on an embedded Jetty, to the ACP server stand-in (apl, on a free
 * port through an override descriptor) and to the EJBs of jetty-env.xml.
 */
public class AcpGatewayTest
{
  /**
   * Shared by all tests and stopped once in stop(); app is kept so a test can reach the servlet
   * instance directly.
   */
  static Server server;
  static WebAppContext app;
  static int acpPort;
  static String base;

  @BeforeClass
  public static void start() throws Exception
  {
    acpPort = freePort();
    // AcpServer.main runs on a separate thread so start() can go on while it serves; any exception
    // it throws is dropped, so a failed start shows up only as the connection attempts below
    // failing.
    Thread acp = new Thread()
    {
      public void run()
      {
        try
        {
          acpserver.AcpServer.main(new String[] {String.valueOf(acpPort)});
        }
        catch(Exception x)
        {
        }
      }
    };
    // A daemon thread does not keep the JVM alive after the tests end.
    acp.setDaemon(true);
    acp.start();
    // Polls up to 100 times at 50 ms, about 5 s, until a connection succeeds; if none does, the
    // loop simply ends and deployment goes on.
    for(int i=0; i<100; i++)
      try
      {
        new Socket("localhost", acpPort).close();
        break;
      }
      catch(Exception x)
      {
        Thread.sleep(50);
      }
    // The override descriptor sets two init parameters of the acpgateway servlet: apl points at
    // the running ACP server, and down at a freed port with no listener, which badFirstPosts uses
    // to get a refused connection.
    File over = temp("<web-app><servlet><servlet-name>acpgateway</servlet-name>"+param("apl", acpPort)
      +param("down", freePort())+"</servlet></web-app>");
    server = new Server(0);
    app = new WebAppContext("src/main/webapp", "/");
    app.setOverrideDescriptor(over.getPath());
    // EnvConfiguration and PlusConfiguration are listed so the jetty-env.xml entries are bound in
    // JNDI for the EJB lookups; the other three apply WEB-INF and web.xml.
    app.setConfigurationClasses(new String[] {"org.eclipse.jetty.webapp.WebInfConfiguration",
      "org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration"});
    // A servlet that fails to initialise then makes server.start() throw instead of leaving the
    // context half up.
    app.setThrowUnavailableOnStartupException(true);
    server.setHandler(app);
    server.start();
    // The server was created on port 0, so the port actually bound is read back from its first
    // connector.
    base = "localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  public void bannerOnGet() throws Exception
  {
    String page = new String(read(new URL("http://"+base+"/acpgateway").openStream()));
    assertTrue(page, page.contains("<H1>Zenvizo ACP EJB Gateway</H1>"));
  }

  @Test
  public void clientToAcpServerAsDirect() throws Exception
  {
    // Each block in the -f file opens with a "!" line naming the service and closes with a "."
    // line; the output of that run must contain want[1].
    String in = temp("!\tupper\n:TEXT:C\tabc\n.\n!\ttable\n:FROM:I\t2\n:TO:I\t3\n.\n").getPath();
    // the URL's service and query, then the other options
    String[][] runs = {{"/upper?TEXT=hello"}, {"/x", "-f", in}};
    String[] want = {"<data-out>HELLO\t5</data-out>", "<data-out>3\t9</data-out>"};
    for(int i=0; i<runs.length; i++)
    {
      // Each run goes once straight to the ACP server and once through the gateway's
      // /acpgateway/apl path; the outputs must be identical, so any difference the gateway adds
      // fails the test.
      String direct = client("acp://u:p@localhost:"+acpPort+runs[i][0], runs[i]);
      assertTrue(direct, direct.contains(want[i]));
      assertEquals(direct, client("http://u:p@"+base+"/acpgateway/apl"+runs[i][0], runs[i]));
    }
    // kept under the server's id between posts, dropped at the end
    String sid = sid(post("Open apl", call("upper", "java"), 200));
    assertTrue(held(sid, true));
    // An args frame with one character item; the reply's last frame must carry code 5, after which
    // held() waits for the gateway to drop the session.
    AcpFrame args = new AcpFrame(1, 1, 0);
    args.add('C', "x");
    assertEquals(5, last(post(sid, args, 200)).code);
    assertTrue(held(sid, false));
  }

  @Test
  public void clientToTestEjb() throws Exception
  {
    // Element 0 of the argument array is empty because client() skips it; -c is the only option,
    // and the expected text is the whole output file.
    String out = client("http://u:p@"+base+"/acpgateway/testejb/any?1=a&2=b&3=c&4=d&5=e",
      new String[] {"", "-c"});
    assertEquals("<name-out>1\t2\t3\t4\t5\t6\t7</name-out>\n"
      +"<data-out>one\ttwo\tthre\tfour\tfive\tsix\tseven</data-out>\n"
      +"<name-in>1\t2\t3\t4\t5</name-in>\n"
      +"<data-out>one2\ttwo2\tthre2\tfour2\tfive2\tsix2\tseven2</data-out>\n"
      +"<end-out>23</end-out>\n", out);
  }

  @Test
  public void lu62ClientRefusedByLicence() throws Exception
  {
    // A CALL carrying the clu6 code is answered on its first post with a frame of code 12 whose
    // first item is "55".
    AcpFrame f = last(post("Open lu62", call("conv", "clu6"), 200));
    assertEquals(12, f.code);
    assertEquals("55", f.getString(0));
  }

  @Test
  public void lu62ExampleAnswersInEbcdic() throws Exception
  {
    // The example EJB is called directly, without the gateway, and its byte arrays are compared
    // raw.
    Lu62ExampleEjb ejb = new Lu62ExampleEjb();
    ejb.setSessionContext(null);
    byte[] hello = {(byte)0x88, (byte)0x85, (byte)0x93, (byte)0x93, (byte)0x96};
    // The raw ints given to State.create are indexes into State's type, next and flag lists; each
    // execute is judged only by the state it leaves.
    ejb.execute(new ArrayList(Arrays.asList(new Object[] {hello})), State.create(0, 3, 0));
    assertEquals(State.NEXT_ARGS, State.getNext(ejb.getState()));
    byte[] upper = {(byte)0xc8, (byte)0xc5, (byte)0xd3, (byte)0xd3, (byte)0xd6};
    assertTrue(Arrays.equals(upper, (byte[])ejb.getData().get(0)));
    // This call differs from the third only in its flag index, 1 against 0, and is answered with
    // FLAG_CONFIRM_OK instead of NEXT_END.
    ejb.execute(new ArrayList(), State.create(3, 3, 1));
    assertEquals(State.FLAG_CONFIRM_OK, State.getFlag(ejb.getState()));
    ejb.execute(new ArrayList(), State.create(3, 3, 0));
    assertEquals(State.NEXT_END, State.getNext(ejb.getState()));
  }

  @Test
  public void badFirstPosts() throws Exception
  {
    // The first post's id must read "Open <name>": any other word gives 404 "Bad client.", an
    // unknown name 404, a missing name 400, and a name whose address has no listener 404 with the
    // connect error text.
    AcpFrame f = call("upper", "java");
    assertTrue(new String(post("Hello apl", f, 404)).contains("Bad client."));
    post("Open nosuch", f, 404);
    post("Open", f, 400);
    assertTrue(new String(post("Open down", f, 404)).contains("Connection refused"));
  }

  @Test
  public void idleDroppedThenDestroyDropsAll() throws Exception
  {
    String idle = sid(post("Open apl", call("upper", "java"), 200));
    String ejb = sid(post("Open testejb", call("any", "java"), 200));
    assertTrue(held(idle, true) && held(ejb, true));
    // Backdating actTime by the whole persistence interval makes the session look idle at the
    // manager's next check; the EJB session, which is not backdated, must survive that check.
    AcpSession s = (AcpSession)AcpGateway.sessions.get(idle);
    s.actTime -= AcpGateway.persistence;
    assertTrue(held(idle, false));
    assertTrue(s.isFinished());
    assertTrue(AcpGateway.sessions.containsKey(ejb));
    // Calling the servlet's destroy() directly must empty the static table, including sessions
    // that were not idle.
    app.getServletHandler().getServlet("acpgateway").getServlet().destroy();
    assertTrue(AcpGateway.sessions.isEmpty());
  }

  // the gateway holds (or drops) the session within 15 s: the manager checks every 10 s, and a
  // reply goes out before the table changes
  static boolean held(String sid, boolean held) throws Exception
  {
    for(int i=0; i<300 && AcpGateway.sessions.containsKey(sid)!=held; i++)
      Thread.sleep(50);
    // Checked again after the loop, so a timeout returns false.
    return AcpGateway.sessions.containsKey(sid)==held;
  }

  // runs CommandLineClient with -u url and the other arguments, giving its output
  static String client(String url, String[] args) throws Exception
  {
    File out = temp("");
    ArrayList all = new ArrayList(Arrays.asList(new String[] {"-u", url, "-o", out.getPath()}));
    // Element 0 of args is the URL suffix the caller has already put into url, so only the
    // elements after it are passed as options.
    all.addAll(Arrays.asList(args).subList(1, args.length));
    CommandLineClient.main((String[])all.toArray(new String[0]));
    return new String(read(new java.io.FileInputStream(out)));
  }

  // a CALL frame from the OS of that code
  static AcpFrame call(String service, String os)
  {
    AcpFrame f = new AcpFrame(10, 1, 0);
    // Each of the first four characters of os, less 0x30, fills one byte, with the first character
    // highest: for "java" the bytes are 0x3A, 0x31, 0x46 and 0x31, giving 0x3A314631. os needs at
    // least four characters.
    int code = 0;
    for(int i=0; i<4; i++)
      code = code<<8 | (os.charAt(i)-0x30);
    String[] v = {String.valueOf(code), "0", "127.0.0.1", "1", "u", "p", service};
    // Items 0, 1 and 3 are integers and the rest characters; items past the seven values are null,
    // up to 20.
    for(int i=0; i<20; i++)
      f.add(i==0 || i==1 || i==3 ? 'I' : 'C', i<v.length ? v[i] : null);
    return f;
  }

  // posts the id and the frame to the gateway, giving the reply body
  static byte[] post(String id, AcpFrame f, int status) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection)new URL("http://"+base+"/acpgateway").openConnection();
    con.setDoOutput(true);
    DataOutputStream out = new DataOutputStream(con.getOutputStream());
    // The body starts with a type byte of 32 and a two-byte length before the id; writeBytes keeps
    // only the low byte of each char.
    out.writeByte(32);
    out.writeShort(id.length());
    out.writeBytes(id);
    f.write(out);
    out.close();
    assertEquals(status, con.getResponseCode());
    // Replies with an error status are read from the error stream, since getInputStream throws for
    // them.
    return read(status==200 ? con.getInputStream() : con.getErrorStream());
  }

  // the frames of a reply, each but the last followed by true
  static ArrayList frames(byte[] reply) throws Exception
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
    ArrayList frames = new ArrayList();
    do
      frames.add(AcpFrame.read(in));
    while(in.read()==1);
    return frames;
  }

  static AcpFrame last(byte[] reply) throws Exception
  {
    ArrayList frames = frames(reply);
    return (AcpFrame)frames.get(frames.size()-1);
  }

  static String sid(byte[] reply) throws Exception
  {
    // The session id is the first 'S'-typed item of the reply's first frame; the result is null if
    // there is none.
    AcpFrame f = (AcpFrame)frames(reply).get(0);
    for(int i=0; i<f.size(); i++)
      if(f.getType(i)=='S')
        return f.getString(i);
    return null;
  }

  static String param(String name, int port)
  {
    return "<init-param><param-name>"+name+"</param-name><param-value>localhost:"+port+"</param-value></init-param>";
  }

  static int freePort() throws Exception
  {
    // Port 0 lets the OS choose; the socket is closed so the caller can bind the port, and
    // getLocalPort still reports it after close.
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  static File temp(String text) throws Exception
  {
    File f = File.createTempFile("acpgw", ".txt");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes());
    out.close();
    return f;
  }

  static byte[] read(InputStream in) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // read gives -1 at end of stream, which ends the loop; the stream is closed here.
    for(int n; (n = in.read(buf))>0; )
      b.write(buf, 0, n);
    in.close();
    return b.toByteArray();
  }
}
