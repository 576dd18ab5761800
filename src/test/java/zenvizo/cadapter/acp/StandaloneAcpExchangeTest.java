/*
 * Drives the server side of the ACP exchange without a network. start() feeds the client's frames
 * to a StandaloneAcpExchange from memory and collects everything it writes in the sent field, and
 * sent() parses those bytes back into frames. Each test writes and reads records through the
 * exchange, then checks the order of the frame codes with codes() along with chosen items and
 * flags.
 */
package zenvizo.cadapter.acp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import zenvizo.connector.AcpFrame;
import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.ClientApplicationException;

/**
 * The server end of the ACP exchange, driven by the client's frames.
 */
public class StandaloneAcpExchangeTest
{
  /**
   * JUnit makes a new instance for each test method, so each test starts with empty output.
   */
  ByteArrayOutputStream sent = new ByteArrayOutputStream();

  // an exchange reading the client's frames, its service started
  StandaloneAcpExchange start(AcpFrame[] client) throws IOException
  {
    // All client frames are laid end to end in one stream before the service starts; after
    // initiateService the CALL's fields can already be read, as testService checks with getOs and
    // the user getters.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for(int i=0; i<client.length; i++)
      client[i].write(new DataOutputStream(b));
    StandaloneAcpExchange ex = new StandaloneAcpExchange();
    ex.setInput(new ByteArrayInputStream(b.toByteArray()));
    ex.setOutput(sent);
    ex.initiateService();
    ex.setStarted(true);
    return ex;
  }

  // a CALL from an LU6.2 client with the open flags
  static AcpFrame call(int flags)
  {
    AcpFrame f = new AcpFrame(10, 1, 0);
    // The characters c, l, u and 6, less '0', are packed one per byte, first highest; getOs gives
    // back "clu6" from this value.
    f.add('I', String.valueOf(('c'-'0')<<24 | ('l'-'0')<<16 | ('u'-'0')<<8 | ('6'-'0')));
    f.add('I', String.valueOf(flags));
    String[] rest = {"127.0.0.1", "1", "user", "pw", "svc", "tp"};
    // Items 2 to 7 take the address, "1", user, password, service and user parameter in that
    // order, and items 8 to 19 are null, making 20 items.
    for(int i=2; i<20; i++)
      f.add('C', i<8 ? rest[i-2] : null);
    return f;
  }

  static AcpFrame frame(int code, int flags, String[] values)
  {
    AcpFrame f = new AcpFrame(code, 1, flags);
    for(int i=0; i<values.length; i++)
      f.add('C', values[i]);
    return f;
  }

  static AcpClientMetaData describe(String[] names)
  {
    AcpClientMetaData md = new AcpClientMetaData();
    for(int i=0; i<names.length; i++)
      md.setAcpDataDescription(i, names[i], "");
    return md;
  }

  static AcpClientRecord row(StandaloneAcpExchange ex, AcpClientMetaData md, Object value)
  {
    AcpClientRecord rec = ex.createRecord("output");
    rec.setClientMetaData(md);
    rec.add(value);
    return rec;
  }

  // the frames the exchange sent
  List sent() throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
    List frames = new ArrayList();
    // On a byte-array stream available() is the count of unread bytes, so frames are read until
    // the output is used up.
    while(in.available()>0)
      frames.add(AcpFrame.read(in));
    return frames;
  }

  static String codes(List frames)
  {
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<frames.size(); i++)
    {
      AcpFrame f = (AcpFrame)frames.get(i);
      // The '*' marks a frame whose next field is 1.
      sb.append(f.code).append(f.next==1 ? "*" : "").append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void testService() throws Exception
  {
    StandaloneAcpExchange ex = start(new AcpFrame[] {call(0x21), frame(1, 0, new String[] {"a", null}),
      frame(5, 0, new String[] {"0"})});
    assertEquals("clu6", ex.getOs());
    assertEquals("user", ex.getUserName());
    assertEquals("tp", ex.getUserParameters()[0]);
    AcpClientMetaData md = describe(new String[] {"A", "B"});
    ex.write(row(ex, md, "x"));
    ex.write(row(ex, md, new Integer(2)));
    ex.write(row(ex, describe(new String[] {"C"}), null));
    AcpClientRecord in = ex.createRecord("input");
    in.setClientMetaData(md);
    // The client's first args frame comes back as its two values, with the null kept; the code 5
    // frame after it makes the next read throw EOFException.
    assertEquals(Arrays.asList(new Object[] {"a", null}), ex.read(in));
    try
    {
      ex.read(in);
      fail("read after the client's END");
    }
    catch(EOFException x)
    {
    }
    // The final code 5 frame carries the first close's code, 3; the second close adds no frame, as
    // the count of eight frames shows.
    ex.close(3);
    ex.close(4);
    List f = sent();
    // names only when they change; ARGDESC ends the turn
    assertEquals("2 3 3 2 3 9* 9* 5", codes(f));
    AcpFrame first = (AcpFrame)f.get(0);
    // Only the first frame sent carries the 16-character 'S' item, and the loop below checks this
    // for every later frame.
    assertEquals('S', first.getType(first.size()-1));
    assertEquals(16, first.getString(first.size()-1).length());
    assertEquals("A", first.getString(0));
    for(int i=1; i<f.size(); i++)
      assertTrue(((AcpFrame)f.get(i)).getType(0)!='S');
    AcpFrame val = (AcpFrame)f.get(2);
    assertEquals('I', val.getType(0));
    assertEquals("2", val.getString(0));
    // A null value goes out with the IT_NULL bit set on the 'C' type.
    assertEquals('C' | AcpFrame.IT_NULL, ((AcpFrame)f.get(4)).getType(0));
    assertEquals("B", ((AcpFrame)f.get(5)).getString(1));
    assertEquals("3", ((AcpFrame)f.get(7)).getString(0));
  }

  @Test
  public void testClientFrames() throws Exception
  {
    StandaloneAcpExchange ex = start(new AcpFrame[] {call(0), frame(1, 4, new String[0]),
      frame(1, 2, new String[] {"v"}), frame(1, 0, new String[] {"a", "b"}), frame(1, 8, new String[] {"7"})});
    AcpClientRecord rec = row(ex, null, "x");
    rec.requestConfirmation();
    ex.write(rec);
    AcpClientRecord in = ex.createRecord("input");
    in.setClientMetaData(describe(new String[] {"A"}));
    assertEquals("v", ex.read(in).get(0));
    // getControl gives the flags of the client frame just read, 2 here.
    assertEquals(2, in.getControl());
    // two values for one name
    assertNull(ex.read(in));
    // The bad frame is reported as a warning with code -6, and read returns null instead of
    // throwing.
    assertEquals("-6", ex.getWarnings().getErrorCode());
    ex.clearWarnings();
    assertNull(ex.getWarnings());
    try
    {
      ex.read(in);
      fail("read on a negative confirmation");
    }
    catch(ClientApplicationException x)
    {
      assertEquals("7", x.getErrorCode());
    }
    // no names asked for or described; the client's confirmation request answered
    List f = sent();
    assertEquals("3* 9* 8 9* 9*", codes(f));
    // requestConfirmation shows as flags 2 on the value frame.
    assertEquals(2, ((AcpFrame)f.get(0)).flags);
    assertEquals(0, ((AcpFrame)f.get(1)).size());
    assertEquals(4, ((AcpFrame)f.get(2)).flags);
  }

  @Test
  public void testExecutionIdCounter()
  {
    StandaloneAcpExchange ex = new StandaloneAcpExchange();
    int last = Integer.parseInt(ex.createExecutionId().substring(0, 4), 16);
    for(int i=0; i<40; i++)
    {
      int count = Integer.parseInt(ex.createExecutionId().substring(0, 4), 16);
      // The first four hex digits form a counter that rises by one per call and wraps to 0 after
      // Short.MAX_VALUE - 1: 32765 is followed by 32766, and 32766 by 0.
      assertEquals(last==Short.MAX_VALUE-1 ? 0 : last+1, count);
      last = count;
    }
  }
}
