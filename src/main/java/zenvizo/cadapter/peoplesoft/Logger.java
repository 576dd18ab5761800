package zenvizo.cadapter.peoplesoft;

/**
 *  A simple logger used by the PeopleSoft adapter.
 */
public interface Logger {

  public void log(String msg);
  public void log(String msg, Throwable tw);
  /**
   * Returns the text for a message key; callers prepend it to their messages.
   */
  String getLogString(String name);

}
