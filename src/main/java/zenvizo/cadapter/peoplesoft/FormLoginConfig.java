/*
 * Holds login and error page strings through paired accessors, unchecked; unset values are null.
 */
package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;form_login_config&gt; element.
 */
public class FormLoginConfig {

  String formLoginPage;
  String formErrorPage;

  public void setFormLoginPage(String value) {
    formLoginPage = value;
  }

  public String getFormLoginPage() {
    return formLoginPage;
  }

  public void setFormErrorPage(String value) {
    formErrorPage = value;
  }

  public String getFormErrorPage() {
    return formErrorPage;
  }

}
