package zenvizo.data;

import java.util.Properties;

/**
 *  A named entry of an NDList. Its value is a String, or an NDList for nested data; its
 *  properties hold the attributes of a text-only element.
 */
public class NDEntry {

  String name;
  Object value;
  Properties properties = new Properties();

  public NDEntry(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Gets the live properties of this entry.
   */
  public Properties getProperties() {
    return properties;
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  /**
   * Copies the given values into the properties of this entry; the others stay.
   */
  public void setProperties(Properties props) {
    properties.putAll(props);
  }

}
