/*
 * Holds small and large icon strings through paired accessors, unchecked; unset values stay null.
 */
package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;icon&gt; element.
 */
public class Icon {

  String smallIcon;
  String largeIcon;

  public void setSmallIcon(String value) {
    smallIcon = value;
  }

  public String getSmallIcon() {
    return smallIcon;
  }

  public void setLargeIcon(String value) {
    largeIcon = value;
  }

  public String getLargeIcon() {
    return largeIcon;
  }

}
