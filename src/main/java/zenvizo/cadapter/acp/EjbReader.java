package zenvizo.cadapter.acp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class EjbReader extends AcpReader
{
  /** get notified on death*/
  EjbThread ejbThread;

  /**
   * Create reader.
   * @param DataInputStream i stream where to read
   */
  public EjbReader(DataInputStream i)
  {
    super(null, i);
  }
  /** to get notified when engine death*/
  void setEjbThread(EjbThread thread)
  {
    ejbThread = thread;
  }
  
  /**
   * Read a frame from the socket. Return the current part for acp
   * frames. For management frames returns a negative value:
   * <br> 
   * -1   end frame, to be ignored( it means flush all)
   *
   * @throws <code>IOException</code> if i/o characteristics do not meet
   *     requirements,  engine death.
   */
  public int read() throws IOException
  {
    if(ejbThread.isFaulted() && !ejbThread.isAlive() && inp.available()==0)
      throw new EOFException("ejb thread died");
    return super.read();
  }

}
