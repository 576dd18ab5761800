package zenvizo.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One ACP frame: the 12 bytes header (body length, element count, frame code
 * and next byte, flags) and its elements. Both the connector and the server
 * exchange read and write the frames through this class.
 */
public class AcpFrame
{
  /** type bit of a null value*/
  public static final int IT_NULL = 256;
  /** type bit of an even value followed by two pad bytes*/
  public static final int IT_ODD = 512;

  /** frame code (DBC_*)*/
  public int code;
  /** 1 when the sender's turn is over*/
  public int next;
  /** frame flags (CONFIRM_REQ, ...)*/
  public int flags;

  /** element types*/
  ArrayList types = new ArrayList();
  /** element values, byte[] or null*/
  ArrayList values = new ArrayList();

  /**
   * Create an empty frame.
   * @param code frame code
   * @param next 1 when the peer must answer
   * @param flags frame flags
   */
  public AcpFrame(int code, int next, int flags)
  {
    this.code = code;
    this.next = next;
    this.flags = flags;
  }

  /**
   * Add an element.
   * @param type element type character, possibly with IT_NULL
   * @param value value bytes, null for a null value
   */
  public void add(int type, byte[] value)
  {
    if(value==null)
      type = (type & 0xff) | IT_NULL;
    types.add(new Integer(type & 0xff | (type & IT_NULL)));
    values.add(value);
  }

  /**
   * Add a text element; a null string is a null value.
   */
  public void add(char type, String value)
  {
    add(type, value==null ? null : value.getBytes());
  }

  /**
   * Number of elements.
   */
  public int size()
  {
    return values.size();
  }

  /**
   * Element type: its low byte, with IT_NULL for a null value.
   */
  public int getType(int i)
  {
    return ((Integer)types.get(i)).intValue();
  }

  /**
   * Element value bytes, null for a null value.
   */
  public byte[] getBytes(int i)
  {
    return (byte[])values.get(i);
  }

  /**
   * Element value as text, null for a null value.
   */
  public String getString(int i)
  {
    byte[] b = getBytes(i);
    return b==null ? null : new String(b);
  }

  /**
   * Read one frame.
   * @throws java.io.EOFException at the end of the stream
   */
  public static AcpFrame read(DataInputStream in) throws IOException
  {
    int length = in.readInt();
    int count = in.readShort();
    int type = in.readShort();
    int flags = in.readShort() & 0xffff;
    in.readShort();
    if(length < 0)
      throw new IOException("Bad frame size:"+length);
    AcpFrame frame = new AcpFrame(type & 0xff, (type>>8) & 0xff, flags);
    byte[] body = new byte[length];
    in.readFully(body);
    DataInputStream elements = new DataInputStream(new ByteArrayInputStream(body));
    try
    {
      for(int i=0; i<count && elements.available()>=4; i++)
        frame.readElement(elements);
    }
    catch(EOFException x)
    {
      // an element past the body, not the end of the stream
      throw new IOException("Bad element "+frame.size());
    }
    return frame;
  }

  /**
   * Read one element (short length, short type, the value, its padding) and
   * add it.
   */
  void readElement(DataInputStream in) throws IOException
  {
    int len = in.readUnsignedShort();
    int t = in.readUnsignedShort();
    int vlen = len - ((t & IT_ODD)!=0 ? 2 : 1);
    if(vlen < 0)
      throw new IOException("Bad element "+size());
    byte[] val = new byte[vlen];
    in.readFully(val);
    in.skipBytes(len-vlen);
    add(t, (t & IT_NULL)!=0 ? null : val);
  }

  /**
   * Write the frame and flush.
   */
  public void write(DataOutputStream out) throws IOException
  {
    write(out, new ByteArrayOutputStream(), 0);
  }

  /**
   * Write the frame with elements written after its own (the server's
   * execution id: the gateway reads an error code or a delay as the first
   * element), and flush.
   * @param last the bytes of the elements after
   * @param count the number of elements after
   */
  public void write(DataOutputStream out, ByteArrayOutputStream last, int count) throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    writeElements(new DataOutputStream(body));
    last.writeTo(body);
    out.writeInt(body.size());
    out.writeShort(size()+count);
    out.writeShort((next<<8) | code);
    out.writeShort(flags);
    out.writeShort(0);
    body.writeTo(out);
    out.flush();
  }

  /**
   * Write the elements only.
   */
  public void writeElements(DataOutputStream out) throws IOException
  {
    for(int i=0; i<size(); i++)
    {
      byte[] val = getBytes(i);
      int len = padded(val);
      int type = getType(i);
      if(val==null || val.length%2==0)
        type |= IT_ODD;
      out.writeShort(len);
      out.writeShort(type);
      if(val!=null)
        out.write(val);
      out.write(new byte[len - (val==null ? 0 : val.length)]);
    }
  }

  // value length with its padding: one zero after an odd value, two after an even one
  private static int padded(byte[] val)
  {
    if(val==null)
      return 2;
    return val.length + (val.length%2==0 ? 2 : 1);
  }
}
