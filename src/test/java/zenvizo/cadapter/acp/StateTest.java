/*
 * Checks State, which keeps a data type, a next step and a flag as named entries in a Properties
 * object, and checks how HWTExec picks its binary name from the os.name and os.arch system
 * properties.
 */
package zenvizo.cadapter.acp;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/**
 * State properties and the hwt binary's name.
 */
public class StateTest
{
  @Test
  public void createAndRead()
  {
    // Values are stored by name, as the "info" entry shows, and read back as the same constants.
    Properties p = State.create(State.DATA_INFO, State.NEXT_ARGS, State.FLAG_CONFIRM_ERR);
    assertEquals("info", p.getProperty("type"));
    assertEquals(State.DATA_INFO, State.getDataType(p));
    assertEquals(State.NEXT_ARGS, State.getNext(p));
    assertEquals(State.FLAG_CONFIRM_ERR, State.getFlag(p));
    // The one-argument create sets next to NEXT_VALUES, and getFlag on null gives FLAG_NONE.
    assertEquals(State.NEXT_VALUES, State.getNext(State.create(State.DATA_ERROR)));
    assertEquals(State.FLAG_NONE, State.getFlag(null));
  }

  @Test
  public void unknownNamesAndIndexes()
  {
    // Index 4 is out of range for type and next, and index 6 for flag; the message is the key, "
    // :" and the index.
    int[][] bad = {{4, 0, 0}, {0, 4, 0}, {0, 0, 6}};
    String[] msg = {"type :4", "next :4", "flag :6"};
    for(int i=0; i<bad.length; i++)
    {
      try
      {
        State.create(bad[i][0], bad[i][1], bad[i][2]);
        fail();
      }
      catch(IllegalArgumentException x)
      {
        assertEquals(msg[i], x.getMessage());
      }
    }
    Properties p = new Properties();
    p.put("type", "x");
    p.put("next", "y");
    p.put("flag", "z");
    // A stored name State does not know is reported with that name as the whole message.
    try { State.getDataType(p); fail(); } catch(IllegalArgumentException x) { assertEquals("x", x.getMessage()); }
    try { State.getNext(p); fail(); } catch(IllegalArgumentException x) { assertEquals("y", x.getMessage()); }
    try { State.getFlag(p); fail(); } catch(IllegalArgumentException x) { assertEquals("z", x.getMessage()); }
  }

  @Test
  public void hwtBinary()
  {
    String os = System.getProperty("os.name");
    String arch = System.getProperty("os.arch");
    String[][] cases = {
      {"SunOS", "sparc", "hwt.sparc"}, {"SunOS", "x86", "hwt"}, {"Windows 10", "amd64", "hwt.exe"},
      {"Linux", "i386", "hwt.linux"}, {"Linux", "amd64", "hwt"}, {"HP-UX", "PA_RISC2.0", "hwt.hpux"},
      {"AIX", "POWER_RS", "hwt.aix"}, {"Plan9", "x", "hwt"}};
    // os.name and os.arch are JVM-wide, so the finally block puts the real values back even when
    // an assertion fails.
    try
    {
      for(int i=0; i<cases.length; i++)
      {
        System.setProperty("os.name", cases[i][0]);
        System.setProperty("os.arch", cases[i][1]);
        // getName reads the properties on each call, so each case sees its own values; Plan9 falls
        // back to plain hwt.
        assertEquals(cases[i][0], cases[i][2], HWTExec.getName());
      }
      String sep = java.io.File.separator;
      // Checked while the last case, whose name is hwt, is still set.
      assertEquals(sep+"WEB-INF"+sep+"cgi"+sep+"hwt", HWTExec.getPath());
    }
    finally
    {
      System.setProperty("os.name", os);
      System.setProperty("os.arch", arch);
    }
  }
}
