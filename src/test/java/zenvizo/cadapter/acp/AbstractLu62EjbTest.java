/*
 * Exercises AbstractLu62Ejb through a small Bean whose receive hook echoes data back and answers a
 * confirmation request with a flag the test can change. Each test feeds execute an argument list
 * and a State built by State.create, then reads the prepared data and decodes the state with
 * State's getters. The tests also check refusals raised as IllegalStateException with the messages
 * "state", "control" and "confirm-request", the error text lookup, and the EBCDIC conversion under
 * several charsets.
 */
package zenvizo.cadapter.acp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The LU6.2 skeleton through a short bean: rounds, confirmations, states and EBCDIC.
 */
public class AbstractLu62EjbTest
{
  /** Echoes what it receives; answers a confirmation with its own flag. */
  static class Bean extends AbstractLu62Ejb
  {
    /**
     * The arguments of the latest executeReceive call, kept for the assertions.
     */
    byte[] received;
    int ctrl;
    /**
     * confirmRequestRound sets this to 0 so that the confirmation is refused.
     */
    int confirmFlag = CONFIRM_OK;

    public void ejbCreate() {}
    public void ejbRemove() {}
    public void executeAccept() {}
    public void executeReceive(byte[] data, int ctrl)
    {
      received = data;
      this.ctrl = ctrl;
      // A confirmation request is answered with one byte and NEXT_RECEIVE; other non-null data is
      // echoed with NEXT_SEND, and null data prepares nothing.
      if(ctrl == CONFIRM_REQUEST)
        prepareResponse(new byte[] {1}, NEXT_RECEIVE, confirmFlag);
      else if(data != null)
        prepareResponse(data, NEXT_SEND, 0);
    }
    public void executeNext()
    {
      prepareEnd();
    }
  }

  static List args(Object o)
  {
    // The ArrayList copy is resizable, unlike the Arrays.asList view it is built from.
    return new ArrayList(Arrays.asList(new Object[] {o}));
  }

  @Test
  public void conversationRound()
  {
    Bean b = new Bean();
    // The last array gives the TP name and the sync level, parsed from "2".
    b.setCallParameters("u", "p", "clu6", "host", new String[] {"TP1", "2"});
    assertEquals("TP1", b.getTpName());
    assertEquals(2, b.getSyncLevel());

    byte[] data = {10, 20};
    b.execute(args(data), State.create(0, 1, 0));
    assertArrayEquals(data, b.received);
    // getData still shows 10 after the caller's array changes, so the prepared data does not share
    // it.
    data[0] = 99;
    assertEquals(10, ((byte[])b.getData().get(0))[0]);
    assertEquals(State.DATA_VALUES, State.getDataType(b.getState()));
    assertEquals(State.NEXT_VALUES, State.getNext(b.getState()));

    // An Integer arrives as its low byte: 300 - 256 = 44.
    b.execute(args(new Integer(300)), null);
    assertArrayEquals(new byte[] {44}, b.received);

    // A String argument reaches the hook as null data with the ERROR control.
    b.execute(args("failure"), null);
    assertNull(b.received);
    assertEquals(AbstractLu62Ejb.ERROR, b.ctrl);

    // the next round ends the conversation with a single 0
    b.execute();
    b.execute();
    assertEquals(new Integer(0), b.getData().get(0));
    assertEquals(State.NEXT_END, State.getNext(b.getState()));
  }

  @Test
  public void confirmRequestRound()
  {
    Bean b = new Bean();
    // The hook answers with confirmFlag CONFIRM_OK, so no data is prepared and the state is
    // DATA_CONTROL with FLAG_CONFIRM_OK.
    b.execute(null, State.create(3, 1, 1));
    assertNull(b.getData());
    assertEquals(State.DATA_CONTROL, State.getDataType(b.getState()));
    assertEquals(State.FLAG_CONFIRM_OK, State.getFlag(b.getState()));

    b.confirmFlag = 0;
    try
    {
      // With confirmFlag 0 the confirmation is refused, and the pending request then blocks
      // prepareEnd with the same message.
      b.execute(null, State.create(3, 1, 1));
      fail();
    }
    catch(IllegalStateException x)
    {
      assertEquals("confirm-request", x.getMessage());
    }
    try
    {
      b.prepareEnd();
      fail();
    }
    catch(IllegalStateException x)
    {
      assertEquals("confirm-request", x.getMessage());
    }
  }

  @Test
  public void prepareStatesAndRefusals()
  {
    Bean b = new Bean();
    // Bytes are reported unsigned: -1 becomes 255.
    b.prepareResponse(new byte[] {-1}, AbstractLu62Ejb.NEXT_END, AbstractLu62Ejb.ERROR);
    assertEquals(new Integer(255), b.getData().get(0));
    assertEquals(State.DATA_ERROR, State.getDataType(b.getState()));

    b.prepareResponse(null, AbstractLu62Ejb.NEXT_RECEIVE, 0);
    assertEquals(State.FLAG_INPUT, State.getFlag(b.getState()));

    b.prepareEnd();
    assertEquals(State.FLAG_END, State.getFlag(b.getState()));
    assertEquals(State.NEXT_END, State.getNext(b.getState()));

    // A next value of 3 is refused as "state" and a flag of 4 as "control".
    int[][] bad = {{3, 0}, {0, 4}};
    for(int i=0; i<bad.length; i++)
    {
      try
      {
        b.prepareResponse(null, bad[i][0], bad[i][1]);
        fail();
      }
      catch(IllegalStateException x)
      {
        assertEquals(i==0 ? "state" : "control", x.getMessage());
      }
    }
  }

  @Test
  public void errorText()
  {
    Bean b = new Bean();
    // The code may be given as a String or as digit bytes; an unknown code such as "4" gives null.
    assertEquals("CM_DEALLOCATED_NORMAL", b.getErrorText("18"));
    assertEquals("CM_TAKE_BACKOUT", b.getErrorText("100".getBytes()));
    assertNull(b.getErrorText("4"));
  }

  @Test
  public void ebcdicCharsets() throws Exception
  {
    // null keeps the bean's default charset; each charset must round-trip "A$@#".
    String[] names = {null, "IBM285", "IBM037"};
    byte[][] expected = {
      {(byte)0xC1, 0x5B, 0x44, (byte)0xB1},
      {(byte)0xC1, 0x4A, 0x7C, 0x7B},
      {(byte)0xC1, 0x5B, 0x7C, 0x7B}};
    for(int i=0; i<names.length; i++)
    {
      Bean b = new Bean();
      if(names[i] != null)
        b.charset = names[i];
      // no naming context here: the charset keeps the value it has
      b.setSessionContext(null);
      byte[] e = b.toEBCDIC("A$@#");
      assertArrayEquals(expected[i], e);
      assertEquals("A$@#", b.fromEBCDIC(e));
    }
    Bean b = new Bean();
    // A charset outside the accepted set is rejected by setSessionContext, with its name as the
    // message.
    b.charset = "IBM500";
    try
    {
      b.setSessionContext(null);
      fail();
    }
    catch(IllegalArgumentException x)
    {
      assertEquals("IBM500", x.getMessage());
    }
  }
}
