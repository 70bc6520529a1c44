package com.ibm.ba.gemini.commons.resources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileContentInfo;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * CloseableFileContent is a utility class that composes a FileContent object and also implements
 * Closable by delegating all calls to the FileContent object.
 *
 */
public class CloseableFileContent implements FileContent, Closeable {
	
	/**
	 * Returns a closable file content for the given file object. The caller is still responsible for calling close
	 * on the FileContent.
	 * 
	 * @param fileObject the FileObject for which to obtain the content
	 * @return a closable file content instance
	 * @throws FileSystemException
	 */
	public static CloseableFileContent getContent(FileObject fileObject) throws FileSystemException {
		// Each call wraps the content of the FileObject and does not copy it, so closing the
		// wrapper closes the content shared with fileObject.
		return new CloseableFileContent(fileObject.getContent());
	}
	
	/**
	 * Every method delegates here unchanged; the wrapper adds only Closeable, so it can be used in
	 * try-with-resources.
	 */
	private final FileContent fileContent;

	/**
	 * Create a closable file content for the given fileContent. The new instance takes ownership of the facilities
	 * provided by the given fileContent, close calls on the new instance will delegate to the given fileContent.
	 * 
	 * @param fileContent the initial given content
	 */
	public CloseableFileContent(FileContent fileContent) {
		this.fileContent = fileContent;
	}

	@Override
	public void close() throws FileSystemException {
		// Closes the streams the wrapped content opened, including ones handed out by
		// getInputStream or getOutputStream.
		fileContent.close();		
	}

	@Override
	public Object getAttribute(String attrName) throws FileSystemException {
		return fileContent.getAttribute(attrName);
	}

	@Override
	public String[] getAttributeNames() throws FileSystemException {
		return fileContent.getAttributeNames();
	}

	@Override
	public Map<String, Object> getAttributes() throws FileSystemException {
		return fileContent.getAttributes();
	}

	@Override
	public Certificate[] getCertificates() throws FileSystemException {
		return fileContent.getCertificates();
	}

	@Override
	public FileContentInfo getContentInfo() throws FileSystemException {
		return fileContent.getContentInfo();
	}

	@Override
	public FileObject getFile() {
		return fileContent.getFile();
	}

	@Override
	public InputStream getInputStream() throws FileSystemException {
		return fileContent.getInputStream();
	}

	@Override
	public long getLastModifiedTime() throws FileSystemException {
		return fileContent.getLastModifiedTime();
	}

	@Override
	public OutputStream getOutputStream() throws FileSystemException {
		return fileContent.getOutputStream();
	}

	@Override
	public OutputStream getOutputStream(boolean bAppend) throws FileSystemException {
		return fileContent.getOutputStream(bAppend);
	}

	@Override
	public RandomAccessContent getRandomAccessContent(RandomAccessMode mode) throws FileSystemException {
		return fileContent.getRandomAccessContent(mode);
	}

	@Override
	public long getSize() throws FileSystemException {
		return fileContent.getSize();
	}

	@Override
	public boolean hasAttribute(String attrName) throws FileSystemException {
		return fileContent.hasAttribute(attrName);
	}

	@Override
	public boolean isOpen() {
		return fileContent.isOpen();
	}

	@Override
	public void removeAttribute(String attrName) throws FileSystemException {
		fileContent.removeAttribute(attrName);
	}

	@Override
	public void setAttribute(String attrName, Object value) throws FileSystemException {
		fileContent.setAttribute(attrName, value);
	}

	@Override
	public void setLastModifiedTime(long modTime) throws FileSystemException {
		fileContent.setLastModifiedTime(modTime);
	}

	@Override
	public long write(FileContent output) throws IOException {
		return fileContent.write(output);
	}

	@Override
	public long write(FileObject file) throws IOException {
		return fileContent.write(file);
	}

	@Override
	public long write(OutputStream output) throws IOException {
		return fileContent.write(output);
	}

	@Override
	public long write(OutputStream output, int bufferSize) throws IOException {
		return fileContent.write(output, bufferSize);
	}
}
