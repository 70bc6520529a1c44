/*
 * Parses an HTTP POST request for an XML analysis SOAP service from a ByteArrayInputStream, one
 * line at a time. readHdrLine collects a line and hands it to parseHdrLine. That method takes the
 * URI and servlet name from the request line and records Content-Length, SOAPAction,
 * Accept-Encoding qualities, Basic credentials, connection identifiers and chunked transfer
 * encoding. unpack repeats readHdrLine until a blank line or a negative code comes back. For
 * chunked bodies, readEntLine parses each hex chunk-size line, and callers store chunk bytes with
 * addChunk and join them with getCoalescedChunk. Negative return values double as status codes
 * kept through setStatus.
 */
package com.ibm.cubeservices.mdx.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public
class XMLAMessage
extends Message {
  /**
   * Holds one chunk's bytes by reference; getChunk hands back that same array.
   */
  public class HTTPChunk {
    byte[] chunk;

    public HTTPChunk(byte[] chunk) {
      this.chunk = chunk;
    }

    public byte[] getChunk() {
      return chunk;
    }
  }
  public static final String POST = "POST";
  /**
   * Each *_len constant is the prefix length that containsHeader compares and the offset from
   * which getSingleParam searches for the delimiter.
   */
  public static final int POST_len = POST.length();

  public static final String CNTN_TYP = "Content-Type";
  public static final int CNTN_TYP_len = CNTN_TYP.length();
  public static final String TEXT_XML_PARAM = "text/xml; charset=utf-8";

  public static final String CNTN_LEN = "Content-Length";
  public static final int CNTN_LEN_len = CNTN_LEN.length();

  public static final String CHUNK_HDR = "Transfer-Encoding";
  public static final int CHUNK_HDR_len = CHUNK_HDR.length();
  public static final String CHUNK_KEY = "chunked";
  public static final int CHUNK_KEY_len = CHUNK_KEY.length();

  public static final String SOAP_ACT = "SOAPAction";

  public static final int SOAP_ACT_len = SOAP_ACT.length();

  public static final String XQE_SOAP_ACT = "urn:schemas-norbevia-com:xml-xqe";

  public static final String XQE_SOAP_ACT_QUERYSERVICE = "http://developer.norbevia.com/schemas/queryService";
  public static final String XQE_SOAP_ACT_QUERYSERVICE1 = "http://developer.norbevia.com/schemas/queryService/1";
  public static final String XQE_SOAP_ACT_QUERYSERVICE_HIGH = "http://developer.norbevia.com/schemas/queryService/1.high";
  public static final String XQE_SOAP_ACT_QUERYSERVICE_SESSION = "http://developer.norbevia.com/schemas/queryService/1.session";
  public static final String XQE_SOAP_ACT_QUERYSERVICE_ABSOLUTE = "http://developer.norbevia.com/schemas/queryService/1.absolute";
  public static final String XQE_SOAP_ACT_QUERYSERVICE_CONTROL   = "http://developer.norbevia.com/schemas/queryService/1.control";
  public static final String XQE_SOAP_ACT_QUERYSERVICE_SERVER = "http://developer.norbevia.com/schemas/queryService/1.server";

  public static final String XQE_SOAP_ACTIONS[] = {XQE_SOAP_ACT, XQE_SOAP_ACT_QUERYSERVICE, XQE_SOAP_ACT_QUERYSERVICE1, XQE_SOAP_ACT_QUERYSERVICE_HIGH, XQE_SOAP_ACT_QUERYSERVICE_SESSION, XQE_SOAP_ACT_QUERYSERVICE_ABSOLUTE, XQE_SOAP_ACT_QUERYSERVICE_CONTROL, XQE_SOAP_ACT_QUERYSERVICE_SERVER};

  /**
   * These values include the surrounding double quotes, as the header text carries them.
   */
  public static final String CS_XMLA_APPL_SOAP_ACT_DISC = "\"urn:schemas-microsoft-com:xml-analysis:Discover\"";
  public static final String CS_XMLA_APPL_SOAP_ACT_EXEC = "\"urn:schemas-microsoft-com:xml-analysis:Execute\"";
  public static final String CS_XMLA_APPL_SOAP_ACT_CANC = "\"urn:schemas-microsoft-com:xml-analysis:Cancel\"";

  public static final String CS_SOAP_ACTIONS[] = {CS_XMLA_APPL_SOAP_ACT_DISC, CS_XMLA_APPL_SOAP_ACT_EXEC, CS_XMLA_APPL_SOAP_ACT_CANC};

  public static final String CS_XMLA_APPL_URN = "IBMXmlAnalysis";

  public static final String COMPRESS = "Accept-Encoding";
  public static final int COMPRESS_len = COMPRESS.length();
  public static final String COMPRESS_gzip = "gzip";
  public static final String COMPRESS_deflate = "deflate";
  public static final String COMPRESS_compress = "compress";
  public static final String COMPRESS_star = "*";
  public static final String COMPRESS_identity = "identity";

  public static final String SECURITY = "Authorization";
  public static final int SECURITY_len = SECURITY.length();
  public static final String SECURITY_basic = "BASIC";

  public static final String KEEP_CON = "Connection";
  public static final int KEEP_CON_len = KEEP_CON.length();
  public static final String KEEP_CON_keepAlive = "Keep-Alive";
  public static final String KEEP_CON_close = "close";

  public static final String KEEP_REQ = "RequestId";
  public static final int KEEP_REQ_len = KEEP_REQ.length();

  /**
   * CR is dropped from every line and LF ends it, so both CRLF and bare LF line endings are
   * accepted.
   */
  public static final char CR = 13;
  public static final char LF = 10;

  public static final int OK = 0;

  /**
   * EOS equals the -1 that readHdrLine and readEntLine return when the stream ends before a line
   * feed; the other negative codes come from parse failures.
   */
  public static final int EOS = -1;
  public static final int UNSUPPORTED_METHOD = -2;
  public static final int HDR_PARSE_ERROR = -3;
  public static final int UNSUPPORTED_COMPRESS_CODEC = -4;
  public static final int UNSUPPORTED_ENCRYPTION = -5;
  public static final int CHUNK_SIZE_NOT_HEX = -6;
  public static final int CHUNK_SIZE_NEGATIVE = -7;
  public static final int CHUNK_SIZE_NOT_DEFINED = -8;

  private String appDoc;
  private boolean chunked;
  private boolean secured;
  private boolean hdrend;
  private boolean footerEnd;
  /**
   * lineNo counts LF-terminated lines. firstHdrLineNo is the lineNo value seen when the first
   * visible character arrived, -1 until then.
   */
  private int lineNo;
  private int firstHdrLineNo;
  /**
   * charNo counts bytes of the line in progress and moves into totChars when readHdrLine meets an
   * LF; skipNo collects the bytes of a line cut off by end of stream.
   */
  private int charNo;
  private int skipNo;
  private int totChars;
  /**
   * entityLen stays -1 until a Content-Length header parses.
   */
  private int entityLen;
  private int lastChunkL;
  private StringBuilder line;
  private ByteArrayInputStream inputStream;
  private String uri;
  private String soapAction;
  /**
   * Quality values from Accept-Encoding. identity starts at 1 and the rest at 0, so without that
   * header neither gzip nor deflate is allowed.
   */
  private float gzipVal;
  private float deflateVal;
  private float compressVal;
  private float starVal;
  private float identityVal;
  private String base64Val;
  private String keepAliveVal;
  private String reqIdVal;
  private int status;

  /**
   * These positions are only stored and returned here, set together through setChunkCtx.
   */
  private int lastLimit;
  private int lastPosition;
  private int offset;
  private byte dataStream[];

  private HTTPChunk chunks[];

  /**
   * secured decides whether Authorization headers are parsed at all; when false they fall through
   * to the unknown-header branch and getAuthorization stays empty.
   */
  public XMLAMessage(ByteArrayInputStream is, boolean secured) {
    super((byte) 55, (byte) 1);

    this.secured = secured;

    resetInput(is);
  }

  /**
   * Returns every parse field to its start value and drops stored chunks, so one instance can
   * parse a new request from a new stream. footerEnd starts true and only a Transfer-Encoding
   * header clears it.
   */
  public void resetInput(ByteArrayInputStream is) {
    reqIdVal = "";
    keepAliveVal = "";
    base64Val = "";
    soapAction = "";
    appDoc = "";
    uri = "";

    hdrend = false;
    chunked = false;
    footerEnd = true;
    totChars = 0;
    skipNo = 0;
    charNo = 0;
    lineNo = 0;
    offset = -1;
    lastPosition = -1;
    lastLimit = -1;
    lastChunkL = -1;
    entityLen = -1;
    firstHdrLineNo = -1;
    line = null;

    starVal = 0;
    compressVal = 0;
    deflateVal = 0;
    gzipVal = 0;
    identityVal = 1;

    status = OK;
    dataStream = null;

    resetChunks();
    setInput(is);
  }

  /**
   * Unlike resetInput, swaps only the stream and leaves all parse state and chunks in place.
   */
  public void setInput(ByteArrayInputStream is) {
    inputStream = is;
  }

  public int getNumChunks() {
    if (chunks == null) {
      return 0;
    }
    else {
      return chunks.length;
    }
  }

  /**
   * An out-of-range index gives null instead of an exception.
   */
  public byte[] getChunk(int num) {
    if (chunks == null || num >= getNumChunks() || num < 0) {
      return null;
    }
    else {
      return chunks[num].getChunk();
    }
  }

  /**
   * Sums the chunk lengths first, then copies each chunk in order into one array of exactly that
   * size. For example, chunks of 3 and 5 bytes give an 8-byte array with the second chunk starting
   * at index 3. With no chunks the result is null.
   */
  public byte[] getCoalescedChunk() {
    int i, tpos, len;

    int num = getNumChunks();
    if (num == 0) {
      return null;
    }

    len = 0;
    for (i = 0; i < num; i++) {
      len += getChunk(i).length;
    }

    byte coalescedChunk[] = new byte[len];
    tpos = 0;

    for (i = 0; i < num; i++) {
      byte[] chunk = getChunk(i);
      System.arraycopy(chunk, 0, coalescedChunk, tpos, chunk.length);
      tpos += chunk.length;
    }

    return coalescedChunk;
  }

  /**
   * Grows the array by exactly one slot per call and copies the earlier references over, so stored
   * order is call order; the byte array itself is kept by reference.
   */
  public void addChunk(byte chunk[]) {
    if (chunks == null) {
      this.chunks = new HTTPChunk[1];
      chunks[0] = new HTTPChunk(chunk);
    }
    else {
      int numChunks = chunks.length;
      HTTPChunk prevChunks[] = chunks;
      chunks = new HTTPChunk[numChunks + 1];
      for (int i = 0; i < numChunks; i++) {
        this.chunks[i] = prevChunks[i];
      }
      chunks[numChunks] = new HTTPChunk(chunk);
    }
  }

  public void resetChunks() {
    chunks = null;
  }

  /**
   * Stored chunks are discarded as well, so chunks added before this call are no longer returned.
   */
  public void setChunkCtx(int lastLim, int lastPos, int off) {
    resetChunks();
    setLastLimit(lastLim);
    setLastPosition(lastPos);
    setLastOffset(off);
  }

  public int getLastChunkLen() {
    return lastChunkL;
  }

  public void setLastLimit(int lastLimit) {
    this.lastLimit = lastLimit;
  }

  public int getLastLimit() {
    return lastLimit;
  }

  public void setLastPosition(int lastPosition) {
    this.lastPosition = lastPosition;
  }

  public int getLastPosition() {
    return lastPosition;
  }

  public void setLastOffset(int offset) {
    this.offset = offset;
  }

  public int getLastOffset() {
    return offset;
  }

  public void setDataStream(byte dataStream[]) {
    this.dataStream = dataStream;
  }

  public byte[] getDataStream() {
    return dataStream;
  }

  /**
   * Creates the line buffer on first use and empties it afterwards. It also zeroes charNo and
   * skipNo, which drops any partial-line count from amountParsed.
   */
  private void resetLine() {
    if (line == null) {
      line = new StringBuilder(80);
    }
    else {
      line.delete(0, line.length());
    }
    skipNo = 0;
    charNo = 0;
  }

  /**
   * Compares against the quoted Execute action, so a SOAPAction value without quotes is not
   * treated as a query.
   */
  public boolean isQueryMessage() {
    return getSOAPaction().equals(CS_XMLA_APPL_SOAP_ACT_EXEC);
  }

  public boolean isChunked() {
    return this.chunked;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  public String getURI() {
    return this.uri;
  }

  public String getServletName() {
    return appDoc;
  }

  public String getSOAPaction() {
    return this.soapAction;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getAuthorization() {
    return base64Val;
  }

  /**
   * totChars covers only lines completed by readHdrLine; charNo adds the bytes of the line still
   * being read.
   */
  public int amountParsed() {
    return totChars + charNo;
  }

  public int getMsgLength() {
    return totChars;
  }

  public int skipLen() {
    return skipNo;
  }

  public int getEntLen() {
    return entityLen;
  }

  public boolean hasHdrs() {
    return hdrend;
  }

  public boolean hasFooters() {
    return footerEnd;
  }

  /**
   * A RequestId value takes precedence over a Connection identifier. The empty strings set by
   * resetInput count as absent, so null means neither header gave a non-empty value.
   */
  public String keepAliveRef() {
    if (reqIdVal != null && reqIdVal.length() > 0) {
      return reqIdVal;
    }
    else if (keepAliveVal != null && keepAliveVal.length() > 0) {
      return keepAliveVal;
    }
    else {
      return null;
    }
  }

  public boolean keepAlive() {
    return (keepAliveRef() != null);
  }

  /**
   * Reflects the deflate quality left after parseHdrLine's Accept-Encoding adjustments, not the
   * raw value sent.
   */
  public boolean deflateAllowed() {
    return deflateVal > 0;
  }

  public boolean gzipAllowed() {
    return gzipVal > 0;
  }

  /**
   * Stops at the first blank line, which ends the headers, or at a negative code for an error or
   * end of stream; body bytes stay unread in the stream.
   */
  public void unpack() throws Exception {
    int ll = -1;

    do {
      ll = readHdrLine(true); // process one HTTP line
    }
    while (ll > 0);
  }

  public void pack() throws Exception {
  }

  /**
   * Reads bytes up to LF, keeping everything except CR in line, then updates the counters and
   * parses the line. It returns the line length (0 for a blank line), a negative parse code, or -1
   * when the stream ends first. In the last case the partial line stays in line, so a following
   * call with startLine false appends to it.
   */
  public int readHdrLine(boolean startLine) {
    if (startLine) {
      resetLine();
    }

    int cval = -1;
    int pval = 0;
    char c = 0;
    boolean eol = false;

    while (eol == false && (cval = inputStream.read()) != -1) {
      charNo++;
      c = (char) cval;
      if (c == LF) {
        eol = true;
        lineNo++;
        totChars += charNo;
        charNo = 0;
        // A parse error replaces cval so the check below reports it; otherwise cval keeps the LF
        // byte and the line length is returned.
        if ( (pval = parseHdrLine()) < 0) {
          cval = pval;
        }
      }
      else if (c != CR) {
        // Records the line count at the first visible character, which parseHdrLine uses to find
        // the request line.
        if (firstHdrLineNo < 0) {
          firstHdrLineNo = lineNo;
        }
        line.append(c);
      }
    }
    if (eol) {
      if (cval < 0) {
        setStatus(cval);
        return cval;
      }
      else {
        return line.length();
      }
    }
    else {
      skipNo += charNo;
      return -1;
    }
  }

  /**
   * Takes the first branch that matches, so the request line and blank lines are classified before
   * any header name is tested. Header names match case-insensitively by prefix, and unknown
   * headers return OK.
   */
  private int parseHdrLine() {
    int p;
    // The request line is the one completed right after the first visible character appeared, that
    // is, when lineNo is exactly firstHdrLineNo plus one.
    if (hdrend == false && firstHdrLineNo >= 0 && lineNo - firstHdrLineNo == 1) {
      if (containsHeader(POST, POST_len) == false) {
        return UNSUPPORTED_METHOD;
      }
      // For 'POST /a/b/svc HTTP/1.1', p2 is '/a/b/svc HTTP/1.1', uri becomes '/a/b/svc' and appDoc
      // becomes 'svc'.
      String p2 = getSingleParam(line, POST_len, " ");

      p = p2.indexOf(" ");

      if (p > 0) {
        uri = p2.substring(0, p);
      }
      else {
        uri = p2;
      }

      p = uri.lastIndexOf("/");
      if (p >= 0) {
        // the last path segment of the URI names the requested servlet
        appDoc = uri.substring(p + 1);
      }
      else {
        appDoc = uri;
      }

      return OK;
    }
    else if (hdrend == false && firstHdrLineNo >= 0 && line.length() == 0) {
      hdrend = true;
      return OK;
    }
    else if (hdrend == true && line.length() == 0) {
      footerEnd = true;
      return OK;
    }
    else if (firstHdrLineNo >= 0 && containsHeader(CNTN_LEN, CNTN_LEN_len)) {
      // The value must parse as a decimal int: '12a', or a line with no colon, gives
      // HDR_PARSE_ERROR.
      String p2 = getSingleParam(line, CNTN_LEN_len, ":");
      if (p2 == null) {
        return HDR_PARSE_ERROR;
      }
      try {
        entityLen = Integer.parseInt(p2);
        return OK;
      }
      catch (NumberFormatException ne) {
        return HDR_PARSE_ERROR;
      }
    }
    else if (firstHdrLineNo >= 0 && containsHeader(SOAP_ACT, SOAP_ACT_len)) {
      String p2 = getSingleParam(line, SOAP_ACT_len, ":");
      if (p2 == null) {
        return HDR_PARSE_ERROR;
      }
      soapAction = p2;
      return OK;
    }
    else if (firstHdrLineNo >= 0 && containsHeader(COMPRESS, COMPRESS_len)) {
      String p2 = getSingleParam(line, CNTN_LEN_len, ":");
      // Each comma-separated item goes through processCompress; one malformed item rejects the
      // whole header.
      String cvs[] = p2.split(",");
      for (int i = 0; i < cvs.length; i++) {
        boolean b = processCompress(cvs[i]);
        if (b == false) {
          return HDR_PARSE_ERROR;
        }
      }
      // any undefined codec assumed to be similar to '*'
      if (starVal > gzipVal) {
        gzipVal = starVal;
      }
      if (starVal > deflateVal) {
        deflateVal = starVal;
      }
      if (starVal > compressVal) {
        compressVal = starVal;
      }
      // a codec ranked below identity is disabled
      if (identityVal > gzipVal) {
        gzipVal = 0;
      }
      if (identityVal > deflateVal) {
        deflateVal = 0;
      }
      if (identityVal > compressVal) {
        compressVal = 0;
      }

      // the 'compress' codec is not supported:
      if (compressVal > gzipVal) {
        gzipVal = 0;
      }
      if (compressVal > deflateVal) {
        deflateVal = 0;
      }
      // With 'gzip;q=0.5, compress', gzip is zeroed twice and compress at 1 exceeds 0, so the
      // header yields UNSUPPORTED_COMPRESS_CODEC.
      if (compressVal > gzipVal + deflateVal) {
        deflateVal = 0;
        gzipVal = 0;
        return UNSUPPORTED_COMPRESS_CODEC;
      }
      return OK;
    }
    else if (firstHdrLineNo >= 0 && secured && containsHeader(SECURITY, SECURITY_len)) { // assume BASIC security
      String p2 = getSingleParam(line, SECURITY_len, ":");
      // Compares only the leading scheme word case-insensitively; the trimmed remainder is stored
      // as-is for getAuthorization.
      if (!SECURITY_basic.equalsIgnoreCase(p2.substring(0, SECURITY_basic.length()))) {
        return UNSUPPORTED_ENCRYPTION;
      }
      base64Val = p2.substring(SECURITY_basic.length()).trim();
      return OK;
    }
    else if (firstHdrLineNo >= 0 && containsHeader(KEEP_CON, KEEP_CON_len)) {
      String p2 = getSingleParam(line, KEEP_CON_len, ":");
      // Only the start of the value, up to the keyword's length, is compared; a shorter value
      // does not match.
      if ( p2.regionMatches(true, 0, KEEP_CON_close, 0, KEEP_CON_close.length()) ||
          p2.regionMatches(true, 0, KEEP_CON_keepAlive, 0, KEEP_CON_keepAlive.length())) {
        // connection: keep-alive or close. Ignore.
      }
      else {
        // The client provides its own identifier of a long connection:
        keepAliveVal = p2;
      }
      return OK;
    }

    else if (firstHdrLineNo >= 0 && containsHeader(KEEP_REQ, KEEP_REQ_len)) {
      // The whole RequestId value is kept, and keepAliveRef prefers it over a Connection
      // identifier.
      reqIdVal = getSingleParam(line, KEEP_REQ_len, ":");
      return OK;
    }
    else if (firstHdrLineNo >= 0 && containsHeader(CHUNK_HDR, CHUNK_HDR_len)) {
      String p2 = getSingleParam(line, CHUNK_HDR_len, ":");
      // Only the first seven characters of the value are compared, case-insensitively. footerEnd
      // is cleared whatever the value, and a later blank line read through readHdrLine after the
      // headers sets it again.
      chunked = CHUNK_KEY.equalsIgnoreCase( p2.substring(0, CHUNK_KEY_len));
      footerEnd = false;
      return OK;
    }
    else { // skip this line. Unknown HDR
      return OK;
    }
  }

  /**
   * Case-insensitive prefix test; a line shorter than len never matches.
   */
  private boolean containsHeader(String header, int len) {
    if (line.length() >= len && header.equalsIgnoreCase(line.substring(0, len))) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns the trimmed text after the first delim at or after start. With no delim, the whole
   * line comes back untrimmed; for example, 'SOAPAction: "x"' gives '"x"'.
   */
  private String getSingleParam(StringBuilder sb, int start, String delim) {
    String param = null;
    int idx = sb.indexOf(delim, start);

    if (idx < 0) {
      return sb.toString();
    }
    try {
      param = sb.substring(idx + 1);
    }
    catch (StringIndexOutOfBoundsException oob) {
      return param;
    }
    return param.trim();
  }

  /**
   * Splits 'name;q=value'. Without a q part, f stays -1 and the codec gets quality 1. The '=' must
   * occur at index 1 or later of the parameter text, and a value that is not a number rejects the
   * item. Unknown codec names are accepted and change nothing.
   */
  private boolean processCompress(String item) {
    String parms[] = item.split(";");
    String c = parms[0].trim();
    String x, v = "";
    float f = -1;
    int i;

    if (parms.length > 1) {
      i = parms[1].indexOf("=", 1);
      if (i <= 0) {
        return false;
      }
      x = null;
      try {
        x = parms[1].substring(i + 1);
      }
      catch (StringIndexOutOfBoundsException oob) {
        return false;
      }
      v = x.trim();

      try {
        f = Float.parseFloat(v);
      }
      catch (NumberFormatException nfe) {
        return false;
      }
    }
    if (COMPRESS_gzip.equalsIgnoreCase(c)) {
      if (f < 0) {
        gzipVal = 1;
      }
      else {
        gzipVal = f;
      }
    }
    else if (COMPRESS_deflate.equalsIgnoreCase(c)) {
      if (f < 0) {
        deflateVal = 1;
      }
      else {
        deflateVal = f;
      }
    }

    else if (COMPRESS_compress.equalsIgnoreCase(c)) {
      if (f < 0) {
        compressVal = 1;
      }
      else {
        compressVal = f;
      }
    }
    else if (COMPRESS_star.equalsIgnoreCase(c)) {
      if (f < 0) {
        starVal = 1;
      }
      else {
        starVal = f;
      }
    }
    else if (COMPRESS_identity.equalsIgnoreCase(c)) {
      if (f < 0) {
        identityVal = 1;
      }
      else {
        identityVal = f;
      }
    }
    return true;
  }

  /**
   * Reads a chunk-size line such as '1a;ext=1' and sets lastChunkL to its hex size, 26 here. It
   * returns the bytes read since the buffer was last reset, counting CR, LF and any skipped blank
   * line, so '1a;ext=1' followed by CRLF gives 10. Failures return a negative CHUNK_SIZE code, and
   * end of stream returns -1 with the partial bytes added to skipNo.
   */
  public int readEntLine(boolean startLine) {
    if (startLine) {
      resetLine();
    }

    int cval = -1;
    int lineL = -1;
    lastChunkL = -1;

    char c = 0;
    boolean eol = false;

    while (eol == false && (cval = inputStream.read()) != -1) {
      charNo++;
      c = (char) cval;

      if (c == LF) {
        eol = true;
      }
      else if (c != CR) {
        line.append(c);
      }
    }
    // skip past the blank line that ends the previous chunk
    if (eol == true && line.length() == 0 && getNumChunks() > 0) {
      eol = false;
      while (eol == false && (cval = inputStream.read()) != -1) {
        charNo++;
        c = (char) cval;

        if (c == LF) {
          eol = true;
        }
        else if (c != CR) {
          line.append(c);
        }
      }
    }
    if (eol) {
      if (line.length() > 0) {
        lineL = charNo;
        String x[] = line.toString().split(";");

        // x[0] is the size text before any chunk extension, so ';ext' has an empty size.
        if (x[0].length() > 0) {
          try {
            // A '0' line gives lastChunkL 0, the size chunked transfer encoding uses for the final
            // chunk.
            lastChunkL = Integer.parseInt(x[0].toString(), 16);
          }
          catch (NumberFormatException e) {
            lineL = CHUNK_SIZE_NOT_HEX;
          }

          // parseInt accepts a leading minus, so '-a' gives -10 and the line is reported as
          // CHUNK_SIZE_NEGATIVE.
          if (lastChunkL < 0) {
            lineL = CHUNK_SIZE_NEGATIVE;
          }
        }
        else {
          lineL = CHUNK_SIZE_NOT_DEFINED;
        }

      }
      else {
        lineL = CHUNK_SIZE_NOT_DEFINED;
      }
    }
    else { // EOS
      lineL = lastChunkL;
      skipNo += charNo;
    }
    // Negative results are also kept as status, so callers can read them later through getStatus.
    if (lineL < 0) {
      setStatus(lineL);
    }

    return lineL;
  }
}
