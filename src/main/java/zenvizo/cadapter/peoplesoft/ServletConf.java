package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;servlet&gt; element (read and written as servlet-conf through a map. format).
 */
public class ServletConf {

  /**
   * All fields stay null until set; they are declared in the order the DTD wants the elements.
   */
  Icon icon;
  String servletName;
  String displayName;
  String description;
  String servletClass;
  InitParam[] initParam;
  String loadOnStartup;

  public void setIcon(Icon value) {
    icon = value;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setServletName(String value) {
    servletName = value;
  }

  public String getServletName() {
    return servletName;
  }

  public void setDisplayName(String value) {
    displayName = value;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDescription(String value) {
    description = value;
  }

  public String getDescription() {
    return description;
  }

  public void setServletClass(String value) {
    servletClass = value;
  }

  public String getServletClass() {
    return servletClass;
  }

  public void setInitParam(InitParam[] value) {
    initParam = value;
  }

  public InitParam[] getInitParam() {
    return initParam;
  }

  public void setLoadOnStartup(String value) {
    loadOnStartup = value;
  }

  public String getLoadOnStartup() {
    return loadOnStartup;
  }

}
