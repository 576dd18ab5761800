package zenvizo.convert;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 *  Converts Java objects into XML text: an NDList, or a bean.
 *  <p>
 *  NDList form: the list is written as an element named after it, its properties as attributes;
 *  each entry as an element holding its text or its nested list, the properties of a text entry
 *  as its attributes (attributes in name order).
 *  <p>
 *  Bean form: a whole document, with the XML declaration and the DOCTYPE of the
 *  <code>dtd=</code> format. A bean is written as an element named after its class (InitParam
 *  gives <code>init-param</code>, the root one takes the name given to the constructor), after
 *  the <code>map.</code> formats (<code>map.servlet-conf=servlet</code>). Its fields with a
 *  getter are written in the order they are declared, those of the class before those of its
 *  superclass: a String as an element named after the field (<code>paramName</code> gives
 *  <code>param-name</code>), a bean as its own element, an array as one element per item. Null
 *  values are left out.
 *  <p>
 *  Formats: <code>indent=N</code> spaces per level (2), <code>new-line=true|false</code> (true),
 *  <code>class-comments=true|false</code> (true: a comment naming the class before each bean),
 *  <code>allow-java-encodings=true|false</code> (true: the declaration names the platform's encoding
 *  as Java does, <code>UTF8</code>, else by its standard name, <code>UTF-8</code>), <code>dtd=</code> and <code>map.</code>.
 */
public class JavaXML {

  String rootName;
  Map map = new HashMap();
  int indent = 2;
  boolean newLine = true;
  boolean classComments = true;
  boolean javaEncodings = true;
  String dtd;

  public JavaXML() {
  }

  /**
   * @param rootName name of the root element of the documents written
   */
  public JavaXML(String rootName) {
    this.rootName = rootName;
  }

  /**
   * Sets one format, given as <code>name=value</code>.
   */
  public void setFormat(String format) {
    int eq = format.indexOf('=');
    String key = eq < 0 ? format : format.substring(0, eq);
    String val = eq < 0 ? "" : format.substring(eq + 1);
    if (key.startsWith("map."))
      map.put(key.substring(4), val);
    else if (key.equals("indent"))
      indent = Integer.parseInt(val);
    else if (key.equals("new-line"))
      newLine = Boolean.valueOf(val).booleanValue();
    else if (key.equals("class-comments"))
      classComments = Boolean.valueOf(val).booleanValue();
    else if (key.equals("allow-java-encodings"))
      javaEncodings = Boolean.valueOf(val).booleanValue();
    else if (key.equals("dtd"))
      dtd = val;
    else
      throw new IllegalArgumentException("Unknown format: " + format);
  }

  public Object convert(Object data) {
    return convert(data, null);
  }

  /**
   * Writes an NDList or a bean as XML text.
   * @param name name of the root element; when null, the one given to the constructor, or the
   *        NDList's own name
   */
  public Object convert(Object data, String name) {
    if (name == null)
      name = rootName;
    StringBuffer sb = new StringBuffer();
    if (data instanceof NDList) {
      NDList ndl = (NDList) data;
      writeList(sb, name != null ? name : ndl.getName(), ndl, 0);
      return sb.toString();
    }

    // The text is meant to be stored in the platform's charset, named as Java or as IANA does.
    String enc = Charset.defaultCharset().name();
    if (javaEncodings)
      enc = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
    sb.append("<?xml version=\"1.0\" encoding=\"").append(enc).append("\"?>");
    if (newLine)
      sb.append('\n');
    if (dtd != null) {
      sb.append(dtd);
      if (newLine)
        sb.append('\n');
    }
    try {
      writeBean(sb, name, data, 0);
    }
    catch (Exception x) {
      throw new IllegalArgumentException("Cannot convert " + data.getClass().getName() + ": " + x);
    }
    return sb.toString();
  }

  void writeList(StringBuffer sb, String name, NDList ndl, int level) {
    startTag(sb, name, ndl.getProperties(), level);
    sb.append('>');
    if (newLine)
      sb.append('\n');
    for (Iterator it = ndl.iterator(); it.hasNext();) {
      NDEntry ent = (NDEntry) it.next();
      if (ent.getValue() instanceof NDList)
        writeList(sb, ent.getName(), (NDList) ent.getValue(), level + 1);
      else {
        startTag(sb, ent.getName(), ent.getProperties(), level + 1);
        writeText(sb, ent.getName(), (String) ent.getValue());
      }
    }
    endTag(sb, name, level);
  }

  void writeBean(StringBuffer sb, String name, Object bean, int level) throws Exception {
    if (classComments) {
      indent(sb, level);
      sb.append("<!-- ").append(bean.getClass().getName()).append(" -->");
      if (newLine)
        sb.append('\n');
    }
    startTag(sb, name, null, level);
    sb.append('>');
    if (newLine)
      sb.append('\n');
    for (Class cl = bean.getClass(); cl != Object.class; cl = cl.getSuperclass()) {
      Field[] fld = cl.getDeclaredFields();
      for (int i = 0; i < fld.length; i++) {
        if (Modifier.isStatic(fld[i].getModifiers()))
          continue;
        String fn = fld[i].getName();
        Method get = getter(cl, "get" + Character.toUpperCase(fn.charAt(0)) + fn.substring(1));
        Object val = get == null ? null : get.invoke(bean, (Object[]) null);
        if (val instanceof Object[]) {
          Object[] arr = (Object[]) val;
          for (int j = 0; j < arr.length; j++)
            writeValue(sb, fn, arr[j], level + 1);
        }
        else
          writeValue(sb, fn, val, level + 1);
      }
    }
    endTag(sb, name, level);
  }

  void writeValue(StringBuffer sb, String field, Object val, int level) throws Exception {
    if (val == null)
      return;
    if (val instanceof String || val instanceof Number || val instanceof Boolean) {
      String name = elementName(field);
      startTag(sb, name, null, level);
      writeText(sb, name, val.toString());
    }
    else {
      String cls = val.getClass().getName();
      writeBean(sb, elementName(cls.substring(cls.lastIndexOf('.') + 1)), val, level);
    }
  }

  static Method getter(Class cl, String name) {
    try {
      return cl.getMethod(name, (Class[]) null);
    }
    catch (NoSuchMethodException x) {
      return null;
    }
  }

  /**
   * Turns a Java name into an element name, after the map. formats: ServletConf gives
   * servlet-conf.
   */
  String elementName(String javaName) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < javaName.length(); i++) {
      char c = javaName.charAt(i);
      if (Character.isUpperCase(c)) {
        if (i > 0)
          sb.append('-');
        c = Character.toLowerCase(c);
      }
      sb.append(c);
    }
    String mapped = (String) map.get(sb.toString());
    return mapped != null ? mapped : sb.toString();
  }

  void startTag(StringBuffer sb, String name, Properties props, int level) {
    indent(sb, level);
    sb.append('<').append(name);
    if (props != null) {
      for (Iterator it = new TreeSet(props.keySet()).iterator(); it.hasNext();) {
        String key = (String) it.next();
        sb.append(' ').append(key).append("=\"");
        escape(sb, props.getProperty(key));
        sb.append('"');
      }
    }
  }

  /**
   * Ends a started tag with its text, or as an empty element.
   */
  void writeText(StringBuffer sb, String name, String text) {
    if (text == null || text.length() == 0)
      sb.append("/>");
    else {
      sb.append('>');
      escape(sb, text);
      sb.append("</").append(name).append('>');
    }
    if (newLine)
      sb.append('\n');
  }

  void endTag(StringBuffer sb, String name, int level) {
    indent(sb, level);
    sb.append("</").append(name).append('>');
    if (newLine)
      sb.append('\n');
  }

  void indent(StringBuffer sb, int level) {
    for (int i = level * indent; i > 0; i--)
      sb.append(' ');
  }

  static void escape(StringBuffer sb, String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<')
        sb.append("&lt;");
      else if (c == '>')
        sb.append("&gt;");
      else if (c == '&')
        sb.append("&amp;");
      else if (c == '"')
        sb.append("&quot;");
      else
        sb.append(c);
    }
  }

}
