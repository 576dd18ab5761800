package zenvizo.server;

import java.util.ArrayList;

/**
 * A list of values the exchange writes as one frame, or reads the client's
 * values into.
 */
public class AcpClientRecord extends ArrayList
{
  /** frame code it is written as*/
  int code;
  /** frame flags*/
  int flags;
  /** flags of the client's frame read into it*/
  int control;
  /** description of the values*/
  AcpClientMetaData metaData;

  AcpClientRecord(int code, int flags)
  {
    this.code = code;
    this.flags = flags;
  }

  /**
   * Set the description of the values.
   */
  public void setClientMetaData(AcpClientMetaData md)
  {
    metaData = md;
  }

  /**
   * Ask the client to confirm this record: writing it ends the turn and waits
   * for the reply.
   */
  public void requestConfirmation()
  {
    flags |= AcpExchangeBase.CONFIRM_REQ;
  }

  /**
   * @return the flags of the client's frame: 2 confirmation request, 4
   *   confirmed, 256 error sent
   */
  public int getControl()
  {
    return control;
  }
}
