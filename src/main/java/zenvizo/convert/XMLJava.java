package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 *  Converts an XML document into Java objects: into an NDList, or into beans.
 *  <p>
 *  NDList form: the root element's name and attributes go to the given NDList; each child element
 *  becomes an NDEntry, holding its text when it has no child elements (its attributes are then
 *  the entry's properties), else a nested NDList (holding the attributes).
 *  <p>
 *  Bean form: the given bean receives the root element. A child element sets the property named
 *  after it (<code>param-name</code> through <code>setParamName</code>): a String setter takes
 *  its text, another takes a bean of the class named after the element (<code>init-param</code>
 *  is InitParam), looked up in the <code>package.N</code> packages in the order of N, after the
 *  <code>map.</code> formats (<code>map.servlet=servlet-conf</code> reads a servlet element as
 *  a ServletConf). Repeated elements fill an array setter. Attributes are not read.
 *  <p>
 *  No external DTD or entity is ever fetched.
 */
public class XMLJava {

  /**
   * When true, elements that have no setter or no class are reported on stderr.
   */
  public boolean _debug_;

  Map map = new HashMap();
  TreeMap packages = new TreeMap();
  String doctype;

  /**
   * Sets one format: <code>map.element=name</code> or <code>package.N=package</code>.
   */
  public void setFormat(String format) {
    int eq = format.indexOf('=');
    String key = eq < 0 ? format : format.substring(0, eq);
    String val = eq < 0 ? "" : format.substring(eq + 1);
    if (key.startsWith("map."))
      map.put(key.substring(4), val);
    else if (key.startsWith("package."))
      packages.put(Integer.valueOf(key.substring(8)), val);
    else
      throw new IllegalArgumentException("Unknown format: " + format);
  }

  /**
   * Gets the DOCTYPE declaration of the last document read, or null when it had none.
   */
  public String getDoctype() {
    return doctype;
  }

  /**
   * Reads the XML (a String, or the bytes of a document) into the target, an NDList or a bean,
   * and returns the target.
   */
  public Object convert(Object xml, Object target) {
    Document doc;
    try {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      db.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      InputSource src;
      if (xml instanceof byte[])
        src = new InputSource(new ByteArrayInputStream((byte[]) xml));
      else
        src = new InputSource(new StringReader((String) xml));
      doc = db.parse(src);
    }
    catch (Exception x) {
      throw new IllegalArgumentException("Bad XML: " + x.getMessage());
    }

    doctype = null;
    DocumentType dt = doc.getDoctype();
    if (dt != null) {
      StringBuffer sb = new StringBuffer("<!DOCTYPE ").append(dt.getName());
      if (dt.getPublicId() != null)
        sb.append(" PUBLIC \"").append(dt.getPublicId()).append("\" \"");
      else if (dt.getSystemId() != null)
        sb.append(" SYSTEM \"");
      if (dt.getSystemId() != null)
        sb.append(dt.getSystemId()).append('"');
      if (dt.getInternalSubset() != null)
        sb.append(" [").append(dt.getInternalSubset()).append(']');
      doctype = sb.append('>').toString();
    }

    Element root = doc.getDocumentElement();
    try {
      if (target instanceof NDList) {
        NDList ndl = (NDList) target;
        ndl.setName(root.getTagName());
        readList(ndl, root);
      }
      else
        readBean(target, root);
    }
    catch (RuntimeException x) {
      throw x;
    }
    catch (Exception x) {
      throw new IllegalArgumentException("Cannot convert " + root.getTagName() + ": " + x);
    }
    return target;
  }

  /**
   * Fills an NDList with the attributes and child elements of an element.
   */
  void readList(NDList ndl, Element el) {
    readAttributes(ndl.getProperties(), el);
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      Element child = (Element) n;
      NDEntry ent;
      if (hasElements(child)) {
        NDList sub = new NDList();
        sub.setName(child.getTagName());
        readList(sub, child);
        ent = new NDEntry(child.getTagName(), sub);
      }
      else {
        ent = new NDEntry(child.getTagName(), child.getTextContent());
        readAttributes(ent.getProperties(), child);
      }
      ndl.add(ent);
    }
  }

  void readAttributes(Map props, Element el) {
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      props.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
  }

  static boolean hasElements(Element el) {
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return true;
    return false;
  }

  /**
   * Sets the properties of a bean from the child elements of an element.
   */
  void readBean(Object bean, Element el) throws Exception {
    HashMap arrays = new HashMap();
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      Element child = (Element) n;
      String name = child.getTagName();
      Method set = findSetter(bean.getClass(), "set" + javaName(name));
      if (set == null) {
        if (_debug_)
          System.err.println("XMLJava: no setter for " + name + " in " + bean.getClass().getName());
        continue;
      }
      Class type = set.getParameterTypes()[0];
      Class comp = type.isArray() ? type.getComponentType() : type;
      Object val;
      if (comp == String.class)
        val = child.getTextContent();
      else {
        Class cl = findClass(name);
        if (cl == null) {
          if (_debug_)
            System.err.println("XMLJava: no class for " + name);
          continue;
        }
        val = cl.newInstance();
        readBean(val, child);
      }
      if (type.isArray()) {
        ArrayList list = (ArrayList) arrays.get(set);
        if (list == null)
          arrays.put(set, list = new ArrayList());
        list.add(val);
      }
      else
        set.invoke(bean, new Object[] { val });
    }

    for (Iterator it = arrays.entrySet().iterator(); it.hasNext();) {
      Map.Entry ent = (Map.Entry) it.next();
      Method set = (Method) ent.getKey();
      ArrayList list = (ArrayList) ent.getValue();
      Object arr = Array.newInstance(set.getParameterTypes()[0].getComponentType(), list.size());
      for (int i = 0; i < list.size(); i++)
        Array.set(arr, i, list.get(i));
      set.invoke(bean, new Object[] { arr });
    }
  }

  static Method findSetter(Class cl, String name) {
    Method[] met = cl.getMethods();
    for (int i = 0; i < met.length; i++)
      if (met[i].getName().equals(name) && met[i].getParameterTypes().length == 1)
        return met[i];
    return null;
  }

  /**
   * Finds the class named after an element (after its map. format) in the packages.
   */
  Class findClass(String element) {
    String mapped = (String) map.get(element);
    String cls = javaName(mapped != null ? mapped : element);
    for (Iterator it = packages.values().iterator(); it.hasNext();) {
      try {
        return Class.forName(it.next() + "." + cls);
      }
      catch (ClassNotFoundException x) {
        // try the next package
      }
    }
    return null;
  }

  /**
   * Turns an element name into a Java name: servlet-conf gives ServletConf.
   */
  static String javaName(String element) {
    StringBuffer sb = new StringBuffer();
    boolean up = true;
    for (int i = 0; i < element.length(); i++) {
      char c = element.charAt(i);
      if (c == '-')
        up = true;
      else {
        sb.append(up ? Character.toUpperCase(c) : c);
        up = false;
      }
    }
    return sb.toString();
  }

}
