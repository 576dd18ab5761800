/*
 * Output writer tied to an EjbThread: once that thread has faulted, writes fail with EOFException
 * instead of sending, so setEjbThread must be called before any write.
 */
package zenvizo.cadapter.acp;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class EjbWriter extends AcpWriter {
  EjbThread ejbThread;

  public EjbWriter(DataOutputStream o) {
    super(null, o);
  }

  void setEjbThread(EjbThread ejbThread) {
    this.ejbThread = ejbThread;
  }

  public void write(byte[] fr, int len) throws IOException {
    if (ejbThread.isFaulted()) {
      throw new EOFException("ejb thread died");
    } else {
      super.write(fr, len);
    }
  }

  public void end() {
    out = null;
  }


}
