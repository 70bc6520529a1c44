package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDINameNotFoundException;
import com.ibm.jndisp.util.Base64;
import com.ibm.jndisp.util.ByteArrayRef;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FSContextUtil extends JNDICommonUtils {

	/*
	 * Returns the names of the repositories that are handled specially.
	 */
	public static String[] getSpecialRepositoryNames() {
		// A new array is built on every call, so callers may change the returned copy.
		String[] specialRepositoryNames = {
			"usersuserpropdesc/properties",
			"applicationsbloxpeermapping/properties",
			"applicationsapppropdesc/properties",
			"applicationsterminology/properties",
			"servers/cubemgr/properties",
			"servers/contentmgr/properties" };
		return specialRepositoryNames;
	}

	protected static String getSPName() {
		return "File Service Provider";
	}

	/**
	 * Reads a Map from a properties file.
	 * User must provide the java.io.File object to read from. Key-value
	 * pairs must be formed as "key = value" and comments must have a '#'
	 * in column 1. Use the "encoding" parameter to specify which
	 * character encoding to use when reading the file. If the encoding
	 * is null, UTF-8 will be used.
	 *
	 * @param file	The java.io.File object to read from
	 * @param encoding	A String representing the desired character encoding to use
	 * @return	A Map containing the entries from the properties file
	 * @throws IOException	If the properties file provided is invalid
	 * @throws UnsupportedEncodingException	If the desired encoding is not supported
	 */
	static protected Map readMapFromFile(File file, String encoding)
	  throws FileNotFoundException, IOException {
		Map map = getNewMap();
		if (encoding == null)
			encoding = DEFAULT_ENCODING;
		Base64 decoder = new Base64();
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis, encoding);
		BufferedReader in = new BufferedReader(isr);
		StringBuffer out = new StringBuffer(256);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Only a prefix in column 1 marks a comment; an indented one is parsed like any
				// other line.
				if (line.startsWith(COMMENT_PREFIX))
					continue;
				int index = line.indexOf('=');
				String value = null;
				// Lines without '=' are skipped silently rather than rejected.
				if (index == -1)
					continue;
				String key	 = line.substring(0, index).trim();

				while(index < line.length() && line.charAt(index)==' ') {
					index++;
				}

				if(index < line.length()) {
					value = line.substring(index + 1, line.length()).trim();
				}

				key = unescape(key, out);
				value = unescape(value,  out);
				// if the key ends in ".protected", de-key it and de-Base64 it.
				//
				if (key.toLowerCase(Locale.ENGLISH).endsWith(PROTECTED_SUFFIX))
				{
					value = decoder.decode(value);
					key = key.substring(0, key.length() - PROTECTED_SUFFIX.length());
				}
				// A key that repeats replaces the earlier entry, so the last line wins.
				map.put(key, value);
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * Writes a Map into a properties file
	 * User must provide the java.io.File object to write to. Key-value
	 * pairs will be persented as "key = value". Use the "encoding" parameter to specify
	 * which character encoding to use when writing the file. If the encoding
	 * is null, UTF-8 will be used.
	 *
	 * @param file	The java.io.File object to write to
	 * @param encoding	A String representing the desired character encoding to use
	 * @throws IOException	If the properties file is unexpectedly not found
	 * @throws UnsupportedEncodingException	If the desired encoding is not supported
	 */
	static protected void writeMapToFile(Map map, File file, String encoding)
	  throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		if (encoding == null)
			encoding = DEFAULT_ENCODING;
		Base64 encoder = new Base64();
		PrintStream out = new PrintStream(fos, false , encoding);
		try {
			StringBuffer workBuffer = new StringBuffer(100);
			String[] contents = new String[map.size()];
			// Keys and values must be Strings: toArray into a String[] and the cast below fail on
			// anything else.
			map.keySet().toArray(contents);
			// Sorting keys makes the file contents independent of the map's iteration order.
			Arrays.sort(contents);
			for (int i = 0; i < contents.length; i++)
			{
				String key = contents[i];
				String value = (String)map.get(key);

				// keys ending in ".protected" or "password" get the
				// ".protected" suffix appended and their value Base64
				// encoded; a key that already ends in ".protected"
				// therefore ends up with a second ".protected" suffix.
				//
				if (key.regionMatches(true, key.length()-PROTECTED_SUFFIX_LEN, PROTECTED_SUFFIX, 0, PROTECTED_SUFFIX_LEN) ||
					key.regionMatches(true, key.length()-PASSWORD_SUFFIX_LEN, PASSWORD_SUFFIX, 0, PASSWORD_SUFFIX_LEN))
				{
					key = key + PROTECTED_SUFFIX;
					value = encoder.encode(value);
				}

				out.print(escape(key, workBuffer));
				out.print(" = ");
				out.println(escape(value, workBuffer));
			}
			// PrintStream never throws on write failures, so checkError after the flush is the
			// only way an error reaches the caller.
			out.flush();
			if (out.checkError())
				throw new IOException("Error writing " + file.getAbsolutePath());
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a ByteArrayRef from a file.
	 * User must provide the java.io.File object to read from.
	 *
	 * @param file	The java.io.File object to read from
	 * @return	A ByteArrayRef object containing the file data
	 * @throws IOException	In case something unexpected occurs with the file
	 * @see com.ibm.jndisp.util.ByteArrayRef
	 */
	static protected ByteArrayRef readByteArrayRefFromFile(File file)
	  throws FileNotFoundException, IOException {
		byte[] result = readArrayRefFromFile(file);
		return new ByteArrayRef(result);
	}

	/**
	 * Reads a TextArrayRef from a text file.
	 * User must provide the java.io.File object to read from.
	 * User must specify which text encoding to use.
	 *
	 * @param file	The java.io.File object to read from
	 * @param encoding	The encoding to use for reading the text
	 * @return	A TextArrayRef object containing the file data
	 * @throws IOException	In case something unexpected occurs with the file
	 * @see com.ibm.jndisp.util.TextArrayRef
	 */
	static protected TextArrayRef readTextArrayRefFromFile(File file, String encoding)
	  throws FileNotFoundException, IOException {
		byte[] result = readArrayRefFromFile(file);
		String fileString = new String(result, encoding);
		return new TextArrayRef(fileString);
	}

	private static byte[] readArrayRefFromFile(File file)
	  throws IOException {
		FileInputStream in = new FileInputStream(file);
		// This assumes file.length() still matches the file's size and fits in an int.
		byte[] result = new byte[(int)file.length()];
		int	start = 0,
			available = result.length;
		try {
			// read may return fewer bytes than asked, so the loop repeats until the buffer is
			// full. For an empty file, one zero-length read returns 0 and the loop ends.
			do {
				int count = in.read(result, start, available);
				start += count;
				available -= count;
			} while (available != 0);
		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * Writes a ByteArrayRef into a file.
	 * User must provide the java.io.File object to write to.
	 *
	 * @param byteArray	The ByteArrayRef object to write
	 * @param file	The java.io.File object to write to
	 * @throws IOException	If the file is unexpectedly not found
	 * @see com.ibm.jndisp.util.ByteArrayRef
	 */
	static protected void writeByteArrayRefToFile(ByteArrayRef byteArray, File file)
	  throws IOException {
		// The file must have a parent path. Missing directories are created first because
		// FileOutputStream does not create them.
		File parent = new File(file.getParent());
		if(!parent.exists()) parent.mkdirs();
		
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(byteArray.getByteArray());
		} finally {
			out.close();
		}
	}

	/**
	 * Writes a TextArrayRef into a text file.
	 * User must provide the java.io.File object to write to.
	 * User must specify which text encoding to use.
	 *
	 * @param byteArray	The TextArrayRef object to write
	 * @param file	The java.io.File object to write to
	 * @param encoding	The encoding to use for writing the text
	 * @throws IOException	If the file is unexpectedly not found
	 * @see com.ibm.jndisp.util.TextArrayRef
	 */
	static protected void writeTextArrayRefToFile(TextArrayRef byteArray, File file, String encoding)
	  throws IOException {

		File parent = new File(file.getParent());
		if(!parent.exists()) parent.mkdirs();
		
		FileOutputStream out = new FileOutputStream(file);
		OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
		BufferedWriter bWriter = new BufferedWriter(writer);
		String text = byteArray.getText();

		try {
			bWriter.write(text);
		} finally {
			// Flushing before close pushes buffered text through the encoder into the file.
			bWriter.flush();
			bWriter.close();
		}
	}

	/**
	 * Return an int based upon the instance class of the
	 * object identified by java.io.File File: 1 for a map,
	 * 2 for a directory, 3 for text and 4 for binary data.
	 *
	 * @param file	The java.io.File object in question
	 * @param data	The name that was looked up
	 * @return int The instance class type of the object
	 */
	protected static int getDataType(File file, Name data) throws NamingException {
    	if  (file.exists()) {
    		return getDataType(file);
    	} else {
    		// make sure special file names return proper classes
    		if (FSBindingTranslator.isSpecialName(data)) {
    			return FSConstants.TYPE_CONTAINER;
    		}
    		throw new JNDINameNotFoundException(-976, new String[] { data.toString() + ": " + file.getAbsolutePath() }, messageHandler);
    	}
	}


    protected static int getDataType(File file) {
    	String name = file.toString();
    	// Special endings are checked before isDirectory, so such a path is a map even if it is a
    	// directory on disk.
    	for(int i=0; i<FSConstants.SPECIAL_PROPMAP_ENDING.length; i++) {
    		if(name.endsWith(FSConstants.SPECIAL_PROPMAP_ENDING[i])) {
    			return FSConstants.TYPE_PROPMAP;
    		}
    	}
    	
    	if(file.isDirectory()) {
			return FSConstants.TYPE_CONTAINER;
    	}

    	// Suffix matches are case-sensitive and test the whole path string. Anything unmatched
    	// falls through to text.
    	if(name.endsWith(".properties") || name.endsWith(".bookmark") || name.endsWith(".app")) {
    		return FSConstants.TYPE_PROPMAP;
    	} 
    	else if(name.endsWith(".query")) {
    		return FSConstants.TYPE_BINARY;
    	}
    	else if(name.endsWith(".dat")) {
    		return FSConstants.TYPE_BINARY;
    	} 
    	else if(name.endsWith(".map")) {
    		return FSConstants.TYPE_BINARY;
    	}
    	else if(name.endsWith(".gif")) {
    		return FSConstants.TYPE_BINARY;
    	}
    	else if(name.endsWith(".jpg")) {
    		return FSConstants.TYPE_BINARY;
    	}
    	else if(name.endsWith("userpropdesc.properties.example")) {
    		return FSConstants.TYPE_PROPMAP;
    	}
    	
		return FSConstants.TYPE_TEXTFILE;
    }

    /**
	 * Returns the class name as a String based upon the instance
	 * class of the object identified by java.io.File File.
	 *
	 * @param file	The java.io.File object in question
	 * @return String The instance class type of the object
	 */
    protected static String getClassName(File file) {

		switch (getDataType(file)) {
		case FSConstants.TYPE_PROPMAP:
			return MAP_CLASS_STRING;
		case FSConstants.TYPE_CONTAINER:
			return CONTEXT_CLASS_STRING;
		case FSConstants.TYPE_TEXTFILE:
			return TEXTREF_CLASS_STRING;
		case FSConstants.TYPE_BINARY:
			return BYTEREF_CLASS_STRING;
		default:
				// An unknown data type yields a null class name.
				return null;
		}
    }

    /**
     * Root level must have separator character at the end
     * Change all separators to proper separator for OS file system
     */
    protected static String fixDirectory(String dirPath){
    
    	// Both separator kinds are normalised to the platform's own separator.
    	if (File.separatorChar == '\\') {
    		dirPath = dirPath.replace('/', '\\');
    	} 
    	else{
    		dirPath = dirPath.replace('\\', '/');
    	}

    	// A trailing separator is appended unless the path is empty or already ends in either
    	// slash. For example, on Windows "a/b" becomes "a\b\".
    	if(dirPath.length() != 0 && "\\/".indexOf(dirPath.charAt(dirPath.length()-1)) == -1)
    		dirPath += File.separator;
    	return dirPath;
    } 	

	// A NamingEnumeration of NameClassPairs built from an
	// Iterator of names and, optionally, of class names.
	protected static class ListOfNames implements NamingEnumeration {
		private Iterator names = null;
		private Iterator classNames = null;
		private String defaultClassName = null;

		ListOfNames(Iterator names) {
			this.names = names;
		}

		ListOfNames(Iterator names, Iterator classNames) {
			this.names = names;
			this.classNames = classNames;
		}

		ListOfNames(Iterator names, String defaultClassName) {
			this.names = names;
			this.defaultClassName = defaultClassName;
		}

		public boolean hasMoreElements() {
			return hasMore();
		}

		public boolean hasMore() {
			return names.hasNext();
		}

		public Object next() {
			String className = null;
			String name = (String)names.next();

			// A classNames iterator takes precedence over defaultClassName; with neither, the
			// class name is null.
			if (classNames != null)
				className = (String)classNames.next();
			else if (defaultClassName != null)
				className = defaultClassName;
			else
				className = null;

			return new NameClassPair(name, className);
		}

		public Object nextElement() {
			return next();
		}

		/**
		 * Nothing is held open, so close has nothing to release.
		 */
		public void close() {

		}
	}
	
}
