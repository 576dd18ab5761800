package zenvizo.cadapter.acp;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.connector.convert.CharacterSet;

/**
   Skeleton implementation of LU62 session EJB.<br>
   Three EJB invocations per LU62 SEND/RECEIVE round :<br>
   #call_parameters : executeAccept()<br>
   #call_inputs....  : executeReceive()<br>
   #next_inputs....  : executeNext(); prepareResponse()/prepareEnd<br>
   
   In case of server-initiated state, data is not provided, execute is called directly,<br>
   and response prepared during execution<br>                 
*/

abstract public class AbstractLu62Ejb implements SessionBean
{

SessionContext sessionContext=null;

/**
 * Stays null until setSessionContext finds a matching name, and toEBCDIC and fromEBCDIC depend on
 * it.
 */
CharacterSet characterSet;

/**
 * Default used when the Charset entry is absent or null; it must be one of charsetName.
 */
String charset="IBM297";

    // supported charsets are listed in charsetName,
    // see zenvizo.connector.convert package

    private String userName;
    private int syncLevel;
    private String tpName;

/*
       Caller calls setCallParameters() to provide that informations.

              cparams[0]: TP  : transaction program name
              cparams[1]: SY  : sync-level
*/

public void setCallParameters( String user, String pass, String os, String addr, String[] cparams) 
{
   if(user!=null)  userName = new String(user);
  
   if(cparams != null)
   {
     // Only the first two entries are read, index 0 as TP name and index 1 as sync level; null
     // entries keep the previous value, and a non-numeric sync level throws before executeAccept
     // runs.
     for( int i=0; i<cparams.length; i++) if( cparams[ i]!=null)
     {
       if( i==0)                 tpName       = new String(cparams[ i]);
       else if( i==1)            syncLevel    = Integer.parseInt(cparams[ i]); 
    }
   }

   // Runs after the fields are set, so executeAccept can read them through the getters.
   executeAccept();
}

    abstract public void ejbCreate() throws CreateException, RemoteException;

    abstract public void ejbRemove();

    public void ejbActivate() {
    // default is nothing to do :
    }

    public void ejbPassivate() {
    // default is nothing to do :
    }
    
    public String getTpName() { return tpName; }
    public String getUserName() { return userName; }
    public int getSyncLevel() { return syncLevel; }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;

        // get charset from env-var 'Charset' :
        try {
            Context ctx = new InitialContext();
            // If the lookup fails, charset keeps its previous value.
            charset = (String) ctx.lookup("java:/comp/env/Charset");
            if (charset == null) {
                charset = "IBM297";
            }
        } catch (Exception x) {
            // non-existing entry
        }

        // A name not in charsetName, or a class that cannot be loaded or instantiated, ends in the
        // IllegalArgumentException below.
        try {
            for (int i = 0; i < charsetName.length; i++) {
                if (charset.equals(charsetName[i])) {
                    characterSet = (CharacterSet) Class.forName(charsetClass[i]).newInstance();
                    return;
                }
            }
        } catch (Exception x) {
        }
        throw new IllegalArgumentException(charset);
    }

    /**
     * charsetName and charsetClass are parallel arrays: entry i of one goes with entry i of the
     * other, so edit both together.
     */
    final static String[] charsetName = {
        "IBM297",
        "IBM285",
        "IBM037"
    };

    final static String[] charsetClass = {
        "zenvizo.connector.convert.EbcdicIsoFR",
        "zenvizo.connector.convert.EbcdicIsoGB",
        "zenvizo.connector.convert.EbcdicIsoUS"
    };


  /**
   * @see zenvizo.cadapter.acp.AcpEjb
   */
   abstract public void executeAccept() ;

      public int getInputSize() {
        return 1;
    }

     public int getOutputSize() {
        return 1;
    }

  /**
   * @see zenvizo.cadapter.acp.AcpEjb
   */
   abstract public void executeReceive( byte[] data, int ctrl) 
      throws java.lang.IllegalStateException
   ;

    /**
     * Execute one application "round", preparing application SEND data<br>
     * and next state through prepareResponse()/prepareEnd().
     * @see zenvizo.cadapter.acp.AcpEjb
     */
     abstract public void executeNext() 
        throws java.lang.IllegalStateException
     ;
        
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
     
    List sendData;

    /**
     * Each entry is "NAME code", split on whitespace in the static block below; it needs both
     * tokens, and a repeated code keeps the last name.
     */
    final static String[] errors= {
   "CM_OK 0",                           /* Success                                              */ 
   "CM_ALLOCATE_FAILURE_NO_RETRY 1",    /* Non-recoverable error allocating a conversation      */
   "CM_ALLOCATE_FAILURE_RETRY 2",       /* Retryable error allocating a conversation            */
   "CM_CONVERSATION_TYPE_MISMATCH 3",   /* Caller/callee conversation-type mismatch             */
   "CM_PIP_NOT_SPECIFIED_CORRECTLY 5",  /* PIP not specified as expected, or vice-versa.        */
   "CM_SECURITY_NOT_VALID 6",           /* Invalid security information                          */
   "CM_SYNC_LVL_NOT_SUPPORTED_SYS 7",   /* Cannot support SYNCPT level at any node of the invoked */ 
                                        /* transaction program                                  */
   "CM_SYNC_LVL_NOT_SUPPORTED_PGM 8",   /* Cannot support SYNCPT level at this node of the invoked */
                                        /* program                                              */
   "CM_TPN_NOT_RECOGNIZED 9",           /* TP name not recognized                               */
   "CM_TP_NOT_AVAILABLE_NO_RETRY 10",   /* Non-recoverable error allocating a conversation; a new */
                                        /* conversation ID will not be returned                 */
   "CM_TP_NOT_AVAILABLE_RETRY 11",      /* Retryable error allocating a conversation  */
   "CM_DEALLOCATED_ABEND 17",           /* The partner deallocated a conversation unexpectedly  */
   "CM_DEALLOCATED_NORMAL 18",          /* The partner deallocated a conversation normally      */
   "CM_PARAMETER_ERROR 19",             /* A function parameter contained an invalid value      */
   "CM_PRODUCT_SPECIFIC_ERROR 20",      /* Product-specific error                               */
   "CM_PROGRAM_ERROR_NO_TRUNC 21",      /* Program error (non-recoverable)                      */
   "CM_PROGRAM_ERROR_PURGING 22",       /* Program error (non-recoverable), some data purged    */
   "CM_PROGRAM_ERROR_TRUNC 23",         /* Program error (non-recoverable) data truncated       */
   "CM_PROGRAM_PARAMETER_CHECK 24",     /* An invalid parameter has been passed to the program  */
   "CM_PROGRAM_STATE_CHECK 25",         /* Function cannot be called in this state              */
   "CM_RESOURCE_FAILURE_NO_RETRY 26",   /* Unrecoverable resource failure  */
   "CM_RESOURCE_FAILURE_RETRY 27",      /* Recoverable resource failure    */
   "CM_UNSUCCESSFUL 28",                /* Unexpected rc returned by APPC/LU62 */
   "CM_DEALLOCATED_ABEND_SVC 30",
   "CM_DEALLOCATED_ABEND_TIMER 31",
   "CM_SVC_ERROR_NO_TRUNC 32",          /* SVC error (non-recoverable)                          */
   "CM_SVC_ERROR_PURGING 33",           /* SVC error (non-recoverable), some data purged        */
   "CM_SVC_ERROR_TRUNC 34",             /* SVC error (non-recoverable), data truncated          */
   "CM_OPERATION_INCOMPLETE 35",        /* The LU-LU session for the executing TP ended abnormall */
                                        /* or the invoked program terminated abnormally         */
   "CM_SYSTEM_EVENT 36",                /* Error in the local system (e.g., error in conv-id)   */
   "CM_OPERATION_NOT_ACCEPTED 37",      /* ACcept called when none pending.                     */ 
   "CM_CONVERSATION_ENDING 38",         /* Conversation ending, information delivered on this conv */
   "CM_SEND_RCV_MODE_NOT_SUPPORTED 39", /* Callee half-duplex mode different from caller's.     */
   "CM_BUFFER_TOO_SMALL 40",            /* Supplied buffer too small for ID, type, data-received, status */
   "CM_EXP_DATA_NOT_SUPPORTED 41",      /* Sender of exp-data is not supported on both sides    */
   "CM_DEALLOC_CONFIRM_REJECT 42",      /* Caller issued deallocate/confirm when not in confirm mode */
   "CM_ALLOCATION_ERROR 43",            /* Allocation-error during any active operation  */
   "CM_RETRY_LIMIT_EXCEEDED 44",        /* Retry-limit-exceeded during any active operation     */
   "CM_NO_SECONDARY_INFORMATION 45",    /* Used with return-code CM-ALLOCATION-ERROR, CM-ALLOCATION-FAILURE-RETRY and CM-ALLOCATION-FAILURE-NO-RETRY */
   "CM_SECURITY_NOT_SUPPORTED 46",      /* Caller required security but callee cannot handle it */
   "CM_SECURITY_MUTUAL_FAILED 47",      /* Mutual-authentication required but not supported, or failed */
   "CM_CALL_NOT_SUPPORTED 48",          /* Requested function is valid but not supported by this system. */
   "CM_PARM_VALUE_NOT_SUPPORTED 49",    /* Specified parm value is invalid but valid values supported by product. */
   "CM_UNKNOWN_MAP_NAME_REQUESTED 50",  /* Called MapName not known at caller nor called TP systems.  */
   "CM_UNKNOWN_MAP_NAME_RECEIVED 51",   /* Application runtime system is unable to use MapName received.  */
   "CM_MAP_ROUTINE_ERROR 52",           /* Map routine error.  */
   "CM_CONVERSATION_CANCELLED 53",      /* Conversation cancelled.  */
   "CM_TAKE_BACKOUT 100",               /* Caller should rollback the current transaction       */
   "CM_DEALLOCATED_ABEND_BO 130",       /* The partner deallocated a conversation unexpectedly;  */
                                        /* the current transaction must be rolled back.         */
   "CM_DEALLOCATED_ABEND_SVC_BO 131",   /* Deallocated abnormally (SVC); the current transaction must be rolled back. */
   "CM_DEALLOCATED_ABEND_TIMER_BO 132", /* Deallocated abnormally (timer); the current transaction must be rolled back. */
   "CM_RESOURCE_FAIL_NO_RETRY_BO 133",  /* non-recoverable resource failure; the current transaction must be rolled back. */
   "CM_RESOURCE_FAILURE_RETRY_BO 134",  /* recoverable resource failure; the current transaction must be rolled back. */
   "CM_DEALLOCATED_NORMAL_BO 135",      /* normal deallocation; the current transaction must be rolled back. */
   "CM_CONV_DEALLOC_AFTER_SYNCPT 136",
   "CM_INCLUDE_PARTNER_REJECT_BO 137",
};

    /**
     * Maps the code string to its name, for example "18" to "CM_DEALLOCATED_NORMAL".
     */
    static HashMap errorText = new HashMap();

   static {
     for(int i=0; i<errors.length; i++) {
        StringTokenizer st = new StringTokenizer( errors[ i]);
        // An entry with fewer than two tokens throws NoSuchElementException and fails class
        // initialization.
        String text = st.nextToken();
        String code = st.nextToken();

        errorText.put( code, text);
     }
   }

    /**
     * Flag values; CONFIRM_REQUEST is also the marker kept in conversationState for the current
     * round.
     */
    public static final int CONFIRM_REQUEST = 1;
    public static final int CONFIRM_OK = 2;
    public static final int ERROR = 3;

    /**
     * Next-action values given as the state argument of prepareResponse, which accepts only 0 to
     * 2.
     */
    public static final int NEXT_SEND = 0;
    public static final int NEXT_RECEIVE = 1;
    public static final int NEXT_END = 2;

    Properties nextState = State.create( ERROR, NEXT_RECEIVE);
    int conversationState;
    boolean responsePrepared;
      
    /**
     * Records this round's reply, which getState and getData then return. While confirmation is
     * requested, only CONFIRM_OK or ERROR are accepted, and their data is dropped so they take the
     * no-data branch.
     */
    public void prepareResponse( byte[] data, int state, int flag) {
        if( conversationState == CONFIRM_REQUEST) {
            if( flag == CONFIRM_OK || flag == ERROR) data = null;
            else throw new java.lang.IllegalStateException( "confirm-request");
        }
        
        if( state < NEXT_SEND || state > NEXT_END) throw new java.lang.IllegalStateException( "state");
        if( flag < 0 || flag > ERROR) throw new java.lang.IllegalStateException( "control");

        if( data != null) {
            // A new list each call, so a second call replaces the first reply instead of adding to
            // it.
            sendData = new ArrayList();
            if( flag != ERROR) {
                // Data type 0 marks data, 2 an error and 3 no data; 2 is also the type execute
                // treats as an error on input.
                nextState = State.create( State.DATA_VALUES, state, flag);
                // A copy, so later changes to the caller's array do not reach the sent bytes.
                byte[] db = new byte[ data.length];
                System.arraycopy( data, 0, db, 0, data.length);
                sendData.add( db);
            } else {
                nextState = State.create( State.DATA_ERROR, state, flag);
                // Only the first byte is sent, as an unsigned code from 0 to 255; byte -1 becomes
                // 255, and empty data sends 0.
                if( data.length != 0) sendData.add( new Integer( data[ 0] & 0xff)); // gateway can optionaly set LU62-error code
                else sendData.add( new Integer( 0));
            }
        } else {
            // next state must be consistent with flag :
            if( flag != 0) {
                nextState = State.create( State.DATA_CONTROL, state, flag);
            } else {
                // A zero flag is replaced by FLAG_INPUT, so a no-data state never carries flag 0.
                nextState = State.create( State.DATA_CONTROL, state, State.FLAG_INPUT);
            }
        }

        responsePrepared = true;
    }

    /**
     * Ends the conversation without data. It is refused while a confirmation is pending, where
     * prepareResponse with CONFIRM_OK or ERROR must answer instead.
     */
    public void prepareEnd() {
        if( conversationState == CONFIRM_REQUEST) throw new java.lang.IllegalStateException( "confirm-request");
        // On the next execute() call, NEXT_END makes it return a single 0 without calling
        // executeNext.
        nextState = State.create( State.DATA_CONTROL, NEXT_END, State.FLAG_END);
        responsePrepared = true;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see zenvizo.cadapter.acp.AcpEjb
     */
    public void execute( List arguments, Properties state) {
        // Cleared first, so if executeReceive prepares no reply, no data from the previous round
        // is returned.
        sendData =null;
        nextState =null;
        conversationState = 0; // default is nothing
        responsePrepared = false;

        int type = State.getDataType( state);
        int ctrl = State.getFlag( state);

        // A confirmation request puts prepareResponse in confirm-reply mode for this round.
        if( ctrl == State.FLAG_CONFIRM_REQUEST)
           conversationState = CONFIRM_REQUEST; // request for confirmation in RECEIVE_STATE
        
        // Get RECEIVE data/error or CONFIRM_REQUEST :
        byte[] data = null;
        if( arguments != null && arguments.size() > 0) {
            Object d = arguments.get( 0);
            // Only the first argument is read. A String counts as an error, so ctrl becomes ERROR
            // and data stays null.
            if( d instanceof String)  // error message
                { System.err.println("STRING DATA TYPE:"+d);ctrl = ERROR;}
            else if( d instanceof byte[])
                data = (byte[]) d;    // data from client to application
            else if( d instanceof Integer) { // error code
                // Only the low 8 bits of the code are passed; 300 becomes 44.
                data = new byte[1];
                data[ 0] = (byte)(((Integer) d).intValue() & 0xff);
            } else      {
                { System.err.println("UNSUPPORTED DATA TYPE:"+d);}
            }
            // DATA_ERROR forces ERROR whatever the argument kind, but only when an argument is
            // present.
            if( type == State.DATA_ERROR) ctrl = ERROR;
        }
        
        executeReceive( data, ctrl);
        
        if( false && responsePrepared == false) throw new java.lang.IllegalStateException( "unprepared");
        responsePrepared = false;
    }

    /**
     * @see zenvizo.cadapter.acp.AcpEjb
     */
    public void execute() {
        // nextState is not cleared yet, because the check below reads the state the previous round
        // left.
        sendData = null;
        conversationState = 0; // default is nothing
        
        // After prepareEnd this returns a single Integer 0 and keeps nextState, so getState still
        // reports NEXT_END.
        if( State.getNext( nextState) == NEXT_END) {
            // close conversation - OK
            this.sendData = new ArrayList();
            sendData.add( new Integer( 0)); // OK
            return;
        }

        nextState =null;
        responsePrepared = false;
        
        // Execute next action state...
        executeNext();
        
        // check for developper error :
        if( false && responsePrepared==false) throw new java.lang.IllegalStateException( "unprepared");
        responsePrepared = false;
    }

    public Properties getState() { return nextState; }
    public List getData() { 
        return sendData; }

    /**
     * err is a code string such as "18", or the same text as bytes in the platform charset; an
     * unknown code gives null.
     */
    public String getErrorText( Object err) {
        if( err instanceof byte[]) err = new String( (byte[]) err);
        return (String)errorText.get( err);
    }

    /**
     * Convert Java String from 7bits ASCII to External bytes.
     */

    public byte[] toEBCDIC( byte[] val) 
	throws java.io.UnsupportedEncodingException
    {
	// Maps byte by byte, so the output has the input's length; characterSet must already be set.
	byte[] buff = new byte[ val.length];
        for( int i=0; i<buff.length; i++) buff[ i] = characterSet.toExternal( val[ i]);
	return buff;
    }

    public byte[] toEBCDIC( String val) 
	throws java.io.UnsupportedEncodingException
    {
        // Characters outside ISO-8859-1 are replaced during getBytes, before the EBCDIC mapping.
        byte[] ascii = getBytes( val);
        return toEBCDIC( ascii);
    }
  
    /**
     * Convert external bytes into 7bit ASCII string
     */
    public String fromEBCDIC( byte[] val) 
	throws java.io.UnsupportedEncodingException
    {
	// Converts the whole array.
	return characterSet.fromExternal( val, 0, val.length);
    }
  
    /**
     * Convert ISO-8859-1 bytes into string
     */
    public String toString( byte[] val) 
	throws java.io.UnsupportedEncodingException
    {
       // ISO-8859-1 maps each byte to one char from 0 to 255, so toString and getBytes undo each
       // other.
       return new String( val, "ISO-8859-1");
    }
  
    /**
     * Convert string to ISO-8859-1 bytes
     */
    public byte[] getBytes( String val) 
	throws java.io.UnsupportedEncodingException
    {
        return val.getBytes( "ISO-8859-1");
    }
}
