package com.ibm.cubeservices.mdx.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;

/**
 * Writes each part stream in turn, separated by a boundary line, as a multipart/related body with
 * status 200.
 */
public class MultipartHttpResponse implements IHttpResponse {

	private static final short EIGHT_K = 8192;

	private static Random	rand = new Random();
	private String boundary;
	protected String contentType;
	protected Iterator<InputStream> partsIterator;
	protected byte[] boundaryBytes;
	private byte[] endBoundaryBytes;
	
	//for subclasses that set up the parts themselves
	protected MultipartHttpResponse() {
		
	}
	
	/**
	 * Each part is read once while the body is written, so the body can be written only one time.
	 */
	public MultipartHttpResponse(Iterator<InputStream> attachmentParts) {
		
		boundary = getUniqueValue();
		
		partsIterator = attachmentParts;
		
		//store the bytes for the boundary marker in advance, so we don't have to create
		//line-separator, boundary string and trailing line-separator on the fly every
		//time it's written out
		StringBuilder strBuf = new StringBuilder("\r\n--");
		strBuf.append(boundary);
		strBuf.append("\r\n");
		// Each boundary starts with CRLF, so part data must not end in its own line break to stay
		// byte-exact.
		boundaryBytes = strBuf.toString().getBytes();
		
		//same for end-boundary marker, but has an extra "--" at the end
		strBuf = new StringBuilder("\r\n--");
		strBuf.append(boundary);
		strBuf.append("--").append("\r\n");
		// The end boundary adds "--" after the boundary, which closes the multipart body.
		endBoundaryBytes = strBuf.toString().getBytes();
		
		strBuf = new StringBuilder("multipart/related; boundary=\"");
		strBuf.append(boundary).append("\"");
		contentType = strBuf.toString();
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void writeResponseBody(OutputStream outStream) throws IOException {
		//a buffer to be used in writing out each part's bytes
		byte[] buffer = new byte[EIGHT_K];
		
		InputStream attachmentStream;
		//iterate over each part
		while (partsIterator.hasNext()) {
			// write boundary first
			outStream.write(boundaryBytes);

			// now the data of the part
			attachmentStream = partsIterator.next();			
			// Each part is copied to its end of stream; it is not closed here.
			int bytesRead = attachmentStream.read(buffer);
			
			while (bytesRead != -1) {
				outStream.write(buffer, 0, bytesRead);

				//read more bytes
				bytesRead = attachmentStream.read(buffer);
			}

		}
		
		//write end-boundary
		outStream.write(endBoundaryBytes);

	}
	
	/**
	 * Boundary made of time, a random long and a hash, e.g. "1700000000000.-42.1" style, so it is
	 * unlikely to appear in part data.
	 */
	private static String getUniqueValue() {

		StringBuilder s = new StringBuilder(128);
		// s.hashCode() is the identity hash of the builder, giving one more varying value.
		s.append(System.currentTimeMillis()).append('.').append(rand.nextLong()).append('.').append(s.hashCode());

		return s.toString();
	}

	public int getHttpStatusCode() {
		return 200;
	}

}
