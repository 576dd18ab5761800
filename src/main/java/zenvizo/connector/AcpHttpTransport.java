package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import zenvizo.util.URLParser;

/**
 * The frames through the ACP gateway servlet, for the URL
 * http://user:password@host:port/&lt;gateway path&gt;/&lt;server&gt;/&lt;service&gt;.
 * Each frame sent is one POST, starting with byte 32, a short length and the
 * session id: "Open &lt;server&gt;" for a new conversation, then the S id the
 * server sent. The reply holds the server's frames, each followed by a
 * boolean (true when more follow); an error or end frame that the gateway
 * writes itself has none.
 */
class AcpHttpTransport extends AcpTransport
{
  /** the gateway servlet*/
  URL gateway;
  /** the id of a new conversation*/
  String open;
  /** the id of this conversation*/
  String sid;
  /** the frames of the last reply*/
  DataInputStream reply;

  AcpHttpTransport(URLParser url) throws IOException
  {
    String file = url.getFile();
    int s = file.lastIndexOf('/');
    int g = file.lastIndexOf('/', s-1);
    gateway = new URL("http", url.getHost(), url.getPort(), "/"+file.substring(0, Math.max(g, 0)));
    open = "Open "+file.substring(g+1, s);
    service = file.substring(s+1);
    sid = open;
    address = InetAddress.getLocalHost().getHostAddress();
  }

  void write(AcpFrame frame) throws IOException
  {
    HttpURLConnection con = (HttpURLConnection)gateway.openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/octet-stream");
    DataOutputStream out = new DataOutputStream(con.getOutputStream());
    out.writeByte(32);
    out.writeShort(sid.length());
    out.writeBytes(sid);
    frame.write(out);
    out.close();
    if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)
      throw new IOException("HTTP "+con.getResponseCode()+" "+con.getResponseMessage());
    reply = new DataInputStream(new BufferedInputStream(con.getInputStream()));
  }

  /**
   * Read the next frame of the reply and the boolean after it; the S id
   * names the conversation, and its end or error ends it.
   */
  AcpFrame read() throws IOException
  {
    AcpFrame f = AcpFrame.read(reply);
    reply.read();
    for(int i=0; i<f.size(); i++)
      if((f.getType(i) & 0xff)=='S')
        sid = f.getString(i);
    if(f.code==AcpConnection.DBC_END || f.code==AcpConnection.DBC_ERROR)
      sid = open;
    return f;
  }

  /**
   * Send the END frame of a running conversation.
   */
  void close() throws IOException
  {
    if(sid.equals(open))
      return;
    AcpFrame end = new AcpFrame(AcpConnection.DBC_END, 0, 0);
    end.add('I', "0");
    write(end);
  }
}
