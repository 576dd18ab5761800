package zenvizo.cadapter.acp;

import java.io.UnsupportedEncodingException;

import javax.ejb.CreateException;

/**
 * Example LU6.2 EJB on AbstractLu62Ejb: it answers each data its partner sends with the same text
 * in upper case, both in EBCDIC, and waits for the next; it confirms a confirmation request, and a
 * round without data ends the conversation.
 */
public class Lu62ExampleEjb extends AbstractLu62Ejb
{
  public void ejbCreate() throws CreateException
  {
  }

  public void ejbRemove()
  {
  }

  /**
   * Nothing to check in the call parameters (TP name, sync level).
   */
  public void executeAccept()
  {
  }

  public void executeReceive(byte[] data, int ctrl)
  {
    if(ctrl == CONFIRM_REQUEST)
      prepareResponse(null, NEXT_RECEIVE, CONFIRM_OK);
    else if(data == null || ctrl == ERROR)
      prepareEnd();
    else
    {
      try
      {
        prepareResponse(toEBCDIC(fromEBCDIC(data).toUpperCase()), NEXT_RECEIVE, 0);
      }
      catch(UnsupportedEncodingException x)
      {
        throw new IllegalStateException(x.toString());
      }
    }
  }

  /**
   * The partner always speaks first, so a round of its own ends the conversation.
   */
  public void executeNext()
  {
    prepareEnd();
  }
}
