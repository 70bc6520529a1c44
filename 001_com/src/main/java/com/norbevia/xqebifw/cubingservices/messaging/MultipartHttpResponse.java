/*
 * Streams a multipart/related HTTP 200 body in which each input stream from the iterator becomes
 * one part, written after a boundary line and copied through an 8192-byte buffer, with a closing
 * boundary at the end. The constructor builds the boundary, its byte forms and the Content-Type
 * value once, so getContentType and the body use the same boundary.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Random;

public class MultipartHttpResponse implements IHttpResponse {		
		
	private static final short EIGHT_K = 0x2000;	    
	private static final int BUF_SIZE = 128;

	private static final String CRLF_DASH = "\r\n--";
	private static final String CRLF = "\r\n";
	
	private static Random rand = new Random();

	private String boundary;
	protected String contentType;
	protected Iterator<InputStream> partsIterator;

	protected byte[] boundaryBytes;	
	private byte[] endBoundaryBytes;

	protected MultipartHttpResponse() { }

	public MultipartHttpResponse(Iterator<InputStream> attachmentParts) {
		boundary = getUniqueValue();		
		partsIterator = attachmentParts;	

		//Create boundary string		
		StringBuilder strBuf = new StringBuilder(CRLF_DASH);
		// The part separator is CRLF, two dashes, the boundary and CRLF; the closing form adds two
		// dashes before the final CRLF.
		strBuf.append(boundary).append(CRLF);		    				    
		boundaryBytes = strBuf.toString().getBytes();

		//Create end boundary string
		strBuf = new StringBuilder(CRLF_DASH);
		strBuf.append(boundary).append("--").append(CRLF);
		endBoundaryBytes = strBuf.toString().getBytes();

		//Build Content-Type base
		strBuf = new StringBuilder("multipart/related; boundary=\"");
		strBuf.append(boundary).append("\"");
		
		contentType = strBuf.toString();		
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The iterator is consumed, so a second call writes only the closing boundary. Part bytes are
	 * copied unchanged, so any part headers come from each stream itself.
	 */
	public void writeResponseBody(OutputStream outStream) throws IOException {		
		InputStream attachmentStream;		
		//Create and reuse a single buffer for all attachments
		byte[] buf = new byte[EIGHT_K];	    								
		int bytesRead;
		while (partsIterator.hasNext()) {					
			outStream.write(boundaryBytes);		    
			attachmentStream = partsIterator.next();
			// read and write one buffer at a time
			bytesRead = attachmentStream.read(buf);
			while (bytesRead != -1) {		    			    							    		
				outStream.write(buf, 0, bytesRead);
				bytesRead = attachmentStream.read(buf);
			}
		}			
		//Write end boundary
		outStream.write(endBoundaryBytes);
	}

	private static String getUniqueValue() {			
		StringBuilder sb = new StringBuilder(BUF_SIZE);
		// Joins the time in milliseconds, a random long and the builder's identity hash, so two
		// responses made in the same millisecond still differ by the random value.
		sb.append(System.currentTimeMillis()).append('.').append(rand.nextLong()).append('.').append(sb.hashCode());
		return sb.toString();
	}

	@Override
	public int getHttpStatusCode() {		
		return HttpURLConnection.HTTP_OK;
	}

	@Override
	public boolean isXMLA() {		
		return false;
	}

}
