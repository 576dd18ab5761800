/*
 * Holds the fixed codes the ACP gateway uses to decode and encode RPC messages: argument type
 * letters and flags, session record codes, connection-open flag bits, client and server error
 * codes, frame flag bits and field indices. No value is computed here; each one means something
 * only to code that reads or writes frames.
 */
package zenvizo.cadapter.acp;

/**
  Informations needed in ACP to decode/code messages
*/

interface AcpConstants
{
 //---------------------------------------------//
 //       constants for RPC protocol             //
 //---------------------------------------------//

   // data types codes
   static final int DBC_HEAD_SIZE =  12; // invariant part of DBC structure

   // Define values for argument type values
   static final char IT_INT   = 'I';
   static final char IT_REAL  = 'R';
   static final char IT_STRING = 'C';
   static final char IT_EDATE  = 'E';
   static final char IT_FDATE  = 'F';
   static final char IT_SESSID = 'S';
   /**
    * Both values lie above the low byte that IT_MASK selects, so masking with IT_MASK removes them
    * and keeps only the type letter.
    */
   static final int IT_NULL   = 256;
   static final int IT_ODD    = 512;

   static final int IT_MASK   = 255;
   static final int IT_CURR   = 255;
   /**
    * IT_NEXT is 0xFF00, the second byte, while IT_CURR equals IT_MASK, the low byte.
    */
   static final int IT_NEXT   = 65280;

   // define constants
   // RPC session codes
   static final short DBC_ARGS    = 1;
   static final short DBC_NAMECOL = 2;
   static final short DBC_VALCOL  = 3;
   static final short DBC_STATUS  = 4;
   static final short DBC_END     = 5;
   static final short DBC_LVALCOL = 6;
   static final short DBC_LSTATUS = 7;
   static final short DBC_COMSTAT = 8;
   static final short DBC_ARGDESC = 9;
   static final short DBC_CALL    = 10;
   static final short DBC_CALLARGS = 11;
   static final short DBC_ERROR   = 12;

   // flag mask for opening AC
   static final short FLGAC_NAMECOL = 0x0001;
   /**
    * Each flag is a separate single bit (0x0001, 0x0004, 0x0008, 0x0020, 0x0080, 0x0100), so
    * several can be combined in one short; 0x0002, 0x0010 and 0x0040 are left unnamed.
    */
   static final short FLGAC_DESCRIBE_IN   = 0x0020;
   static final short FLGAC_SPOOL   = 0x0004;
   static final short FLGAC_SECURIZED   = 0x0008;
   static final short FLGAC_WANT_COMPRESS = 0x0080;
   static final short FLGAC_WANT_CRYPT   = 0x0100;

   // errs codes
   static final byte EDBC_PROTO   = -6;
   /**
    * Client-side error codes are small negative bytes, kept apart from the server codes from -50
    * to -56 below.
    */
   static final byte EDBC_AUTH    = -8;
   static final byte EDBC_CALIC   = -9;
   static final byte EDBC_OVF     = -10;

   //server codes
   static final byte DBC_FATAL    = -50;
   static final byte EDBC_SRV     = -51;
   static final byte EDBC_SRVTYPE = -52;
   static final byte EDBC_PERM    = -53;
   static final byte EDBC_ROUT    = -54;
   static final byte EDBC_SCRIPT  = -55;
   static final byte EDBC_USLIC = -56;// license exceeded 

   // frame codes
   static final short DATA_REQ   = 1;
   /**
    * Frame codes are powers of two from 1 to 2048, so one short can carry several of them, for
    * example DATA_REQ | CONFIRM_REQ gives 3.
    */
   static final short CONFIRM_REQ   = 2;
   static final short CONFIRM_REPLY_OK = 4;
   static final short CONFIRM_REPLY_ERR = 8;
   static final short COMMIT_REQ = 16;
   static final short COMMIT_REPLY_OK = 32;
   static final short COMMIT_REPLY_ERR = 64;
   static final short COMMIT_REPLY_ROLLBACK = 128;
   static final short SEND_ERR = 256;
   static final short AC_DELAY   = 512;
   static final short FRAME_COMPRESSED= 1024;
   static final short FRAME_CRYPTED =2048;

   // field codes
   static final byte FLD_TYPEAC   = 0;
   /**
    * Field codes run as consecutive indices from 0 to 19.
    */
   static final byte FLD_FLGAC   = 1;
   static final byte FLD_ADDRAC   = 2;
   static final byte FLD_PIDAC   = 3;
   static final byte FLD_USER   = 4;
   static final byte FLD_PASSWD   = 5;
   static final byte FLD_SERVICE   = 6;
   static final byte FLD_PU0   = 7;
   static final byte FLD_PU1   = 8;
   static final byte FLD_PU2   = 9;
   static final byte FLD_PU3   = 10;
   static final byte FLD_PU4   = 11;
   static final byte FLD_PU5   = 12;
   static final byte FLD_PU6   = 13;
   static final byte FLD_PU7   = 14;
   static final byte FLD_PU8   = 15;
   static final byte FLD_PU9   = 16;
   static final byte FLD_SECPAR = 17;
   static final byte FLD_NOP0   = 18;
   static final byte FLD_CHANNEL   = 19;
}
