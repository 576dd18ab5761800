/*
 * Runs as a background thread that wakes every period milliseconds and removes expired sessions
 * from the shared table, then aborts each removed session. Calling checkObsolence(true) removes
 * every session, expired or not. Setting stop ends the loop after the current wait and check.
 */
package zenvizo.cadapter.acp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Not essential, just checks (apilink) sessions obsolence.
 */
class  AcpSessManager extends Thread
{
  /** hashtable of sessions*/
  Hashtable sessions;
  /** milliseconds between checks*/
  int period;
  /** to stop the checks*/
  volatile boolean stop=false;

  /**
   * Inits the filelds
   */
  AcpSessManager(Hashtable sessionMap, int interval)
  {
    sessions = sessionMap;
    period = interval;
  }

  public void run()
  {
    while(!stop)
    {
      synchronized(this){
        try
        {
          // A period of zero waits until notified rather than polling.
          wait(period);
        }
        catch(InterruptedException eAcp){}
      }
      checkObsolence(false);
    }
  }

  void checkObsolence(boolean destroy)
  {
    // Removed sessions are gathered here so abortSession runs after the sessions lock is released.
    Vector drop = new Vector();
    synchronized(sessions)
    {
      for (Enumeration e=sessions.keys(); e.hasMoreElements();)
      {
        String key = (String)e.nextElement();
        AcpSession s = (AcpSession)sessions.get(key);
        // destroys the hanging AcpSession
        if(destroy || s.isExpired())
        {
          sessions.remove(key);
          drop.addElement(s);
        }
      }
    }
    String msg=null;
    if(destroy)
      msg = "AcpConverter-destroyed";
    else
      msg = "AcpSessionManager-timedout";

    // drop hanging sessions
    if(drop.size()>0)
      for (Enumeration e = drop.elements(); e.hasMoreElements();)
        ((AcpSession)e.nextElement()).abortSession(msg, null);
  }

}
