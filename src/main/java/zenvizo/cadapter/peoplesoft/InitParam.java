/*
 * Adds an unchecked name and value pair to Description through paired accessors; unset values are
 * null.
 */
package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;init-param&gt; element.
 */
public class InitParam extends Description {

  String paramName;
  String paramValue;

  public void setParamName(String value) {
    paramName = value;
  }

  public String getParamName() {
    return paramName;
  }

  public void setParamValue(String value) {
    paramValue = value;
  }

  public String getParamValue() {
    return paramValue;
  }

}
