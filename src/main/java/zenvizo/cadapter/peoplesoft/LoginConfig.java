/*
 * Holds an authentication method, a realm name and a FormLoginConfig reference, which is stored as
 * given and not copied. Nothing is checked, and unset values are null.
 */
package zenvizo.cadapter.peoplesoft;

/**
 *  Represents the &lt;login-config&gt; element.
 */
public class LoginConfig {

  String authMethod;
  String realmName;
  FormLoginConfig formLoginConfig;

  public void setAuthMethod(String value) {
    authMethod = value;
  }

  public String getAuthMethod() {
    return authMethod;
  }

  public void setRealmName(String value) {
    realmName = value;
  }

  public String getRealmName() {
    return realmName;
  }

  public void setFormLoginConfig(FormLoginConfig config) {
    formLoginConfig = config;
  }

  public FormLoginConfig getFormLoginConfig() {
    return formLoginConfig;
  }

}
