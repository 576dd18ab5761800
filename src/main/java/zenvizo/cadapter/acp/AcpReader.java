package zenvizo.cadapter.acp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Converts an http stream in a acp stream.
 */
public class AcpReader implements AcpConstants
{
  Socket sock = null;
  /** socket input */
  DataInputStream inp;
  /** server side */
  boolean serverSide = false;

  /** AcpFrame byte contents*/
  byte[] frame=null;
  /** frame data size*/
  int framesize=0;
  /** frame input buffer available size*/
  int available=0;
  /** message current part*/
  short msg_current;
  /** message next parts*/
  short msg_next;
  /** message size*/
  short msg_size;
  /** message flags*/
  short msg_flags;

  String user;
  String service;
  String os;

  /** end reached*/
  boolean end=false;
  /** error reached*/
  boolean error=false;

  boolean decomposeCall = false;

  /** error code*/
  int errorCode = 0;

  /** inner class to parse the frame*/
  class AcpElement
  {
    int type;
    byte[] val;
    String value;

    AcpElement(int elemType, byte[] bytes)
    {
      type = elemType;
      val = bytes;
    }
    String getValue()
    {
      return new String(val);
    }
  }

  String sid;

  /** zero padding*/
  static final byte[] pad = {0, 0};
  /** encrypted frame flag*/
  boolean crypt = false;

  /**
   * Create empty reader.
   */
  public AcpReader()
  {
    // prepare the input buffer
    available = 2048;
    frame = new byte[available];
  }

  /**
   * Create reader.
   * @param Socket s socket where to read
   * @param DataInputStream i stream where to read
   */
  public AcpReader(Socket s, DataInputStream i)
  {
    this();
    sock = s;
    inp = i;
    serverSide = true;
  }

  /**
   * Set the unput stream.
   * @param DataInputStream i
   */
  public void setInput(DataInputStream i)
  {
    inp = i;
  }

  /**
   * Read a frame from the socket. Return the current part for acp
   * frames. For management frames returns a negative value:
   * <br>
   * -1   end frame, to be ignored( it means flush all)
   *
   * @throws <code>IOException</code> if i/o characteristics do not meet
   *     requirements.
   */
  public int read() throws IOException
  {
    boolean newcall=false;
    DataInputStream in=null;

    if(inp.markSupported())
    {
      in=inp;
      inp.mark(DBC_HEAD_SIZE);
      framesize = inp.readInt()+DBC_HEAD_SIZE;
      if(framesize < DBC_HEAD_SIZE)
        throw new IOException("Bad frame size:"+framesize);
    }
    else
    { // slower method
      // read complete header
      inp.readFully(frame, 0, DBC_HEAD_SIZE);
      // read the remaining part connecting threads
      in = new DataInputStream(new ByteArrayInputStream(frame));
      framesize = in.readInt()+DBC_HEAD_SIZE;
      if(framesize < DBC_HEAD_SIZE)
        throw new IOException("Bad frame size:"+framesize);
    }

    msg_size =in.readShort();
    short msg_type=in.readShort();
    msg_current=(short)(msg_type &IT_CURR);
    msg_next=(short)((msg_type &IT_NEXT)>>8);
    msg_flags = in.readShort();

    // received msg_size 0? To avoid deadlock!
    if(msg_size==0 && msg_flags==0 && !serverSide)
    {
      framesize = 0;
      return -1;
    }

    if(inp.markSupported())
    {
      inp.reset();
      readFrameBytes(0);
    }
    else
      readFrameBytes(DBC_HEAD_SIZE);

    switch(msg_current)
    {
      // end frames
      case DBC_END:
      case DBC_LVALCOL:
      case DBC_LSTATUS:
        end = true;
        break;
      case DBC_COMSTAT:
        // timeout
        if(sock!=null && (msg_flags &AC_DELAY)==AC_DELAY)
          sock.setSoTimeout(Integer.parseInt(getElement(0).getValue())*1000);
        break;
      // call frames
      case DBC_CALL:
      case DBC_CALLARGS:
        newcall=true;
        break;
      // error frame
      case DBC_ERROR:
        end = true;
        error = true;
        errorCode = Integer.parseInt(getElement(0).getValue());
        break;
    };
    // taking care of encryption
    if((msg_flags &FRAME_CRYPTED) == FRAME_CRYPTED)
      crypt=true;

    // servlet to dispatch this call
    if(newcall && decomposeCall)
    {
      int len=0;
      DataInputStream inp = new DataInputStream(new ByteArrayInputStream(frame));
      int i=0;
      try
      {
        inp.skip(DBC_HEAD_SIZE);
        for(;i<=FLD_SERVICE;i++)
        {
          len = inp.readShort();
          int type = inp.readShort();
          if(i==FLD_TYPEAC || i==FLD_USER || i==FLD_SERVICE)
          {
            byte[] bval = new byte[len];
            inp.read(bval);
            if((type & IT_ODD)==IT_ODD)
              len-=2; // unicode strings are double pad
            else
              len-=1; // strings always end with a zero
            // 0: os code
            if(i==FLD_TYPEAC)
            {
              int ac = Integer.parseInt(new String(bval,0,len));
              // get the big endian in char representation
              for(int j=0;j<4;j++)
                bval[j]= (byte)(((ac>>(3-j)*8)&0x00FF)+0x30);
              os = new String(bval,0,4);
            }
            else if(i==FLD_USER) // user
              user = new String(bval,0,len);
            else if (i==FLD_SERVICE) // service
              service = new String(bval,0,len);
          } // endif
          else
            inp.skip(len);
        }
      }
      catch(IOException ex)
      {
        System.err.println("Call frame error:"+ex.toString());
        user = null;
        service = null;
        os = null;
      }
    }

    // in case of Iiop, get the session ID !
    if(serverSide && sid==null)
      sid = getSessionID();
    return msg_current;
  }

  // reads the frame up to framesize, taking a bigger buffer as the data arrives
  private void readFrameBytes(int off) throws IOException
  {
    while(off < framesize)
    {
      if(off >= available)
      {
        long wanted = Math.min((long)available*2, ((long)framesize/128+1)*128);
        int grown = (int)Math.min(wanted, (long)Integer.MAX_VALUE);
        byte[] oldframe = frame;
        frame = new byte[grown];
        // keep the bytes already read
        System.arraycopy(oldframe, 0, frame, 0, off);
        available = grown;
      }
      int n = Math.min(framesize, available) - off;
      inp.readFully(frame, off, n);
      off += n;
    }
  }

  public void setDecomposeCall(boolean how)
  {
    decomposeCall = how;
  }

  /**
   * Only iiop: get session id.
   */
  public String getSid()
  {
    return sid;
  }
  /**
   * Decomposed frame: user.
   */
  public String getUser()
  {
    return user;
  }
  /**
   * Decomposed frame: service.
   */
  public String getService()
  {
    return service;
  }
  /**
   * Decomposed frame: os.
   */
  public String getOs()
  {
    return os;
  }

  /**
   * Determines if the last frame has been read.
   */
  public boolean hasMoreFrames()
  {
    if(end || error)
      return false;
    if(msg_next==1)
      return false;
    if(!serverSide)
      return false;
    return true;
  }

  /**
   * @return the Acp Frame byte array
   */
  public byte[] getFrame()
  {
    return frame;
  }

  /**
   * @return the size of valid frame bytes
   */
  public int getFrameLen()
  {
    return framesize;
  }

  /**
   * @return byte[] ba, copy of current frame
   */
  public byte[] toByteArray()
  {
    if(framesize==0)
      return new byte[0];

    byte[] ba = new byte[framesize];
    System.arraycopy(frame, 0, ba, 0, framesize);
    return ba;
  }

  /**
   * Determine if a END message has been received.
   */
  public boolean isEnd()
  {
    return end;
  }

  /**
   * Determine if a ERROR message has been received.
   */
  public boolean isError()
  {
    return error;
  }

  /**
   * Gets the acp error code.
   */
  public int getErrorCode()
  {
    return errorCode;
  }


  // element is addressed sequentialy
  private AcpElement getElement(int nr)
  {
    if(frame==null)
      return null;
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame));
    int type=0, len=0;
    try
    {
      input.skip(DBC_HEAD_SIZE);
      int i = 0;
      for(;i <=nr;i++)
      {
        if(len>0)
          input.skip(len);
        len = input.readShort();
        type = input.readShort();
      }
      if((type & IT_ODD)==IT_ODD)
        len-=2; // unicode strings are double pad
      else
        len-=1; // strings always end with a zero
      byte[] bval = new byte[len];
      input.read(bval);
      return new AcpElement(type &IT_MASK, bval);

    }
    catch(IOException ex)
    {
      return null;
    }
  }

  /**
   * Iiop: extract the session id to update the session table
   */
  private String getSessionID()
  {
    if(frame==null)
      return null;
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame));
    int type=0, len=0;
    try
    {
      input.skip(DBC_HEAD_SIZE);
      do
      {
        if(len>0)
          input.skip(len);
        len = input.readShort();
        type = input.readShort();
      }
      while((type &IT_MASK)!= IT_SESSID);

      if((type & IT_ODD)==IT_ODD)
        len-=2; // unicode strings are double pad
      else
        len-=1; // strings always end with a zero
      byte[] bval = new byte[len];
      input.read(bval);
      return new String(bval);
    }
    catch(Exception ex)
    {
      return null;
    }
  }


}
