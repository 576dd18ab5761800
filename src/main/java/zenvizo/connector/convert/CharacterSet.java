package zenvizo.connector.convert;

import java.nio.charset.Charset;

/**
 * Converts ISO-8859-1 bytes to an external single byte character set and back.
 * The subclasses name the character set; the table is built from the JDK's.
 */
public abstract class CharacterSet
{
  /** external character set*/
  Charset external;
  /** external byte of each ISO-8859-1 byte*/
  byte[] toTable;

  /**
   * @param name name of the external character set
   */
  protected CharacterSet(String name)
  {
    external = Charset.forName(name);
    byte[] iso = new byte[256];
    for(int i=0; i<256; i++)
      iso[i] = (byte)i;
    toTable = new String(iso, Charset.forName("ISO-8859-1")).getBytes(external);
  }

  /**
   * @param b ISO-8859-1 byte
   * @return the external byte
   */
  public byte toExternal(byte b)
  {
    return toTable[b & 0xff];
  }

  /**
   * @return the external bytes as a String
   */
  public String fromExternal(byte[] b, int off, int len)
  {
    return new String(b, off, len, external);
  }
}
