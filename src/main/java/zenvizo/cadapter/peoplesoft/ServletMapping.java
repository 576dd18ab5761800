package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;servlet-mapping&gt; element.
 */
public class ServletMapping {

  /**
   * Both fields stay null until set, in the order the DTD wants them.
   */
  String servletName;
  String urlPattern;

  public void setServletName(String value) {
    servletName = value;
  }

  public String getServletName() {
    return servletName;
  }

  public void setUrlPattern(String value) {
    urlPattern = value;
  }

  public String getUrlPattern() {
    return urlPattern;
  }

}
