package zenvizo.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 *  An ordered list of named entries (NDEntry), with a name and properties of its own. It holds
 *  an XML element: its attributes are the properties, its child elements the entries.
 */
public class NDList {

  String name;
  Properties properties = new Properties();
  ArrayList entries = new ArrayList();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the live properties of this list.
   */
  public Properties getProperties() {
    return properties;
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  /**
   * Copies the given values into the properties of this list; the others stay.
   */
  public void setProperties(Properties props) {
    properties.putAll(props);
  }

  /**
   * Appends an entry at the end of the list.
   */
  public void add(NDEntry entry) {
    entries.add(entry);
  }

  public int size() {
    return entries.size();
  }

  /**
   * Gets the NDEntry at the given index.
   */
  public Object get(int index) {
    return entries.get(index);
  }

  /**
   * Iterates the entries in order; the iterator's remove drops an entry from the list.
   */
  public Iterator iterator() {
    return entries.iterator();
  }

  /**
   * Gets the index of the first entry with the given name at or after index from, or -1.
   */
  public int indexOf(int from, String name) {
    for (int i = from; i < entries.size(); i++)
      if (name.equals(((NDEntry) entries.get(i)).getName()))
        return i;
    return -1;
  }

  /**
   * Gets the first entry with the given name at or after index from, or null.
   */
  public NDEntry get(int from, String name) {
    int i = indexOf(from, name);
    return i < 0 ? null : (NDEntry) entries.get(i);
  }

  /**
   * Gets the value of the first entry with the given name at or after index from, or null.
   */
  public Object getValue(int from, String name) {
    NDEntry ent = get(from, name);
    return ent == null ? null : ent.getValue();
  }

}
