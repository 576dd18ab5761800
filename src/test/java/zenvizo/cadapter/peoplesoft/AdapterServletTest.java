/*
 * Deploys a temporary copy of the web app in Jetty and tests the PeopleSoft gateway over HTTP:
 * posted request XML is routed to the EJB server's RMI registry, and the web admin pages change
 * nodes, channels and messages. deploy() starts the registry on a free port, copies the app so the
 * admin pages can rewrite its web.xml without touching the source, and points that web.xml at the
 * registry before Jetty starts. All tests share this one deployment and EjbServer's static
 * counters, so counts are compared with values read at the start of each test.
 */
package zenvizo.cadapter.peoplesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ejbserver.EjbServer;
import zenvizo.util.FileContent;

/**
 * The PeopleSoft gateway deployed from a copy of src/main/webapp in Jetty, delivering to the EJB
 * server stand-in started here on a free port.
 */
public class AdapterServletTest
{
  /**
   * The rule creates the folder before deploy() and deletes it after undeploy().
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static Server jetty;
  static Registry registry;
  static String base;
  /**
   * config keeps the web.xml text as first rewritten, the baseline the last test compares the
   * saved file against.
   */
  static Path webXml;
  static String config;
  static String example;
  static int port;

  static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    // Binding port 0 lets the OS pick a free port, which is released for the caller.
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  @BeforeClass
  public static void deploy() throws Exception
  {
    port = freePort();
    registry = EjbServer.start(port);
    Path src = Paths.get("src/main/webapp");
    Path dir = tmp.getRoot().toPath();
    // Only regular files are copied, each after its parent directories are created, so empty
    // directories are not reproduced.
    for (Iterator it = Files.walk(src).iterator(); it.hasNext();)
    {
      Path p = (Path) it.next();
      if (!Files.isDirectory(p))
        Files.copy(p, Files.createDirectories(dir.resolve(src.relativize(p).toString()).getParent()).resolve(p.getFileName()));
    }
    webXml = dir.resolve("WEB-INF/web.xml");
    // Reading and writing as ISO-8859-1 carries every byte through unchanged while only the
    // registry port is replaced.
    config = new String(Files.readAllBytes(webXml), "ISO-8859-1").replace("localhost:1099/", "localhost:" + port + "/");
    Files.write(webXml, config.getBytes("ISO-8859-1"));
    example = new String(Files.readAllBytes(Paths.get("stubs/peoplesoft/request.xml")), "UTF-8");

    jetty = new Server(0);
    WebAppContext ctx = new WebAppContext(dir.toString(), "/");
    // A failing servlet init makes jetty.start() throw instead of deploying a broken app.
    ctx.setThrowUnavailableOnStartupException(true);
    jetty.setHandler(ctx);
    jetty.start();
    // The gateway is served under /ps/; the port is read back because Jetty was created on port 0.
    base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/ps/";
  }

  @AfterClass
  public static void undeploy() throws Exception
  {
    jetty.stop();
    // Unexporting the registry frees its port for the rest of the test run.
    UnicastRemoteObject.unexportObject(registry, true);
  }

  /**
   * Status, content type and body of a GET (null body) or POST.
   */
  static String call(String path, String body, String type) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    }
    // Statuses of 400 and above are read from the error stream, since getInputStream throws for
    // them; a missing content type is printed as null.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + c.getContentType() + " " + new String(FileContent.getContent(in), "UTF-8");
  }

  static String post(String message) throws Exception
  {
    return call("", message, "text/xml");
  }

  static String admin(String page) throws Exception
  {
    return call("webadmin/en/" + page, null, null);
  }

  @Test
  public void deliversEachTransactionAndAnswersTheReturnCode() throws Exception
  {
    int n = EjbServer.received.size();
    int removed = EjbServer.removed;
    String res = post(example);
    // The example request makes two deliveries, and the reply ends with return code 0.
    assertTrue(res, res.startsWith("200 text/plain") && res.endsWith(" 0\n"));
    assertEquals(n + 2, EjbServer.received.size());
    // The second delivery holds the transaction text and the full request; the transaction
    // contains 8002 but not 8001.
    String[] tx = (String[]) EjbServer.received.get(n + 1);
    assertTrue(tx[0], tx[0].startsWith("<Transaction><PERSONAL_DATA AUDIT_ACTN=\"C\">") && tx[0].contains(">8002<")
      && !tx[0].contains("8001"));
    assertTrue(tx[1], tx[1].startsWith("<request") && tx[1].contains(">8001<") && tx[1].contains("<to node=\"ZENVIZO\""));
    // The EJB server's removed counter grows by one for this post.
    assertEquals(removed + 1, EjbServer.removed);

    // Each EMPLID, NAME and BIRTHDATE element is emptied, so ">x</NAME>" becomes "></NAME>"; the
    // gateway then answers 500 with return code 8.
    res = post(example.replaceAll(">[^<]+</(EMPLID|NAME|BIRTHDATE)>", "></$1>"));
    assertTrue(res, res.startsWith("500 ") && res.endsWith(" 8\n"));
  }

  @Test
  public void serverDownIs503AndUnknownServiceIs404() throws Exception
  {
    // Node DOWN points at a freed port with no registry, so delivery to it gives 503.
    admin("nodes.html?ACTION=CREATE&NODE=DOWN&CLASS=zenvizo.cadapter.peoplesoft.ZenvizoIntegration&URL=rmi://localhost:"
      + freePort() + "/");
    // Message NOSVC maps to a service the registry does not hold, which gives 404 with the full
    // lookup URL.
    admin("messages.html?ACTION=CREATE&MESSAGE=NOSVC&SERVICE=NoSuch");
    String res = post(example.replace("\"ZENVIZO\"", "\"DOWN\""));
    assertTrue(res, res.startsWith("503 ") && res.contains("PSFT_HR.1042: server unavailable: rmi://localhost:"));
    res = post(example.replace("<subject>PERSONAL_DATA_SYNC", "<subject>NOSVC"));
    assertTrue(res, res.startsWith("404 ") && res.contains("unknown service: rmi://localhost:" + port + "/NoSuch"));
  }

  @Test
  public void unroutableMessagesAreKeptAndManaged() throws Exception
  {
    assertTrue(post(example.replace(">PERSON_DATA<", ">NOCHAN<")).contains("Unknown channel: NOCHAN"));
    assertTrue(post(example.replace("<subject>PERSONAL_DATA_SYNC", "<subject>NOMSG")).contains("Unknown message: NOMSG"));
    String res = post(example.replace("\"ZENVIZO\"", "\"NOWHERE\""));
    assertTrue(res, res.startsWith("404 ") && res.contains("Unknown node: NOWHERE"));
    // A message for an unknown node is saved, and its file name, msg followed by digits, is given
    // in the reply.
    Matcher m = Pattern.compile("kept as (msg\\d+\\.xml)").matcher(res);
    assertTrue(m.find());
    String file = m.group(1);

    assertTrue(admin("unknown.html").contains("<td>" + file + "</td>"));
    // VIEW returns the kept file as text/plain, exactly the posted body.
    assertEquals("200 text/plain " + example.replace("\"ZENVIZO\"", "\"NOWHERE\""),
      admin("unknown.html?ACTION=VIEW&MESSAGE=" + file));
    assertFalse(admin("unknown.html?ACTION=REMOVE&MESSAGE=" + file).contains(file));
    // A second remove of the same file fails with an error on the page.
    assertTrue(admin("unknown.html?ACTION=REMOVE&MESSAGE=" + file).contains("Cannot delete the unknown message: "));
  }

  @Test
  public void adminPagesChangeTheGatewayAndItsWebXml() throws Exception
  {
    assertTrue(admin("index.html").contains("href=\"nodes.html\""));
    // The admin root without the language prefix also answers.
    assertTrue(call("webadmin/", null, null).contains("8.14 Application Messaging Gateway"));
    assertTrue(admin("purge").contains("href=\"nodes.html\""));
    assertTrue(admin("nodes.html").contains("<td>ZENVIZO</td><td>rmi://localhost:" + port
      + "/</td><td>zenvizo.cadapter.peoplesoft.ZenvizoIntegration</td>"));
    assertTrue(admin("channels.html").contains("<td>PERSON_DATA</td>"));
    assertTrue(admin("messages.html").contains("<td>PERSONAL_DATA_SYNC</td><td>PSService</td>"));

    // a channel created by the form, renamed, used at once, then removed
    assertTrue(call("webadmin/en/channels.html", "ACTION=CREATE&CHANNEL=CH2", "application/x-www-form-urlencoded")
      .contains("<td>CH2</td>"));
    // Renaming onto an existing channel is refused and leaves CH2 in place.
    assertTrue(admin("channels.html?ACTION=MODIFY&OLD=CH2&CHANNEL=PERSON_DATA").contains("This channel already exists: PERSON_DATA")
      && admin("channels.html").contains("<td>CH2</td>"));
    String page = admin("channels.html?ACTION=MODIFY&OLD=CH2&CHANNEL=CH3");
    assertTrue(page.contains("<td>CH3</td>") && !page.contains("CH2"));
    // A successful change is also written back into the copied web.xml.
    assertTrue(new String(Files.readAllBytes(webXml), "UTF-8").contains("<param-value>CH3</param-value>"));
    // The renamed channel routes at once, without a restart.
    assertTrue(post(example.replace(">PERSON_DATA<", ">CH3<")).startsWith("200 "));
    assertFalse(admin("channels.html?ACTION=REMOVE&CHANNEL=CH3").contains("CH3"));
    assertTrue(admin("channels.html?ACTION=REMOVE&CHANNEL=CH3").contains("No such channel: CH3"));
    // MODIFY with an empty OLD adds a new message mapping.
    assertTrue(admin("messages.html?ACTION=MODIFY&OLD=&MESSAGE=M1&SERVICE=S1").contains("<td>M1</td><td>S1</td>"));
    assertTrue(admin("messages.html?ACTION=MODIFY&OLD=M1&MESSAGE=PERSONAL_DATA_SYNC&SERVICE=S1")
      .contains("This message already exists: PERSONAL_DATA_SYNC") && admin("messages.html").contains("<td>M1</td><td>S1</td>"));
    assertTrue(admin("messages.html?ACTION=REMOVE&MESSAGE=M1").indexOf("M1") < 0);

    // a change that can't be saved in web.xml says so
    Files.move(webXml, webXml.resolveSibling("web.xml.away"));
    page = admin("channels.html?ACTION=CREATE&CHANNEL=CH9");
    Files.move(webXml.resolveSibling("web.xml.away"), webXml);
    assertTrue(page, page.contains("<td>CH9</td>") && page.contains("web.xml could not be saved"));
    admin("channels.html?ACTION=REMOVE&CHANNEL=CH9");

    // refused values come back in the form
    page = admin("nodes.html?ACTION=CREATE&NODE=a%24b&URL=rmi://localhost/&CLASS=C");
    assertTrue(page.contains("Invalid node name: a$b") && page.contains("value=\"a$b\""));
    assertTrue(admin("nodes.html?ACTION=CREATE&NODE=N&URL=nourl&CLASS=C").contains("Invalid node URL: nourl"));
    assertTrue(admin("nodes.html?ACTION=CREATE&NODE=N&URL=rmi://h/&CLASS=a%20b").contains("Invalid integration class: a b"));
    assertTrue(admin("nodes.html?ACTION=CREATE&NODE=ZENVIZO&URL=rmi://h/&CLASS=C").contains("This node already exists: ZENVIZO"));
    assertTrue(admin("messages.html?ACTION=CREATE&MESSAGE=M&SERVICE=").contains("Invalid service name: "));
    assertTrue(admin("channels.html?ACTION=CREATE&CHANNEL=PERSON_DATA").contains("This channel already exists: PERSON_DATA"));

    // the web.xml written back keeps everything but this servlet's changed parameters
    admin("nodes.html?ACTION=CREATE&NODE=N1&URL=rmi://h:1/&CLASS=C1");
    assertTrue(admin("nodes.html?ACTION=MODIFY&OLD=N1&NODE=ZENVIZO&URL=rmi://h:1/&CLASS=C1").contains("This node already exists: ZENVIZO")
      && admin("nodes.html").contains("<td>N1</td>"));
    assertTrue(admin("nodes.html?ACTION=MODIFY&OLD=N1&NODE=N2&URL=rmi://h:2/&CLASS=C2").contains("<td>N2</td><td>rmi://h:2/</td><td>C2</td>"));
    // A node is saved as one parameter value: its URL followed by its class name.
    assertTrue(new String(Files.readAllBytes(webXml), "UTF-8").contains("<param-value>rmi://h:2/C2</param-value>"));
    page = admin("nodes.html?ACTION=REMOVE&NODE=N2");
    assertFalse(page.contains("N2") || page.contains("N1"));
    // The peoplesoft servlet element is cut out of both texts, so only the rest of web.xml is
    // compared.
    String written = new String(Files.readAllBytes(webXml), "UTF-8").replaceAll("(?s)<servlet>\\s*<servlet-name>peoplesoft.*?</servlet>", "");
    // The DOCTYPE index found in config also fits the stripped text, because the removed servlet
    // lies after the DOCTYPE; text before the DOCTYPE is left out of the comparison.
    assertEquals(config.replaceAll("(?s)<servlet>\\s*<servlet-name>peoplesoft.*?</servlet>", "").substring(config.indexOf("<!DOCTYPE")),
      written.substring(written.indexOf("<!DOCTYPE")));
  }
}
