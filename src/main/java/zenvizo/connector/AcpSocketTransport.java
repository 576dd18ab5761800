package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The frames on a socket to an ACP server, which first sends its 6 bytes
 * banner (APL20, ADM20, CUS20, EAM20 or JBP20 and a DEL).
 */
class AcpSocketTransport extends AcpTransport
{
  Socket socket;
  DataInputStream in;
  DataOutputStream out;

  AcpSocketTransport(String host, int port) throws IOException
  {
    socket = new Socket(host, port);
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    address = socket.getLocalAddress().getHostAddress();
    byte[] banner = new byte[6];
    in.readFully(banner);
    if(!new String(banner).matches("(APL|ADM|CUS|EAM|JBP)20\u007f"))
    {
      socket.close();
      throw new IOException("Bad server type");
    }
  }

  void write(AcpFrame frame) throws IOException
  {
    frame.write(out);
  }

  AcpFrame read() throws IOException
  {
    return AcpFrame.read(in);
  }

  /**
   * Send the END frame and close the socket.
   */
  void close() throws IOException
  {
    AcpFrame end = new AcpFrame(AcpConnection.DBC_END, 0, 0);
    end.add('I', "0");
    end.write(out);
    socket.close();
  }
}
