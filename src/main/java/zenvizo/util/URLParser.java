/*
 * Splits a URL string into scheme, user, password, host, port, path, query and anchor, all in the
 * constructor. The anchor is cut off first and then the query, so a '#' or '?' never reaches the
 * authority or path parsing. Only a rest starting with "//" is read as authority and path; any
 * other rest becomes the file as a whole. getQueryValues decodes the stored raw query on each
 * call, and toString and getAccessPoint rebuild text from the stored parts.
 */
package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Splits a URL of the form
 * <code>scheme://[user[:password]@]host[:port]/file[?query][#anchor]</code>
 * or <code>scheme:rest</code> in its parts, for any scheme.
 */
public class URLParser
{
  /**
   * A part the URL lacks stays null, and port stays -1 without a port; getAccessPoint and toString
   * test these values to leave the part out.
   */
  String protocol;
  String user;
  String password;
  String host;
  int port = -1;
  String file;
  String query;
  String anchor;
  /** true for the scheme://... form*/
  boolean hierarchical = false;

  /**
   * Parse a URL.
   * @param url the URL
   * @throws MalformedURLException if it has no scheme
   */
  public URLParser(String url) throws MalformedURLException
  {
    int colon = (url==null) ? -1 : url.indexOf(':');
    // A colon at -1 (none) or at 0 (empty scheme, as in ":x") both fail here.
    if(colon < 1)
      throw new MalformedURLException("No scheme:"+url);
    protocol = url.substring(0, colon);
    String rest = url.substring(colon+1);

    // Cutting the anchor before the query keeps a '?' inside the anchor: "a:b#c?d" gives anchor
    // "c?d" and no query.
    int sharp = rest.indexOf('#');
    if(sharp >= 0)
    {
      anchor = rest.substring(sharp+1);
      rest = rest.substring(0, sharp);
    }
    int quest = rest.indexOf('?');
    if(quest >= 0)
    {
      query = rest.substring(quest+1);
      rest = rest.substring(0, quest);
    }
    if(!rest.startsWith("//"))
    {
      // An opaque URL such as "mailto:x@y" keeps "x@y" as its file, with host, user and port
      // unset.
      file = rest;
      return;
    }
    hierarchical = true;
    rest = rest.substring(2);
    int slash = rest.indexOf('/');
    String authority = (slash<0) ? rest : rest.substring(0, slash);
    file = (slash<0) ? "" : rest.substring(slash+1);

    // The last '@' splits off the user information, so "u@x:p@h" gives user "u@x", password "p"
    // and host "h".
    int at = authority.lastIndexOf('@');
    if(at >= 0)
    {
      String info = authority.substring(0, at);
      authority = authority.substring(at+1);
      // The first ':' of the user information ends the user, so a password may itself hold ':'.
      int c = info.indexOf(':');
      user = (c<0) ? info : info.substring(0, c);
      if(c >= 0)
        password = info.substring(c+1);
    }
    // The last ':' of the authority starts the port: "localhost:8080" gives port 8080, and an
    // empty or non-numeric port such as "h:" throws MalformedURLException.
    int c = authority.lastIndexOf(':');
    host = authority;
    if(c >= 0)
    {
      host = authority.substring(0, c);
      try
      {
        port = Integer.parseInt(authority.substring(c+1));
      }
      catch(NumberFormatException x)
      {
        throw new MalformedURLException("Bad port:"+url);
      }
    }
  }

  public String getProtocol()
  {
    return protocol;
  }

  public String getUser()
  {
    return user;
  }

  public String getPassword()
  {
    return password;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  /**
   * @return the path, without its leading '/'
   */
  public String getFile()
  {
    return file;
  }

  public String getAnchor()
  {
    return anchor;
  }

  /**
   * @return <code>scheme://host[:port]/</code>, without user information
   */
  public String getAccessPoint()
  {
    StringBuffer sb = new StringBuffer(protocol);
    sb.append("://");
    if(host != null)
      sb.append(host);
    if(port >= 0)
      sb.append(':').append(port);
    sb.append('/');
    return sb.toString();
  }

  /**
   * @return the decoded query names and values, null without a query
   */
  public Map getQueryValues()
  {
    if(query == null)
      return null;
    HashMap values = new HashMap();
    // StringTokenizer skips empty tokens, so "a=1&&b" yields two entries; a pair without '=' maps
    // to "", and a repeated name keeps its last value.
    StringTokenizer st = new StringTokenizer(query, "&");
    while(st.hasMoreTokens())
    {
      String pair = st.nextToken();
      int eq = pair.indexOf('=');
      String name = (eq<0) ? pair : pair.substring(0, eq);
      String value = (eq<0) ? "" : pair.substring(eq+1);
      values.put(decode(name), decode(value));
    }
    return values;
  }

  // URL-decodes one name or value
  static String decode(String s)
  {
    try
    {
      // URLDecoder turns '+' into a space and %xx sequences into UTF-8 bytes; the catch returns
      // the text undecoded.
      return URLDecoder.decode(s, "UTF-8");
    }
    catch(UnsupportedEncodingException x)
    {
      return s;
    }
  }

  /**
   * @return the URL back
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(protocol);
    sb.append(':');
    if(hierarchical)
    {
      sb.append("//");
      if(user != null)
      {
        sb.append(user);
        if(password != null)
          sb.append(':').append(password);
        sb.append('@');
      }
      if(host != null)
        sb.append(host);
      if(port >= 0)
        sb.append(':').append(port);
      sb.append('/');
    }
    sb.append(file);
    if(query != null)
      sb.append('?').append(query);
    if(anchor != null)
      sb.append('#').append(anchor);
    return sb.toString();
  }
}
