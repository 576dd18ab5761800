package zenvizo.cadapter.peoplesoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.convert.XMLJava;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.FileContent;
import zenvizo.util.URLParser;

/**
 * PeopleSoft Application Messaging gateway. A message posted by a PeopleSoft node is routed by
 * its target node, channel and message name to the integration class of the node; paths under
 * /webadmin/ serve the administration pages. Init parameters:<br>
 * <ul type='disc'>
 * <li> node.NAME : the node URL followed directly by its integration class
 * <li> channel.N : a channel accepted
 * <li> message.NAME : the service a message goes to
 * </ul>
 * A message that cannot be routed is kept in WEB-INF/psunknown/ and answered with an error.
 */
public class AdapterServlet extends HttpServlet implements Logger
{
  /**
   * A node: the access point of its services and the class that delivers to them.
   */
  static class Node
  {
    URLParser url;
    String integrationClass;
  }

  /** the path from the request root to the element holding the message data */
  static final String[] DATA_PATH = {"operations", "invoke", "variable", "publication",
    "dataversions", "publicationdataversion", "data"};

  Map nodes = new HashMap();
  List channels = new ArrayList();
  Map messages = new HashMap();
  Administration admin;

  /**
   * Reads the nodes, channels and messages from the init parameters.
   */
  public void init() throws ServletException
  {
    admin = new Administration(this);
    Enumeration en = getInitParameterNames();
    while (en.hasMoreElements())
    {
      String name = (String) en.nextElement();
      String value = getInitParameter(name).trim();
      if (name.startsWith("node."))
      {
        int i = value.lastIndexOf('/') + 1;
        addNode(name.substring(5), value.substring(0, i), value.substring(i));
      }
      else if (name.startsWith("channel."))
        addChannel(value);
      else if (name.startsWith("message."))
        addMessage(name.substring(8), value);
    }
  }

  /**
   * Serves the administration pages.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
  {
    String path = req.getPathInfo();
    if (path == null || !path.startsWith(Administration.ADMIN))
    {
      resp.sendError(404);
      return;
    }
    resp.setContentType("text/html");
    // Administration keeps the status of its last call in one field, so the call and the read of
    // its status are one step.
    byte[] page;
    int error;
    synchronized (admin)
    {
      page = admin.doGet(path, req, resp);
      error = admin.getError();
    }
    if (page == null)
      resp.sendError(error);
    else
      resp.getOutputStream().write(page);
  }

  /**
   * Serves the administration forms, or delivers a message posted by PeopleSoft.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
  {
    String path = req.getPathInfo();
    if (path != null && path.startsWith(Administration.ADMIN))
    {
      doGet(req, resp);
      return;
    }

    byte[] body = FileContent.getContent(req.getInputStream());
    String enc = req.getCharacterEncoding();
    PSRequest pr = null;
    NDList request = null;
    String err = null;
    int code = 404;
    try
    {
      String xml = new String(body, enc == null ? "UTF-8" : enc);
      pr = new PSRequest(xml);
      request = (NDList) new XMLJava().convert(xml, new NDList());
    }
    catch (Exception x)
    {
      err = getLogString("srv.bad-request") + x;
      code = 400;
    }

    Node node = null;
    String service = null;
    if (err == null)
    {
      synchronized (this)
      {
        node = (Node) nodes.get(pr.getToNode());
        service = (String) messages.get(pr.getSubject());
        if (node == null)
          err = getLogString("srv.unknown-node") + pr.getToNode();
        else if (!channels.contains(pr.getChannel()))
          err = getLogString("srv.unknown-channel") + pr.getChannel();
        else if (service == null)
          err = getLogString("srv.unknown-message") + pr.getSubject();
      }
    }

    if (err != null)
    {
      // Kept for the administrator, who may configure the route and view or remove it
      File dir = new File(getServletContext().getRealPath("/WEB-INF/psunknown/"));
      dir.mkdirs();
      File kept = File.createTempFile("msg", ".xml", dir);
      FileOutputStream out = new FileOutputStream(kept);
      out.write(body);
      out.close();
      err = err + getLogString("srv.kept") + kept.getName();
      log(err);
      resp.sendError(code, err);
      return;
    }

    String id = pr.getFromNode() + "." + pr.getPublicationId();
    IntegrationService is = null;
    try
    {
      NDList data = request;
      for (int i = 0; i < DATA_PATH.length; i++)
        data = (NDList) data.getValue(0, DATA_PATH[i]);
      NDList msg = (NDList) ((NDEntry) data.get(0)).getValue();

      is = (IntegrationService) Class.forName(node.integrationClass).newInstance();
      is.setAccessPoint(node.url, service);
      is.setLogger(this);
      is.setIdentity(pr.getFromNode(), pr.getPassword());
      is.setExecutionId(id);
      is.setRequest((NDList) msg.getValue(0, "MsgData"), (NDList) msg.getValue(0, "FieldTypes"), request);
      int ret = is.execute(req);

      resp.setStatus(is.getHttpError());
      resp.setContentType("text/plain");
      resp.getWriter().println(ret);
    }
    catch (Exception x)
    {
      log(id, x);
      code = is == null ? 500 : is.getHttpError();
      String msg = is == null ? null : is.getMessage();
      if (msg == null || msg.length() == 0)
        msg = id + getLogString("srv.exec-failed") + x;
      resp.sendError(code < 400 ? 500 : code, msg);
    }
  }

  /**
   * Returns the text of a srv.* key of Messages, or the key itself when it is missing.
   */
  public String getLogString(String name)
  {
    try
    {
      return ResourceBundle.getBundle("zenvizo.cadapter.peoplesoft.Messages").getString(name);
    }
    catch (MissingResourceException x)
    {
      return name + " ";
    }
  }

  Map getNodes()
  {
    return nodes;
  }

  /**
   * Adds a node; false when the name exists or the URL is invalid.
   */
  synchronized boolean addNode(String name, String url, String integrationClass)
  {
    if (nodes.containsKey(name))
      return false;
    Node nd = new Node();
    try
    {
      nd.url = new URLParser(url);
    }
    catch (Exception x)
    {
      log(getLogString("srv.bad-url") + name + " " + url);
      return false;
    }
    nd.integrationClass = integrationClass;
    nodes.put(name, nd);
    return true;
  }

  synchronized boolean removeNode(String name)
  {
    return nodes.remove(name) != null;
  }

  List getChannels()
  {
    return channels;
  }

  synchronized boolean addChannel(String channel)
  {
    if (channels.contains(channel))
      return false;
    return channels.add(channel);
  }

  synchronized boolean removeChannel(String channel)
  {
    return channels.remove(channel);
  }

  Map getMessages()
  {
    return messages;
  }

  synchronized boolean addMessage(String message, String service)
  {
    if (messages.containsKey(message))
      return false;
    messages.put(message, service);
    return true;
  }

  synchronized boolean removeMessage(String message)
  {
    return messages.remove(message) != null;
  }
}
