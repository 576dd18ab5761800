package zenvizo.server;

/**
 * A mismatch the exchange can only warn of, such as a client sending another
 * number of arguments than their description holds.
 */
public class ExecutionWarning extends ClientApplicationException
{
  /**
   * @param message what happened
   * @param errorCode the warning code
   */
  public ExecutionWarning(String message, String errorCode)
  {
    super(message, errorCode);
  }
}
