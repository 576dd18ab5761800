package zenvizo.connector.cci;

import javax.resource.cci.InteractionSpec;

/**
 * What an ACP interaction does: the function (the service to call, or
 * <code>describe-record</code>) and the verb (SYNC_SEND_RECEIVE sends the
 * input then reads, SYNC_RECEIVE only reads).
 */
public class AcpInteractionSpec implements InteractionSpec
{
  String functionName;
  int interactionVerb = SYNC_SEND_RECEIVE;

  public void setFunctionName(String name)
  {
    functionName = name;
  }

  public String getFunctionName()
  {
    return functionName;
  }

  public void setInteractionVerb(int verb)
  {
    interactionVerb = verb;
  }

  public int getInteractionVerb()
  {
    return interactionVerb;
  }
}
