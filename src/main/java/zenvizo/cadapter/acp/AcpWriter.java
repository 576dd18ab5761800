package zenvizo.cadapter.acp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Converts an acp stream in an http stream.
 */
class AcpWriter implements AcpConstants
{
  final static byte[] endFrame =
  {
    /*size*/ 0,0,0,6,
    /*inb*/  0,1, /*outb*/ 0,5,
    /*flag*/ 0,0, 0,0,
  /** client write status "I0"*/
    0,2,0,73,48,0
  };

  /** inner data block used to send data*/
  int available;
  byte[] frame;
  /** socket output
   *  */
  Socket sock = null;
  DataOutputStream out;
  /** server side */
  boolean serverSide = false;

  /** zero padding*/
  final static byte[] pad = new byte[2];

  /**
   * Create empty  writer:
   * lazy init frame
   */
  public AcpWriter()
  {
    available = 2048;
    frame = new byte[available];
  }
  /**
   * Create writer.
   * @param Socket s socket where to write
   * @param DataOutputStream outputstream where to write
   */
  public AcpWriter(Socket s, DataOutputStream o)
  {
    this();
    sock = s;
    out = o;

    // to recognize direction
    serverSide= true;
  }
  /**
   * Set the output stream.
   * @param DataOutputStream o
   */
  public void setOutput(DataOutputStream o)
  {
    out = o;
  }

  /**
   * Writes an error message on the stream
   *
   *@param code  error code
   *@param message  error message
   */
  public void writeError(int code, String message) throws IOException
  {
    byte [] bval=null;
    String[] s = {String.valueOf(code), message};
    // figures out the length size 2 for each block
    int i=0, size=0;
    for(;i<2; i++)
    {
      int le=s[i].getBytes().length;
      size += 4+le+1; // elemhead size+string size+zero
      size += (le%2==0)?1:0;
    }
    // frame header:message size
    out.writeInt(size);

    // inb, outb, 1 frame
    out.writeShort(2);
    out.writeShort(DBC_ERROR);
    out.writeShort((short)0); // 16 bits of flags
    out.writeShort((short)0);
    for(i=0;i<2;i++)
    {
      int type;
      if(i==0)
        type=IT_INT;
      else
        type=IT_STRING;
      // string length may be odd
      int le=s[i].getBytes().length;
      int lpad;
      if(le%2==0)
      {
        type|=IT_ODD;
        lpad=2;
      }
      else lpad=1;
      out.writeShort((short)le+lpad);
      out.writeShort((short)type);
      bval = s[i].getBytes();
      out.write(bval, 0, bval.length);
      // pad!
      out.write(pad, 0, lpad);
    }
    out.flush();
  }

  /**
   * Serve void frame element maybe filled up.
   */
  public void write(byte[] data, int len) throws IOException
  {
    out.write(data, 0 , len);
  }

  /**
   * Serve boolean flush.
   */
  public void write(boolean value) throws IOException
  {
    out.writeBoolean(value);
  }

  /**
   *send back the acp end frame
   */
  public void end()
  {
    try 
    {
      out.write(endFrame, 0, endFrame.length);
      out.flush();
    // all pendant work done  
    }
    catch(IOException e){e.printStackTrace();}
    catch(NullPointerException e){
      e.printStackTrace();
      return;
    }
    out=null;
  }

  /**
   *flush out
   */
  public void flush() throws IOException
  {
    out.flush();
  }



}
