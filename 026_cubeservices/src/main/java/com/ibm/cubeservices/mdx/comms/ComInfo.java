package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;

/**
 * Controller Configuration
 */

public class ComInfo
{
  ///////////////////////////////////////////////////////////////////////////
  //
  // Listener types
  // 

  public static final int COMSYS_LISTEN_NO_TYPE = -1;
  /**
   * Listener type codes; COMSYS_LISTEN_NO_TYPE (-1) means no listener type.
   */
  public static final int COMSYS_LISTEN_ADMIN_TYPE = 0;
  public static final int COMSYS_LISTEN_PROPRIETARY_TYPE = 1;
  public static final int COMSYS_LISTEN_XMLA_TYPE = 2;
  public static final int COMSYS_LISTEN_XMLA_SSL_TYPE = 3;

  ///////////////////////////////////////////////////////////////////////////
  //
  //  Result codes
  // 
  /** Operation success */
  public static final int COMSYS_OK = 0;
  /** End of data */
  public static final int COMSYS_EOS = -1;
  /** No QDML data source */
  public static final int COMSYS_NO_DATASOURCE = 1;
  /** Could not create query server port */
  public static final int COMSYS_QPORT_ERROR = 2;
  /** Could not create admin server port */
  public static final int COMSYS_APORT_ERROR = 3;
  /** Could not open server port */
  public static final int COMSYS_QPORT_OPEN_ERROR = 4;
  /** Could not open admin server port */
  public static final int COMSYS_APORT_OPEN_ERROR = 5;
  /** Could not open query select set */
  public static final int COMSYS_QSELECT_OPEN_ERROR = 6;
  /** Could not open admin select set */
  public static final int COMSYS_ASELECT_OPEN_ERROR = 7;
  /** Invalid query server address */
  public static final int COMSYS_BAD_QADDRESS = 8;
  /** Invalid admin server address */
  public static final int COMSYS_BAD_AADDRESS = 9;
  /** Cannot bind query server address to socket */
  public static final int COMSYS_BIND_QADDR_ERR = 10;
  /** Insufficient security to bind query server port */
  public static final int COMSYS_BIND_QSEC_ERR = 11;
  /** Invalid argument attempting to bind query server port */
  public static final int COMSYS_BIND_QARG_ERR = 12;
  /** Cannot bind admin server address to socket */
  public static final int COMSYS_BIND_AADDR_ERR = 13;
  /** Insufficient security to bind admin server port */
  public static final int COMSYS_BIND_ASEC_ERR = 14;
  /** Invalid argument attempting to bind admin server port */
  public static final int COMSYS_BIND_AARG_ERR = 15;
  /** IO error occurred while unblocking query server */
  public static final int COMSYS_QUNBLOCK_IOERR = 16;
  /** Attempt to unblock a closed query server */
  public static final int COMSYS_QUNBLOCK_CLOSED = 17;
  /** IO error occurred while unblocking admin server */
  public static final int COMSYS_AUNBLOCK_IOERR = 18;
  /** Attempt to unblock a closed admin server */
  public static final int COMSYS_AUNBLOCK_CLOSED = 19;
  /** Too many files open when registering queries */
  public static final int COMSYS_QREG_CLOSED_ERROR = 20;
  /** Cannot set query channel to non-blocking mode */
  public static final int COMSYS_QREG_BMODE_ERR = 21;
  /** No select service available for query port */
  public static final int COMSYS_QREG_SEL_ERROR = 22;
  /** No valid key returned for query port register */
  public static final int COMSYS_QREG_KEY_ERROR = 23;
  /** Invalid argument */
  public static final int COMSYS_QREG_BAD_ARG = 24;
  /** Too many files open when registering admin */
  public static final int COMSYS_AREG_CLOSED_ERROR = 25;
  /** Cannot set admin channel to non-blocking mode */
  public static final int COMSYS_AREG_BMODE_ERR = 26;
  /** No select service available for admin port */
  public static final int COMSYS_AREG_SEL_ERROR = 27;
  /** No valid key returned for admin port register */
  public static final int COMSYS_AREG_KEY_ERROR = 28;
  /** Invalid argument */
  public static final int COMSYS_AREG_BAD_ARG = 29;
  /** Server box insertion failed due to invalid state */
  public static final int COMSYS_QBOX_ADD_ERR = 30;
  /** Server box insertion failed due to invalid state */
  public static final int COMSYS_ABOX_ADD_ERR = 31;
  /** Attempt to use a cancelled select key */
  public static final int COMSYS_KEY_CANCELLED = 32;
  /** Attempt to use a closed channel */
  public static final int COMSYS_CHANNEL_CLOSED = 33;
  /** Blocking operation interrupted */
  public static final int COMSYS_INTERRUPTED = 34;
  /** Attempt to use an unbound channel */
  public static final int COMSYS_CHANNEL_UNBOUNDED = 35;
  /** Request denied by security manager  */
  public static final int COMSYS_SECURITY_ERROR = 36;
  /** An I/O error occurred */
  public static final int COMSYS_IOERROR = 37;
    
  /** No pending connections */
  public static final int COMSYS_NO_PENDING_CONNS = 38;
  /** Invalid blocking mode specified */
  public static final int COMSYS_BAD_BLOCKING_MODE = 39;
  /** Invalid selector specified */
  public static final int COMSYS_BAD_SELECTOR = 40;
  /** Invalid argument */
  public static final int COMSYS_BAD_ARGUMENT = 41;
  /** An unknown failure occurred */
  public static final int COMSYS_UNKNOWN_FAILURE = 42;
  /** An invalid key occurred */
  public static final int COMSYS_INVALID_KEY = 43;
  /** An attempt to attach a new stream to an existing stream failed */
  public static final int COMSYS_ATTACH_FAILED = 44;
  /** An attachment error occurred */
  public static final int COMSYS_ATTACHMENT_ERROR = 45;
  /** A server box error occurred */
  public static final int COMSYS_BOX_ERROR = 46;
  /** The channel is unavailable  - assume shutdown */
  public static final int COMSYS_SHUTDOWN = 47;

  /** Read on unconnected channel */
  public static final int COMSYS_READ_NOT_CONNECTED = 48;
  /** End of stream */
  public static final int COMSYS_END_OF_STREAM = 49;
  /** Protocol Read error */
  public static final int COMSYS_PROTOCOL_READ_ERROR = 50;
  /** Bad Protocol Signature Read */
  public static final int COMSYS_PROTOCOL_BAD_SIGNATURE = 51;
  /** Invalid Read Message ID */
  public static final int COMSYS_BAD_MSG_ID = 52;
  /** Invalid Read Message Body */
  public static final int COMSYS_BAD_MSG_BODY = 53;
  /** Error setting nagle algorithm */
  public static final int COMSYS_NAGLING_ERR = 54;
  /** Bad message length read */
  public static final int COMSYS_PROTOCOL_BAD_LEN = 55;
  /** Protocol Write Error */
  public static final int COMSYS_PROTOCOL_WRITE_ERR = 56;
  /** Bad message header */
  public static final int COMSYS_PROTOCOL_BAD_HDR = 57;
  /** Read timed out */
  public static final int COMSYS_PROTOCOL_READ_TIMEDOUT = 58;
  /** Method not supported */
  public static final int COMSYS_HTTP_METHOD_UNSUPPORTED = 59;
  /** Bad parse of command header */
  public static final int COMSYS_HTTP_HDR_PARSE_ERROR = 60;
  /** Bad Accept Encoding Header */
  public static final int COMSYS_HTTP_HDR_CODEC_UNSUPP = 61;
  /** Bad Content Encoding Header */
  public static final int COMSYS_HTTP_HDR_ENCRYPT_UNSUPP = 62;
  /** Unknown Servlet Requested */
  public static final int COMSYS_HTTP_UNKNOWN_SERVLET = 63;
  /** Client Authorization Failure */
  public static final int COMSYS_HTTP_AUTH_CHALLENGE = 64;
  /** No SOAPAction value */
  public static final int COMSYS_HTTP_NO_SOAP_ACTION = 65;
  /** Bad SOAPAction value */
  public static final int COMSYS_HTTP_BAD_SOAP_ACTION = 66;
  /** Bad SOAPMessage */
  public static final int COMSYS_HTTP_BAD_SOAP_MESSAGE = 67;
  /** SOAPMessage Error */
  public static final int COMSYS_HTTP_SOAP_MESSAGE_ERROR = 68;
  /** Writer Error */
  public static final int COMSYS_HTTP_WRITER_ERROR = 69;
  /** Bad Deflate Value */
  public static final int COMSYS_HTTP_DEFLATE_ERROR = 70;
  /** Bad Gzip Value */
  public static final int COMSYS_HTTP_GZIP_ERROR = 71;
  /** Bad MessageHeader message line */
  public static final int COMSYS_HTTP_BAD_MSG_STATUS = 72;
  /** Bad MessageHeader header */
  public static final int COMSYS_HTTP_BAD_MSG_HEADER = 73;
  /** Bad MessageHeader message body */
  public static final int COMSYS_HTTP_BAD_MSG_BODY = 74;
  /** Chunk Body Error */
  public static final int COMSYS_HTTP_CHUNK_ERROR = 75;
  /** Bad MessageHeader footer */
  public static final int COMSYS_HTTP_BAD_MSG_FOOTER = 76;
  /** Internal Error */
  public static final int COMSYS_HTTP_INTERNAL_ERROR = 77;
  /** Bad Chunk Size */
  public static final int COMSYS_HTTP_BAD_CHUNK_SIZE = 78;
  /** No Chunk Size */
  public static final int COMSYS_HTTP_NO_CHUNK_SIZE = 79;

  /** Write not defined for unconnected channel */
  public static final int COMSYS_WRITE_NOT_CONNECTED = 80;


  /** Error creating servlet  */
  public static final int COMSYS_CREATE_SERVLET_ERROR = 96;
  /** Failed to allocate buffers */
  public static final int COMSYS_ALLOC_BUFFS = 97;
  /** Invalid comms concurrency specified */
  public static final int COMSYS_INVALID_CONCURRENCY = 98;
  /** Error starting query servers */
  public static final int COMSYS_QUERY_START_ERR = 99;
  /** Error starting admin server */
  public static final int COMSYS_ADMIN_START_ERR = 100;

  /** Could not create xmla server port */
  public static final int COMSYS_XPORT_ERROR = 102;
  /** Could not create xmla ssl server port */
  public static final int COMSYS_SPORT_ERROR = 103;
  /** Could not open xmla server port */
  public static final int COMSYS_XPORT_OPEN_ERROR = 104;
  /** Could not open xmla ssl server port */
  public static final int COMSYS_SPORT_OPEN_ERROR = 105;
  /** Could not open xmla select set */
  public static final int COMSYS_XSELECT_OPEN_ERROR = 106;
  /** Could not open xmla ssl select set */
  public static final int COMSYS_SSELECT_OPEN_ERROR = 107;
  /** Invalid xmla server address */
  public static final int COMSYS_BAD_XADDRESS = 108;
  /** Invalid xmla ssl server address */
  public static final int COMSYS_BAD_SADDRESS = 109;
  /** Cannot bind xmla server address to socket */
  public static final int COMSYS_BIND_XADDR_ERR = 110;
  /** Insufficient security to bind xmla server port */
  public static final int COMSYS_BIND_XSEC_ERR = 111;
  /** Invalid argument attempting to bind xmla server port */
  public static final int COMSYS_BIND_XARG_ERR = 112;
  /** Cannot bind xmla ssl server address to socket */
  public static final int COMSYS_BIND_SADDR_ERR = 113;
  /** Insufficient security to bind xmla ssl server port */
  public static final int COMSYS_BIND_SSEC_ERR = 114;
  /** Invalid argument attempting to bind xmla ssl server port */
  public static final int COMSYS_BIND_SARG_ERR = 115;
  /** IO error occurred while unblocking xmla server */
  public static final int COMSYS_XUNBLOCK_IOERR = 116;
  /** Attempt to unblock a closed xmla server */
  public static final int COMSYS_XUNBLOCK_CLOSED = 117;
  /** Too many files open when registering xmla request*/
  public static final int COMSYS_XREG_CLOSED_ERROR = 120;
  /** Cannot set xmla request to non-blocking mode */
  public static final int COMSYS_XREG_BMODE_ERR = 121;
  /** No select service available for xmla request */
  public static final int COMSYS_XREG_SEL_ERROR = 122;
  /** No valid key returned for xmla request register */
  public static final int COMSYS_XREG_KEY_ERROR = 123;
  /** Invalid servlet selection */
  public static final int COMSYS_XREG_BAD_ARG = 124;


  /** Attempt to stop a thread in the parent thread group */
  public static final int COMSYS_PARENT_PORT_ERROR = 125;
  /** Timeout */
  public static final int COMSYS_TIMEOUT = 125;



  ///////////////////////////////////////////////////////////////////////////
  // 
  // Actions
  //
  public static final int NOOP     = 0;
  /**
   * Action codes, NOOP through LOAD_RETURN, numbered 0 to 14.
   */
  public static final int ACCEPT   = 1;
  public static final int NAGLE    = 2;
  public static final int CONFIG   = 3;
  public static final int REGISTER = 4;
  public static final int READ     = 5;
  public static final int ATTACH   = 6;
  public static final int UNWRAP   = 7;
  public static final int WRITE    = 8;
  public static final int WRAP     = 9;
  public static final int CLOSE    = 10;
  public static final int UNKNOWN  = 11;
  public static final int REJECT   = 12;
  public static final int QUERY_RETURN   = 13;
  public static final int LOAD_RETURN    = 14;


  ///////////////////////////////////////////////////////////////////////////
  // 
  // XA Constants
  //

  /** Prefix used for XA transactions */
  public static final String COMSYS_XA_PFX = "XA";

  /** BeginSession text in XA transaction startup */
  public static final String COMSYS_XA_BEGIN_SESS = "BeginSession";

  /** EndSession text in XA transaction end */
  public static final String COMSYS_XA_END_SESS = "EndSession";

  /** Session body text in XA transaction */
  public static final String COMSYS_XA_CNT_SESS = "Session";

  /** SessionId attribute text */
  public static final String COMSYS_XA_SID_ATTR = "SessionId";


  /** Jetty load error message */
  public final static String JETTY_LOAD_E = "Jetty is not loaded";

  /**
   * Set once in the static block below from the CPU count, and the basis for every concurrency
   * value.
   */
  private static final int IOCONCUR;
  
	
  /** Constants for TCPConfiguration **/
  public static final int TCP_DELAY_SIZE = 1500;

  /**
   * Used together with TCP_DELAY_SIZE for TCP configuration.
   */
  public static final int TCP_DELAY_BUFS = 5;

  /** Constants for Dispatcher **/
  public static final long DISPATCH_TIMEOUT      = 10;
  /**
   * Dispatcher timing values. The units are fixed by their users; only RESELECT_NANOS names its
   * unit.
   */
  public static final long MAX_DISPATCH_TIMEOUTS = 1000;

  public static final long MAX_RESELECTS         = 0L;

  public static final long RESELECT_NANOS        = 1000L;

  public static final long RETRY_TIMEOUT         = 10;
  public static final long MAX_RETRY             = 1000000;


  /** Inbound Buffer size */
  public static final int BUFSIZE = 64*1024;


  //Query queue/servlet size (elementwise or threadwise)
   public static final int COM_QUERY_MIN_ACTIVE = 2;
   /**
    * A blank final assigned in the static block, so it equals getQueryComConcurrency() at class
    * load.
    */
   public static final int COM_QUERY_MAX_ACTIVE;

   //Query servlet thread keep alive millis
   public static final int COM_QUERY_KEEP_ALIVE = 2000;


   //Administration queue/servlet size
   public static final int COM_ADMIN_MIN_ACTIVE = 2;
   /**
    * A blank final assigned in the static block, currently always 2.
    */
   public static final int COM_ADMIN_MAX_ACTIVE;

   //Admin servlet thread keep alive millis
   public static final int COM_ADMIN_KEEP_ALIVE = 1;

   
   /** Thread priorities, 1:(lowest) ==> 10:(highest) */
   public static final int ADMIN_LISTEN_PRIORITY = 10;
   /**
    * Thread priorities run from 1 (lowest) to 10 (highest). Admin threads rank above query
    * threads, so administration can still be served when query load is high.
    */
   public static final int ADMIN_IO_PRIORITY     =  9;
   public static final int QUERY_LISTEN_PRIORITY =  8;
   public static final int QUERY_IO_PRIORITY     =  7;
   public static final int CRON_PRIORITY         =  7;
   public static final int LOGGER_PRIORITY       =  6;
   public static final int QUERY_EXE_PRIORITY    =  5;
   public static final int INIT_LOAD_PRIORITY    =  4;



  static
  {
    // Server information is loaded here so that ServerInfo.NUM_CPUS is filled in before it is read
    // below.
    Common.getInstance();
    Common.getServerInfo();
    int numCPUs = ServerInfo.NUM_CPUS;
    // At least two CPUs are assumed, so IOCONCUR is at least 4. That keeps the query concurrency
    // (IOCONCUR minus 2) at 2 or more.
    if (numCPUs < 2) {
        numCPUs = 2;
    }
    // IO concurrency scales with the number of CPUs
    int ioConcur = numCPUs;
    // For 8 or fewer CPUs, this value is always replaced by the next test, so the result is
    // 2*numCPUs. For example, 4 CPUs give 8, above 16 CPUs give numCPUs, e.g. 32 gives 32.
    if (numCPUs <= 8) {
        ioConcur = numCPUs*4;
    }
    if (numCPUs <= 16) {
        ioConcur = 2*numCPUs;
    }	
    // IOCONCUR must be set before the lines below, because they read it through
    // getQueryComConcurrency().
    IOCONCUR = ioConcur;
    
    // Example: 4 CPUs give IOCONCUR 8, so query max is 6 and admin max is 2.
    COM_QUERY_MAX_ACTIVE = getQueryComConcurrency() ;
    COM_ADMIN_MAX_ACTIVE = getAdminComConcurrency() ;
  }

  
  /**
   * Return maximum comms concurrency.
   * Sum of the query and administration comms concurrency.
   *
   * @return overall comms concurrency
   */
  public static final int getComConcurrency()
  {
    // This always equals IOCONCUR, because the admin share is subtracted from the query share and
    // then added back.
    return getQueryComConcurrency() + getAdminComConcurrency();
  }


  /**
   * Return query comms concurrency.
   * Derived from the number of processors available to the system,
   * less the administration comms concurrency.
   * @return query comms concurrency
   */
  public static final int getQueryComConcurrency()
  {
    // Query concurrency is what remains of IOCONCUR after the admin share.
    return(IOCONCUR - getAdminComConcurrency());
  }

  /**
   * Return administration comms concurrency.
   * @return administration comms concurrency
   */
  public static final int getAdminComConcurrency()
  {
    // A fixed value, also used as the admin thread maximum.
    return 2;
  }
       
}
