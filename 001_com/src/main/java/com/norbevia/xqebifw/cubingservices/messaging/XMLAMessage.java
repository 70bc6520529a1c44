package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/** 
 *
 * The XMLA Message Class encompasses an entire HTTP message.
 * It includes all header and footer information available in the HTTP message as
 * well as the content of potentially multiple chunks.
 *
 */
public class XMLAMessage extends Message
{
		// HTTP POST
	public  static final String POST                     = "POST";
	public  static final int    POST_LEN                 = POST.length();

		// HTTP Header Content Type
	public  static final String CNTN_TYP                 = "Content-Type";
	public  static final int    CNTN_TYP_LEN             = CNTN_TYP.length();
	public  static final String TEXT_XML_PARAM           = "text/xml; charset=utf-8";

		// HTTP Header Content Length
	public  static final String CNTN_LEN                 = "Content-Length";
	public  static final int    CNTN_LEN_LEN             = CNTN_LEN.length();

		// HTTP Header Transfer Encoding
	public  static final String CHUNK_HDR                = "Transfer-Encoding";
	public  static final int    CHUNK_HDR_LEN            = CHUNK_HDR.length();
	public  static final String CHUNK_KEY                = "chunked";
	public  static final int    CHUNK_KEY_LEN            = CHUNK_KEY.length();

		// HTTP Header SOAPAction
	public  static final String SOAP_ACT                 = "SOAPAction";
	public  static final int    SOAP_ACT_LEN             = SOAP_ACT.length();
	// XQE query config urls...
	public static final String[] XQE_SOAP_ACTIONS = 
		{ "http://developer.norbevia.com/schemas/queryService",                    // 0
			"http://developer.norbevia.com/schemas/queryService/1",                  // 1
			"http://developer.norbevia.com/schemas/queryService/1.high",             // 2
			"http://developer.norbevia.com/schemas/queryService/1.session",          // 3
			"http://developer.norbevia.com/schemas/queryService/1.absolute",         // 4
			"http://developer.norbevia.com/schemas/queryService/1.control",          // 5
			"http://developer.norbevia.com/schemas/queryService/1.server",           // 6
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/",           // 7
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/.high",      // 8
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/.session",   // 9
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/.absolute",  // 10
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/.control",   // 11
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201101/.server",    // 12
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/",           // 13
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.high",      // 14
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.session",   // 15
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.absolute",  // 16
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.control",   // 17
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.server",    // 18
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201109/.local",     // 19
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/",           // 20
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.high",      // 21
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.session",   // 22
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.absolute",  // 23
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.control",   // 24
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.server",     // 25
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201301/.local",    // 26
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/",           // 27
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.high",      // 28
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.session",   // 29
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.absolute",  // 30
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.control",   // 31
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.server",    // 32
			"http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.local"      // 33
			};
	public static final HashSet<String> XQE_SOAP_ACTION_SET = 
		new HashSet<String>( Arrays.asList( XQE_SOAP_ACTIONS ) );

		// CS XS XMLA config urls...
	public  static final String CS_XMLA_APPL_SOAP_ACT_DISC  = "\"urn:schemas-microsoft-com:xml-analysis:Discover\"";
	public  static final String CS_XMLA_APPL_SOAP_ACT_EXEC  = "\"urn:schemas-microsoft-com:xml-analysis:Execute\"";
	public  static final String CS_XMLA_APPL_SOAP_ACT_CANC  = "\"urn:schemas-microsoft-com:xml-analysis:Cancel\"";

	public  static final String[] CS_SOAP_ACTIONS = 
		{ CS_XMLA_APPL_SOAP_ACT_DISC, CS_XMLA_APPL_SOAP_ACT_EXEC, CS_XMLA_APPL_SOAP_ACT_CANC };

	public  static final String CS_XMLA_APPL_URN         = "IBMXmlAnalysis";

		// HTTP Header Accept Encoding
	public  static final String COMPRESS                 = "Accept-Encoding";
	public  static final int    COMPRESS_LEN             = COMPRESS.length();
	public  static final String COMPRESS_GZIP            = "gzip";
	public  static final String COMPRESS_DEFLATE         = "deflate";
	public  static final String COMPRESS_COMPRESS        = "compress";
	public  static final String COMPRESS_STAR            = "*";
	public  static final String COMPRESS_IDENTITY        = "identity";

		// HTTP Header Authorization
	public  static final String SECURITY                 = "Authorization";
	public  static final int    SECURITY_LEN             = SECURITY.length();
	public  static final String SECURITY_BASIC           = "BASIC";

		// HTTP Header Keep Alive
	public  static final String KEEP_CON                 = "Connection";
	public  static final int    KEEP_CON_LEN             = KEEP_CON.length();
	public  static final String KEEP_CON_KEEP_ALIVE      = "Keep-Alive";
	public  static final String KEEP_CON_CLOSE           = "close";
	public  static final String KEEP_REQ                 = "RequestId";
	public  static final int    KEEP_REQ_LEN             = KEEP_REQ.length();

	// generic tokens
	public  static final String EMPTY                    = "";
	public  static final String SPACE                    = " ";
	public  static final String COLON                    = ":";
	public  static final String SEMICOLON                = ";";

	public  static final char   CR                       = '\r'; // ASCII CR (13)
	public  static final char   LF                       = '\n'; // ASCII LF (10)

	public  static final int    EOS                      = -1;   // end of stream

	private static final int    RADIX                    = 16;

	private static final int    BUF_SIZE      = 80;

	public class HTTPChunk
	{
		byte[] chunk;
		public HTTPChunk( byte[] ch )
		{
			chunk = ch;
		}
		public byte[] getChunk()
		{
			return chunk;
		}
	}
	
	// ----------------------- I N S T A N C E   M E M B E R S --------------------------- 
	
	private String              appDoc;                          // servlet/application name portion of the URL
	private boolean             chunked;                         // if true, message is chunked
	private boolean             secured;                         // if true, the Authorization header is processed on this channel
	private boolean             hdrend;                          // true if header area of message ended
	private boolean             footerEnd;                       // true if footer area of message ended
	private int                 lineNo;                          // current line number
	private int                 firstHdrLineNo;                  // we use this to verify valid header
	private int                 charNo;                          // current char position on line
	private int                 skipNo;                          // number of characters skipped so far
	private int                 totChars;                        // total number of read characters since message started
	private int                 entityLen;                       // entity length parsed from header
	private int                 lastChunkL;                      // this is the size of the last chunk
	private StringBuilder       line;                            // the line
	private ByteArrayInputStream inputStream;                    // the input source reads from here...
	private String              uri;                             // uri pointer  
	private String              soapAction;                      // SOAPAction value 
	private float               gzipVal;                         // values of various compressions
	private float               deflateVal;
	private float               compressVal;
	private float               starVal;
	private float               identityVal;
	private String              base64Val;                       // encoded username/password for authorization
	private String              keepAliveVal;                    // describes the keep alive policy for this message
	private String              reqIdVal;                        // RequestId header value
	private MsgBox.CommState    status;                          // indicates current state of the message subsystem
	private int                 lastLimit;                       // last limit of the previous chunk (for rewind purposes)
	private int                 lastPosition;                    // last position of the previous chunk (for rewind purposes)
	private int                 offset;                          // offset into the stream
	private byte[]              dataStream;                      // this is data (always unchunked)
	private HTTPChunk[]         chunks;
	
	// ZIPI specific stuff
	private String zipisrc;
	private String zipistep;
	private String zipisrcsvc;
	private String zipiid;

	/**
	 * @param is  -> InputStream to read from
	 * @param sec -> encryption status for this channel
	 */ 
	public XMLAMessage( ByteArrayInputStream is, boolean sec )
	{
		super((byte) 55, (byte) 1);
		secured = sec;
		resetInput(is);
	}

	/**
	 * Restores every parse field to the state for a fresh message. footerEnd starts true because a
	 * message counts as unchunked until a Transfer-Encoding header is seen. identityVal starts at
	 * 1.0, so identity is acceptable unless the client lowers it.
	 */
	public void resetInput( ByteArrayInputStream is )
	{
		uri            = EMPTY;
		appDoc         = EMPTY;
		soapAction     = EMPTY;
		base64Val      = EMPTY;
		keepAliveVal   = EMPTY;
		reqIdVal       = EMPTY;
		chunked        = false;
		hdrend         = false;
		footerEnd      = true;        // assume this message is not chunked
		lineNo         = 0;
		charNo         = 0;
		skipNo         = 0;
		totChars       = 0;
		firstHdrLineNo = -1;
		entityLen      = -1;
		lastChunkL     = -1;
		lastLimit      = -1;
		lastPosition   = -1;
		offset         = -1;
		line           = null;
		gzipVal        = 0.0f;        // no codec assumption
		deflateVal     = 0.0f;
		compressVal    = 0.0f;
		starVal        = 0.0f;
		identityVal    = 1.0f;        // meaning "identity" compression
		status         = MsgBox.CommState.OK;
		dataStream     = null;
		resetChunks();
		setInput(is);
	}
	
	public void setInput( ByteArrayInputStream is )
	{
		inputStream = is;
	}

	public int getNumChunks()
	{
		return (chunks == null? 0 : chunks.length);
	}
	
	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public byte[] getChunk(int num )
	{
		if (  (chunks != null) && (num < getNumChunks()) && (num >= 0) )
		{
			return chunks[ num ].getChunk();
		}
		return null;
	}
	
	/**
	 * Joins all chunks in the order they were added into one new array. Returns null, not an empty
	 * array, when there are no chunks.
	 */
	public byte[] getCoalescedChunk()
	{
		int len = 0;
		int num = getNumChunks();
		if( num == 0 )
		{
			return null;
		}
		for( int i = 0 ; i < num ; i++  )
		{
			len += getChunk( i ).length;
		}
		byte[] coalescedChunk = new byte[ len ];
		int tpos = 0;
		for( int i = 0 ; i < num ; i++  )
		{
			byte[] chunk = getChunk( i );
			System.arraycopy( chunk , 0 , coalescedChunk , tpos , chunk.length );
			tpos += chunk.length;
		}
		return coalescedChunk;
	}
	
	/**
	 * The array grows by exactly one slot per call. Earlier chunk references are copied into the
	 * new array, and the byte arrays themselves are shared.
	 */
	public void addChunk(byte arr[])
	{
		if (chunks == null)
		{
			chunks = new HTTPChunk[1];
			chunks[0] = new HTTPChunk(arr);
		}
		else
		{
			int numChunks = chunks.length;
			HTTPChunk[] prevChunks = chunks;
			chunks = new HTTPChunk[numChunks+1];
			
			for (int i = 0; i < numChunks; i++)
				chunks[i] = prevChunks[i];
			
			chunks[numChunks] = new HTTPChunk(arr);
		}
	}
	
	public void resetChunks()
	{
		chunks=null;
	}
	
	/**
	 * Starting a new chunk context always drops the chunks held so far, before the rewind limit,
	 * position and offset are stored.
	 */
	public void setChunkCtx(int lastLim,int lastPos,int off)
	{
		resetChunks();
		setLastLimit(lastLim);
		setLastPosition(lastPos);
		setLastOffset(off);
	}
	
	public int getLastChunkLen()
	{
		return lastChunkL;
	}
	
	public void setLastLimit(int ll)
	{
		lastLimit = ll;
	}
	
	public int getLastLimit()
	{
		return lastLimit;
	}
	
	public void setLastPosition(int lp)
	{
		lastPosition = lp;
	}
	
	public int getLastPosition()
	{
		return lastPosition;
	}
	
	public void setLastOffset(int off)
	{
		offset = off;
	}			
	
	public int getLastOffset()
	{
		return offset;
	}	

	public void setDataStream(byte[] ds)
	{
		dataStream = ds;
	}
	
	public byte[] getDataStream()
	{
		return dataStream;
	}
	/**
	 * Reuses one buffer across lines and clears the per-line counters. charNo and skipNo are
	 * therefore only valid for the line in progress.
	 */
	private void resetLine()
	{
		if( line == null )
		{
			line = new StringBuilder(BUF_SIZE);
		}
		else
		{
			line.delete(0,line.length());
		}
		charNo = 0;
		skipNo = 0;
	}

	public boolean isQueryMessage()
	{ return( getSOAPaction().equals(CS_XMLA_APPL_SOAP_ACT_EXEC) ); }

	public boolean isChunked()
	{ return chunked; }

	public void setStatus( MsgBox.CommState st )
	{
		status = st;
	}

	public MsgBox.CommState getStatus()
	{
		return status;
	}

	public String getURI()
	{
		return uri;
	}

	public String getServletName()
	// returns the servlet name.
	{
		return appDoc;
	}

	public String getSOAPaction()
	{
		return soapAction;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public String getAuthorization()
	{
		return base64Val;
	}

	/**
	 * Bytes consumed so far: all completed lines plus the partial line being read.
	 */
	public int amountParsed()
	{ return (totChars + charNo); }

	public int getMsgLength()
	{ return totChars; }

	public int skipLen()
	{ return skipNo; }

	public int getEntLen()
	{ return entityLen; }

	public boolean hasHdrs()
	{ return hdrend; }

	public boolean hasFooters()
	{ return footerEnd; }

	/**
	 * A RequestId header takes precedence over a stored Connection token. Returns null when
	 * neither was seen.
	 */
	public String keepAliveRef()
	{
		if( reqIdVal != null && reqIdVal.length() > 0 ) { return reqIdVal; }
		if( keepAliveVal != null && keepAliveVal.length() > 0 ) { return keepAliveVal; }
		return null;
	}

	public boolean keepAlive()
	{ return keepAliveRef() != null; }

	public boolean deflateAllowed()
	{ return deflateVal > 0.0f; }

	public boolean gzipAllowed()
	{ return gzipVal > 0.0f; }

	/**
	 * Parses header lines until the blank line that ends the block (length 0), a parse error, or
	 * the end of the input (both -1). Errors are left in getStatus().
	 */
	@Override
	public void unpack() throws Exception
	// this method reads HTTP header lines until an empty line,
	// an error or the end of the input is reached
	{
		int ll = -1;
		do {
			ll = readHdrLine( true );
		} while( ll > 0 );
	}

	@Override
	public void pack() throws Exception
	// nothing to write
	{
	}

	/**
	 * Reads bytes up to the next LF and parses them as one header line. CR is dropped wherever it
	 * appears, so both CRLF and bare LF end a line. If the stream runs out before an LF, the
	 * partial text stays in "line" and skipNo records how many bytes it took. Calling again with
	 * startLine false then resumes appending to the same line, so a header split across two
	 * buffers is parsed once, whole. The return value is the parsed line length, so 0 means the
	 * blank line that ends the header block.
	 */
	public int readHdrLine( boolean startLine )
	/**
	 * read a complete header line
	 * values from the line could be stored into instance variables or returned directly
	 * @return
	 *     <p><code>-1</code>: no line present or the line could not be parsed</p>
	 *     <p><code>&gt;= 0</code>: complete line present, returns length</p>
	 */
	{
		if( startLine ) { resetLine(); }

		int    cval = EOS;
		MsgBox.CommState   errorState = MsgBox.CommState.OK;
		char   c    = '\0';
		boolean eol = false;

		// Bytes are cast straight to char, so each byte becomes one char. Header text is therefore
		// read byte by byte, with no UTF-8 decoding.
		for( cval = inputStream.read() ; cval != EOS ; cval = inputStream.read() )
		{
			charNo++;
			c = (char) cval;
			// ignore CR, use LF as terminater.
			if( c == LF )
			{
				// end of line reached...
				eol = true;
				break;
			}
			if( c != CR )
			{
				// keep building the line.
				if( firstHdrLineNo < 0 )
				{
					// the first line should be:
					// "POST <URI> <HTTP version>"
					firstHdrLineNo = lineNo;
				}
				line.append(c);
			}
		}
		if( eol )
		{
			lineNo++;
			// totChars grows only when a line completes. A partial line is counted in charNo until
			// then, which is why amountParsed adds the two.
			totChars += charNo;
			charNo = 0;
			errorState = parseHdrLine();
		}
		
		if( eol )
		{
			// a legitimate line has been parsed and it's content
			// ready for processing
			if( errorState == MsgBox.CommState.OK )
			{
				return line.length();
			}
			{
				setStatus( errorState );
				return -1;
			}
		}
		else
		{
			// no line was read.
			skipNo = charNo;
			return -1;
		}
	}
	
	private static final int ZIPI_ID_LEN      = "zipi.id".length();
	private static final int ZIPI_SRC_LEN     = "zipi.src".length();
	private static final int ZIPI_SRC_SVC_LEN = "zipi.src_svc".length();
	private static final int ZIPI_STEP_LEN    = "zipi.step".length();

	/**
	 * Only the line directly after the first one (lineNo - firstHdrLineNo == 1) is checked as the
	 * request line, and it must start with POST. Any other method returns HTTP_METHOD_UNSUPPORTED.
	 * Every later line falls through to the header checks below, and so do lines after the header
	 * block ended and lines before any text was seen. Unrecognised headers are ignored and count
	 * as OK.
	 */
	private MsgBox.CommState parseHdrLine()
	{
		if( hdrend || firstHdrLineNo < 0 || lineNo-firstHdrLineNo != 1  )
			{
				; } // no-op, stay out of way
		else if( containsHeader( POST, POST_LEN ) )
		{
			// extract servlet path, query string is ignored
			String p = getSingleParam( line , POST_LEN , SPACE );
			// The text after POST is "<URI> <version>". Only the part before the first space is
			// kept as the URI. For "POST /p4/xmla HTTP/1.1", uri is "/p4/xmla" and appDoc is
			// "xmla".
			int uriIdx = p.indexOf( SPACE );
			if( uriIdx > 0 )
			{
				uri = p.substring( 0 , uriIdx );
			}
			else
			{
				uri = p;
			}
			uriIdx = uri.lastIndexOf( "/" );
			if( uriIdx >= 0 )
			{
				appDoc = uri.substring( uriIdx+1 );
			}
			else
			{
				appDoc = uri;
			}
			return MsgBox.CommState.OK;
		}
		else
		{
			return MsgBox.CommState.HTTP_METHOD_UNSUPPORTED;
		}
		// The first empty line after the request line ends the headers. Once hdrend is set, a
		// later empty line instead marks the end of the footers of a chunked body.
		if( !hdrend && firstHdrLineNo >= 0 && line.length() == 0 )
		{
			// note this code will never be reached again when an empty line is detected
			hdrend = true;
		}
		else if( hdrend && line.length() == 0 )
		{
			// the footer chunk also ends with an empty line
			footerEnd = true;
		}
		else if( firstHdrLineNo >= 0 && containsHeader( CNTN_LEN , CNTN_LEN_LEN ) )
		{
			// take the value after the colon
			String p = getSingleParam( line , CNTN_LEN_LEN , COLON );
			if( p == null )
			{
				// there is a bad header!
			   return MsgBox.CommState.HTTP_HDR_PARSE_ERROR;
			}
			try
			{
				// A non-numeric Content-Length, or one that overflows an int, is reported as a
				// header parse error, and entityLen stays at its previous value.
				entityLen = Integer.parseInt( p );
			}
			catch( NumberFormatException ne )
			{ return MsgBox.CommState.HTTP_HDR_PARSE_ERROR; }
		}  // keep entity length
		else if( firstHdrLineNo >= 0 && containsHeader( SOAP_ACT , SOAP_ACT_LEN ) )
		{
			// discover the SOAPAction
			String p = getSingleParam( line , SOAP_ACT_LEN , COLON );
			if( p == null )
			{
				// bad header
			   return MsgBox.CommState.HTTP_HDR_PARSE_ERROR;
			}
			// there is a header
			soapAction = p;
		}
		else if( firstHdrLineNo >= 0 && containsHeader( COMPRESS , COMPRESS_LEN ) )
		{
			// find the comma separated encodings and save them
			String p = getSingleParam( line , CNTN_LEN_LEN , COLON );
			String[] cvs = p.split( "," );
			for( int i = 0 ; i < cvs.length ; i++ )
			{
				if( !processCompress( cvs[i] ) )
				{
					// bad header
					return MsgBox.CommState.HTTP_HDR_PARSE_ERROR;
				}
			}
			// find the highest scoring value of (gzip|deflate|compress|*)
			if( starVal > gzipVal ) { gzipVal = starVal; }
			if( starVal > deflateVal ) { deflateVal = starVal; }
			if( starVal > compressVal ) { compressVal = starVal; }
			if( identityVal > gzipVal ) { gzipVal = 0.0f; }
			if( identityVal > deflateVal ) { deflateVal = 0.0f; }
			if( identityVal > compressVal ) { compressVal = 0.0f; }
			if( compressVal > gzipVal ) { gzipVal = 0.0f; }
			if( compressVal > deflateVal ) { deflateVal = 0.0f; }
			if( compressVal > gzipVal + deflateVal ) 
				{ gzipVal = 0.0f; deflateVal = 0.0f; return( MsgBox.CommState.HTTP_HDR_CODEC_UNSUPP ); }
		}
		else if( firstHdrLineNo >= 0 && secured && containsHeader( SECURITY , SECURITY_LEN ) )
		{
			// tokens from WSP...WSP
			String p = getSingleParam( line , SECURITY_LEN , COLON );
			if( !p.regionMatches( true , 0 , SECURITY_BASIC , 0 , SECURITY_BASIC.length() ) )
			{
				return MsgBox.CommState.HTTP_HDR_ENCRYPT_UNSUPP;
			}
			base64Val = p.substring( SECURITY_BASIC.length() ).trim();
		}
		else if( firstHdrLineNo >= 0 && containsHeader( KEEP_CON , KEEP_CON_LEN ) )
		{
			// tokens from WSP...WSP
			String p = getSingleParam( line , KEEP_CON_LEN , COLON );
			// Connection values "close" and "Keep-Alive" (any case, prefix match) are not stored.
			// Any other token is kept and makes keepAlive() return true.
			if( !p.regionMatches( true , 0 , KEEP_CON_CLOSE , 0 , KEEP_CON_CLOSE.length() ) &&
			    !p.regionMatches( true , 0 , KEEP_CON_KEEP_ALIVE , 0 , KEEP_CON_KEEP_ALIVE.length() ) )
			{
				// this will ignore closedconnection and a keep-alive
				keepAliveVal = p;
			}
		}
		else if( firstHdrLineNo >= 0 && containsHeader( KEEP_REQ , KEEP_REQ_LEN ) )
		{
			// tokens from WSP...WSP
			reqIdVal = getSingleParam( line , KEEP_REQ_LEN , COLON );
		}
		else if( firstHdrLineNo >= 0 && containsHeader( CHUNK_HDR , CHUNK_HDR_LEN ) )
		{
			// tokens from WSP COLON WSP
			String p = getSingleParam( line , CHUNK_HDR_LEN , COLON );
			// Any Transfer-Encoding header means footers are now expected, even if its value is
			// not "chunked". hasFooters() then stays false until the empty line after the body's
			// footers.
			chunked = p.regionMatches( true , 0 , CHUNK_KEY , 0 , CHUNK_KEY_LEN );
			footerEnd = false;
		}
		else if( ZipiBridge.isEnabled() )
		{
			if (firstHdrLineNo >= 0 && containsHeader("zipi.id", ZIPI_ID_LEN))
			{
			    zipiid = getSingleParam(line, ZIPI_ID_LEN, COLON);
			} 
			else if (firstHdrLineNo >= 0 && containsHeader("zipi.src_svc",ZIPI_SRC_SVC_LEN))
			{
			    zipisrcsvc = getSingleParam(line,ZIPI_SRC_SVC_LEN,COLON);
			} 
			else if (firstHdrLineNo >= 0 && containsHeader("zipi.src", ZIPI_SRC_LEN))
			{
			    zipisrc = getSingleParam(line, ZIPI_SRC_LEN, COLON);
			} 
			else if (firstHdrLineNo >= 0 && containsHeader("zipi.step", ZIPI_STEP_LEN))
			{
			    zipistep = getSingleParam(line, ZIPI_STEP_LEN, COLON);
			}
		}
		else
		{
			// ignore this header line
			;
		}

		return MsgBox.CommState.OK;
	};

	/**
	 * Prefix test without regard to case. "Content-LengthX: 5" also matches Content-Length, since
	 * only the first len characters are compared.
	 */
	private boolean containsHeader( String header , int len )
	/**
	 * @params String, int length
	 * @return boolean true if uc(line) starts with uc(header)
	 */
	{
		if( line.length() >= len &&
		    header.equalsIgnoreCase( line.substring(0,len) ) )
		{ return true; }
		return false;
	}

	/**
	 * Returns the trimmed text after the first delim found at or after start. When there is no
	 * delimiter, the whole line is returned untrimmed, not just the value part.
	 */
	private String getSingleParam( StringBuilder sb , int start , String delim )
	/**
	 * Find one token after a set delimiter.
	 * @ return String token or null.
	 */
	{
		String param = null;
		int idx = sb.indexOf( delim , start );
		if( idx < 0 )
		{
			// no params!
			return sb.toString();
		}
		// have FIRST character after the delimiter already
		try { param = sb.substring( idx+1 );  }
		catch( StringIndexOutOfBoundsException oob ) 
		{ return param; }
		// strip off the crud
		return param.trim();
	}

	/**
	 * Handles one comma-separated item, such as "gzip;q=0.5". A codec with no qvalue scores 1.0.
	 * Returns false only when the parameter has no '=' after its first character or its value is
	 * not a float. Unknown codec names are accepted and ignored.
	 */
	private boolean processCompress( String item )
	/** take apart the Accept-Encoding compression values:
	 *  possible values are:
	 *  gzip|deflate|compress|*|identity
	 *  any one of these values may be qualified with a qvalue parameter.
	 *  Unknown codings are ignored.
	 */
	{
		String[] parms = item.split( SEMICOLON );
		String c = parms[0].trim(); // name of the compression
		String v = EMPTY; // qvalue parameter
		float f = -1.0f;
		// 1) found a config... attempt to process it
		if( parms.length > 1 )
		{
			// The search for '=' starts at index 1, so an item like ";=0.5" with an empty name
			// before '=' is rejected.
			int eqIdx = parms[1].indexOf( "=" , 1 );
			if( eqIdx <= 0 )
			{
				// this is a bad parameter
				return false;
			}
			// verify that the number string is a float value
			String x = null;
			try
			{
				x = parms[1].substring( eqIdx+1 );
			}
			catch( StringIndexOutOfBoundsException oob )
			{ return false; }
			v = x.trim();
			try
			{
				f = Float.parseFloat( v );
			}
			catch( NumberFormatException nfe )
			{ return false; }
		}
		if( COMPRESS_GZIP.equalsIgnoreCase( c ) )
		{
			if( !(f < 0.0f) )
			{
				gzipVal = f;
			}
			else
			{
				gzipVal = 1.0f;
			}
		}
		else if( COMPRESS_DEFLATE.equalsIgnoreCase( c ) )
		{
			if( !(f < 0.0f) )
			{
				deflateVal = f;
			}
			else
			{
				deflateVal = 1.0f;
			}
		}
		else if( COMPRESS_COMPRESS.equalsIgnoreCase( c ) )
		{
			if( !(f < 0.0f) )
			{
				compressVal = f;
			}
			else
			{
				compressVal = 1.0f;
			}
		}
		else if( COMPRESS_STAR.equalsIgnoreCase( c ) )
		{
			if( !(f < 0.0f) )
			{
				starVal = f;
			}
			else
			{
				starVal = 1.0f;
			}
		}
		else if( COMPRESS_IDENTITY.equalsIgnoreCase( c ) )
		{
			if( !(f < 0.0f) )
			{
				identityVal = f;
			}
			else
			{
				identityVal = 1.0f;
			}
		}
		return true;
	}

	/**
	 * Reads one chunk-size line of a chunked body. Once at least one chunk has been added, a
	 * leading empty line is the CRLF that ends the previous chunk's data, so it is skipped and the
	 * next line is read as the size. The return value is the number of bytes consumed, including
	 * line ends and any skipped empty line. lastChunkL receives the decoded size.
	 */
	public int readEntLine( boolean startLine )
	/** 
	 * Read a chunked message entity line
	 * @return the length of the last line read.
	 *         -1 if no line was read.
	 */
	{
		if( startLine ) { resetLine(); }

		int    cval = EOS;
		MsgBox.CommState   errorState = MsgBox.CommState.OK;
		char   c    = '\0';
		boolean eol = false;
		int     lineL = -1;
		lastChunkL = -1;

		for( cval = inputStream.read() ; !eol && cval != EOS ; cval = inputStream.read() )
		{
			charNo++;
			c = (char) cval;
			// ignore CR, use LF as terminater.
			if( c == LF )
			{
				// end of line reached...
				eol = true;
				break;
			}
			if( c != CR )
			{
				// keep building the line.
				line.append(c);
			}
		}
		// Ignore empty lines between chunks
		if( eol && line.length() == 0 && getNumChunks() > 0 )
		{
			// this is the empty line at the end of every chunk
			eol = false;
			for( cval = inputStream.read() ; !eol && cval != EOS ; cval = inputStream.read() )
			{
				charNo++;
				c = (char) cval;
				// ignore CR, use LF as terminater.
				if( c == LF ) {
					// end of line reached...
					eol = true;
					break;
				} 
				if( c != CR )
				{
					// keep building the line.
					line.append(c);
				}
			}
		}
		if( eol )
		{
			// a legitimate line has been parsed and its content
			// ready for processing
			if( line.length() > 0 )
			{
				lineL = charNo;
				// this pulls out the first token of the tokenized line...
				String[] x = line.toString().split( SEMICOLON );
				// Chunk extensions after ';' are dropped. The size is hexadecimal, so "1A;name=v"
				// gives 26, and a "0" line marks the last chunk.
				if( x[0].length() > 0 )
				{
					// the chunk size is hexadecimal
					try { lastChunkL = Integer.parseInt( x[0].toString() , RADIX ); }
					catch( NumberFormatException e )
					{ errorState = MsgBox.CommState.HTTP_BAD_CHUNK_SIZE; }
					if( lastChunkL < 0 )
					{ errorState = MsgBox.CommState.HTTP_BAD_CHUNK_SIZE; }
				}
				else
				{ errorState = MsgBox.CommState.HTTP_NO_CHUNK_SIZE; }
			}
			else
			{ errorState = MsgBox.CommState.HTTP_NO_CHUNK_SIZE; }
		}
		else
		{
			// premature end of stream, return status
			lineL = lastChunkL;
			skipNo = charNo;
		}
		if( lineL < 0 )
		{
			// this will force a new HTTP header (or eos shutdown)
			setStatus( MsgBox.CommState.EOS );
			return -1;
		}
		if( errorState != MsgBox.CommState.OK ) 
		{
			setStatus( errorState );
			return -1;
		}
		return lineL;
	}
	
	//for zipi
	public String getZipiId() {
	    return this.zipiid;
	}
	
	public String getZipiSrc() {
	    return this.zipisrc;
	}
	
	public String getZipiSrcSvc() {
	    return this.zipisrcsvc;
	}
	
	public String getZipiStep() {
	    return this.zipistep;
	}
	
}
