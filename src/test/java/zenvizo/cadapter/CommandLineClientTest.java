/*
 * Runs CommandLineClient.main end to end against an AcpServer started once, in a daemon thread of
 * this JVM, on a port found free, and compares the client's captured standard output and error
 * text with exact expected strings. Most tests write the client's input sections to a file in a
 * temporary folder or pass the input through the URL query, then check output formats, section
 * rules, options and fatal errors. connectionStates skips the client and drives the connector's
 * CCI classes directly, checking the connection state after each interaction. The tests share the
 * static url, and err holds the error text of the latest run.
 */
package zenvizo.cadapter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import acpserver.AcpServer;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpMappedRecord;
import zenvizo.connector.cci.AcpInteractionSpec;

/**
 * CommandLineClient's jobs, and the connection states, against the ACP
 * server stand-in started in this JVM.
 */
public class CommandLineClientTest
{
  /**
   * Set once by startServer with user information and a trailing '/', so a test appends the
   * service name and query.
   */
  static String url;
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  String err;

  static int freePort() throws IOException
  {
    // The socket is closed before its port is used, so the server can bind it, or in errors
    // nothing listens there; getLocalPort still answers after close.
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  @BeforeClass
  public static void startServer() throws Exception
  {
    final int port = freePort();
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          // main keeps serving; the daemon flag lets the test JVM exit while it still runs.
          AcpServer.main(new String[] {String.valueOf(port)});
        }
        catch(IOException x)
        {
        }
      }
    };
    t.setDaemon(true);
    t.start();
    url = "acp://u:p@localhost:"+port+"/";
    // Polls up to 100 times, 50 ms apart, until a connection succeeds, so the first test does not
    // race the server's bind.
    for(int i=0; i<100; i++)
    {
      try
      {
        new Socket("localhost", port).close();
        break;
      }
      catch(IOException x)
      {
        Thread.sleep(50);
      }
    }
  }

  // runs the client (with an input file of these lines unless null); stdout back, stderr in err
  String run(String input, String args) throws Exception
  {
    // args is split on single spaces, so neither the options nor the temporary file path may
    // contain one.
    if(input != null)
    {
      File f = tmp.newFile();
      FileWriter w = new FileWriter(f);
      w.write(input);
      w.close();
      args += " -f "+f;
    }
    PrintStream out = System.out, e = System.err;
    ByteArrayOutputStream bo = new ByteArrayOutputStream(), be = new ByteArrayOutputStream();
    // Both streams are restored in the finally block even when main throws; err is updated only
    // when main returns.
    System.setOut(new PrintStream(bo, true));
    System.setErr(new PrintStream(be, true));
    try
    {
      CommandLineClient.main(args.split(" "));
    }
    finally
    {
      System.setOut(out);
      System.setErr(e);
    }
    err = be.toString();
    return bo.toString();
  }

  @Test
  public void namedSection() throws Exception
  {
    // Named values are placed by the input names, so TO given before FROM still yields FROM=2,
    // TO=3, rows 2 and 3 and END 2; with -c the input names are printed first.
    assertEquals("<name-in>FROM\tTO</name-in>\n<name-out>N\tSQUARE</name-out>\n<data-out>2\t4</data-out>\n"
      +"<data-out>3\t9</data-out>\n<info-out>0\t2 rows</info-out>\n<end-out>2</end-out>\n",
      run("# rows\n!\ttable\n:TO:I\t3\n:FROM:I\t2\n.\n", "-c -u "+url));
  }

  @Test
  public void positionalSection() throws Exception
  {
    String out = run("!\ttable\n:2:I\t3\n:1:I\t3\n.\n!\ttable\n:2:I\t4\n.\n", "-u "+url);
    assertEquals("<name-out>N\tSQUARE</name-out>\n<data-out>3\t9</data-out>\n<info-out>0\t1 rows</info-out>\n"
      +"<end-out>1</end-out>\n", out);
    // The second section gives only position 2, so FROM is missing: the run ends with a fatal
    // error after the first section's output.
    assertTrue(err, err.startsWith("FATAL ERROR : javax.resource.ResourceException: Missing input: FROM"));
    // a value's length is counted in encoded bytes
    assertEquals("<name-out>TEXT\tLENGTH</name-out>\n<data-out>CAF\u00c9\t4</data-out>\n<end-out>0</end-out>\n",
      run(":1:C\tcaf\u00e9\n.\n", "-u "+url+"upper"));
  }

  @Test
  public void repeatedNameStartsNextSection() throws Exception
  {
    // the held-back line alone makes a named section; a held-back position sets the record size
    assertEquals("<name-out>TEXT\tLENGTH</name-out>\n<data-out>ONE\t3</data-out>\n<end-out>0</end-out>\n"
      +"<name-out>TEXT\tLENGTH</name-out>\n<data-out>TWO\t3</data-out>\n<end-out>0</end-out>\n",
      run("!\tupper\n:TEXT:C\tone\n:TEXT:C\ttwo\n.\n", "-u "+url+"upper"));
    // Positions 2,1,2,1: the repeated position 2 starts the second section, giving the rows 3 9
    // and then 4 16, each section with its own name line.
    assertEquals("<name-out>N\tSQUARE</name-out>\n<data-out>3\t9</data-out>\n<info-out>0\t1 rows</info-out>\n"
      +"<end-out>1</end-out>\n<name-out>N\tSQUARE</name-out>\n<data-out>4\t16</data-out>\n"
      +"<info-out>0\t1 rows</info-out>\n<end-out>1</end-out>\n",
      run(":2:I\t3\n:1:I\t3\n:2:I\t4\n:1:I\t4\n.\n", "-u "+url+"table"));
  }

  @Test
  public void severalServices() throws Exception
  {
    // The "!" line of each section names the service run, so the URL's "none" is not called here.
    assertEquals("<name-out>TEXT\tLENGTH</name-out>\n<data-out>AB C\t4</data-out>\n<end-out>0</end-out>\n"
      +"<name-out>N\tSQUARE</name-out>\n<data-out>5\t25</data-out>\n<info-out>0\t1 rows</info-out>\n"
      +"<end-out>1</end-out>\n",
      run("!\tupper\n:TEXT:C\tab c\n.\n!\ttable\n:FROM:I\t5\n:TO:I\t5\n.\n", "-u "+url+"none"));
  }

  @Test
  public void urlQueryInput() throws Exception
  {
    // Without an input file, the query TEXT=abc becomes the single input record.
    assertEquals("<name-out>TEXT\tLENGTH</name-out>\n<data-out>ABC\t3</data-out>\n<end-out>0</end-out>\n",
      run(null, "-u "+url+"upper?TEXT=abc"));
  }

  @Test
  public void apilinkStyle() throws Exception
  {
    // -a prints "#IN" lines for the input names, then the names and rows tab-separated and
    // "#"-prefixed STATUS and END lines; FROM=1 and TO=2 give rows 1 1 and 2 4.
    assertEquals("#IN 1 FROM\n#IN 2 TO\nN\tSQUARE\n1\t1\n2\t4\n# STATUS 0\t2 rows\n# END 2\n",
      run(null, "-a -c -u "+url+"table?FROM=1&TO=2"));
  }

  @Test
  public void debugAndConfirmation() throws Exception
  {
    assertEquals("<ctrl-out>confirm-request</ctrl-out>\n<name-out>N\tSQUARE</name-out>\n<data-out>1\t1</data-out>\n"
      +"<info-out>0\t1 rows</info-out>\n<end-out>1</end-out>\n", run(null, "-d -u "+url+"table?TO=1&FROM=1"));
    // With -d the frames are traced to stderr: "ACP<" is the server's VALCOL frame (code 3) with
    // the CONFIRM_REQ flag 2, and "ACP>" the client's ARGS answer (code 1) with the
    // CONFIRM_REPLY_OK flag 4; indexOf>0 allows earlier trace lines.
    assertTrue(err, err.indexOf("ACP< code 3 next 1 flags 2 elements 2\nACP> code 1 next 1 flags 4 elements 0\n")>0);
  }

  @Test
  public void outputFile() throws Exception
  {
    File f = tmp.newFile(), g = tmp.newFile();
    // With -o nothing reaches stdout; both a plain path and a file URI are accepted as the output
    // target.
    assertEquals("", run(null, "-o "+f+" -u "+url+"upper?TEXT=a"));
    run(null, "-o "+g.toURI()+" -u "+url+"upper?TEXT=a");
    String want = "<name-out>TEXT\tLENGTH</name-out>\n<data-out>A\t1</data-out>\n<end-out>0</end-out>\n";
    assertEquals(want, new String(Files.readAllBytes(f.toPath())));
    assertEquals(want, new String(Files.readAllBytes(g.toPath())));
  }

  @Test
  public void errors() throws Exception
  {
    run(null, "-u "+url+"upper -z");
    assertTrue(err, err.startsWith("FATAL ERROR : java.lang.IllegalArgumentException: -z"));
    run("!\tupper\n# bad type\n:TEXT:X\tx\n.\n", "-u "+url);
    assertTrue(err, err.startsWith("FATAL ERROR : java.text.ParseException: line:3"));
    run(null, "-u "+url+"nosuch");
    assertTrue(err, err.startsWith("FATAL ERROR : javax.resource.ResourceException: Unknown service: nosuch, error code: -51"));
    run(null, "-u acp://u:p@localhost:"+freePort()+"/upper");
    assertTrue(err, err.startsWith("FATAL ERROR : javax.resource.ResourceException: No ACP connection: java.net.ConnectException"));
  }

  @Test
  public void connectionStates() throws Exception
  {
    AcpManagedConnectionFactory mcf = new AcpManagedConnectionFactory();
    mcf.setConnectionURL(url+"table");
    // The call flags ask the server for both the input and the output descriptions.
    mcf.setCallFlags("input-description output-description");
    ConnectionFactory cf = (ConnectionFactory)mcf.createConnectionFactory();
    AcpConnection con = (AcpConnection)cf.getConnection();
    Interaction in = con.createInteraction();
    AcpInteractionSpec spec = new AcpInteractionSpec();
    AcpMappedRecord rec = new AcpMappedRecord("read-data");
    // Verb 2 is the CCI SYNC_RECEIVE value and verb 1 SYNC_SEND_RECEIVE; this first receive
    // returns no values and leaves state 2.
    spec.setInteractionVerb(2);
    in.execute(spec, null, rec);
    assertEquals(2, con.getState());
    assertEquals(0, rec.size());
    spec.setFunctionName("describe-record");
    // The describe-record function reads back the input names the server sent.
    in.execute(spec, null, rec);
    // the S id of the first frame is no input name
    assertEquals("[FROM, TO]", rec.getMetaData().toString());
    AcpIndexedRecord args = (AcpIndexedRecord)cf.getRecordFactory().createIndexedRecord("data");
    args.add("1");
    args.add("2");
    spec.setFunctionName(null);
    spec.setInteractionVerb(1);
    // Sending FROM=1, TO=2 returns the first row, N=1, and state 1.
    in.execute(spec, args, rec);
    assertEquals(1, con.getState());
    assertEquals("1", rec.get("N"));
    spec.setInteractionVerb(2);
    // The next receive gets the confirmation request and state 3; the confirm-reply-ok record then
    // brings the info record.
    in.execute(spec, null, rec);
    assertEquals(3, con.getState());
    assertEquals("confirm-request", rec.getRecordControl());
    spec.setInteractionVerb(1);
    in.execute(spec, cf.getRecordFactory().createIndexedRecord("confirm-reply-ok"), rec);
    assertEquals("info", rec.getRecordType());
    spec.setInteractionVerb(2);
    in.execute(spec, null, rec);
    // Reading the end record brings the connection back to state 0.
    assertEquals("end", rec.getRecordType());
    assertEquals(0, con.getState());
    // An unknown service fails with the server's code "-51" as the ResourceException's error code
    // and leaves the state at 0.
    spec.setFunctionName("nosuch");
    try
    {
      in.execute(spec, null, rec);
      fail();
    }
    catch(ResourceException x)
    {
      assertEquals("-51", x.getErrorCode());
    }
    assertEquals(0, con.getState());
    con.close();
  }
}
