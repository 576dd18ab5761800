package zenvizo.server;

/**
 * The client answered with an error, such as a negative confirmation.
 */
public class ClientApplicationException extends Exception
{
  /** the client's error code*/
  String errorCode;

  /**
   * @param message what happened
   * @param errorCode the client's error code, null when it sent none
   */
  public ClientApplicationException(String message, String errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * @return the client's error code, null when it sent none
   */
  public String getErrorCode()
  {
    return errorCode;
  }
}
