package zenvizo.connector;

import java.io.IOException;

import zenvizo.util.URLParser;

/**
 * How the frames of a connection go to the ACP server and come back. open()
 * picks the form from the URL's protocol; each form is a small subclass.
 */
abstract class AcpTransport
{
  /** this client's address, sent in the CALL frame*/
  String address;
  /** the URL's service, called when the interaction names none*/
  String service;

  /**
   * Open the transport to the server the URL names.
   */
  static AcpTransport open(URLParser url) throws IOException
  {
    if("acp".equals(url.getProtocol()))
      return new AcpSocketTransport(url);
    if("http".equals(url.getProtocol()))
      return new AcpHttpTransport(url);
    throw new IOException("Unsupported protocol:"+url.getProtocol());
  }

  /** Send one frame.*/
  abstract void write(AcpFrame frame) throws IOException;

  /** Read the server's next frame.*/
  abstract AcpFrame read() throws IOException;

  /** End the conversation.*/
  abstract void close() throws IOException;
}
