package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;web-app&gt; element.
 */
public class WebApp {

  /**
   * All fields stay null until set; they are declared in the order the DTD wants the elements.
   */
  Icon icon;
  String displayName;
  String description;
  ServletConf[] servlet;
  ServletMapping[] servletMapping;
  LoginConfig loginConfig;

  public void setIcon(Icon value) {
    icon = value;
  }

  public Icon getIcon() {
    return icon;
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

  public void setServlet(ServletConf[] value) {
    servlet = value;
  }

  public ServletConf[] getServlet() {
    return servlet;
  }

  public void setServletMapping(ServletMapping[] value) {
    servletMapping = value;
  }

  public ServletMapping[] getServletMapping() {
    return servletMapping;
  }

  public void setLoginConfig(LoginConfig value) {
    loginConfig = value;
  }

  public LoginConfig getLoginConfig() {
    return loginConfig;
  }

}
