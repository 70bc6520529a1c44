package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.ibm.icu.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * This class parses MDL model files into blocks that start with a keyword
 */
public class MDLParser {
	/** file reader object */
	private BufferedReader modelBR;
	/** read ahead line */
	private String pending;
	
	/**
	 * Every keyword carries a trailing space, so callers must append one to a token before
	 * matching it.
	 */
	private static final String ONE_SPACE = " ";
	
	/**
	 * keywords that start an MDL block
	 *
	 */
	public enum MDLKeywordsEnum {
		/**
		 * Matching is exact and case-sensitive on the word plus a space; "Levels" is the text for
		 * LEVEL.
		 */
		COGNOSSOURCE("NorbeviaSource" + ONE_SPACE), CUBE("Cube" + ONE_SPACE), ORGNAME("OrgName" + ONE_SPACE), DIMENSION(
				"Dimension" + ONE_SPACE), LEVEL("Levels" + ONE_SPACE), MEASURE("Measure" + ONE_SPACE), NAME("Name"
				+ ONE_SPACE), CATEGORY("Category" + ONE_SPACE);
		private final String keyword;

		MDLKeywordsEnum(String keywordText) {
			keyword = keywordText;
		}

		/**
		 * keyword string
		 * 
		 * @return keyword
		 */
		public String getKeyword() {
			return this.keyword;
		}

		/**
		 * is this a valid keyword
		 * 
		 * @param s
		 * @return true if s is one of the keywords
		 */
		public static boolean isKeyword(String s) {
			boolean rc = false;
			for (MDLKeywordsEnum e : MDLKeywordsEnum.values()) {
				if (e.getKeyword().equals(s)) {
					rc = true;
					break;
				}
			}
			return rc;
		}
	}

	/**
	 * Construct MDLParser
	 * 
	 * @param br
	 */
	public MDLParser(BufferedReader br) {
		modelBR = br;
	}

	/**
	 * get next block from the MDL file
	 * 
	 * @param expectedKeyword
	 *            MDL keyword such as Dimension, etc
	 * @param skipKeyword
	 *            keyword that does not end the block
	 * @return null if eof or if another keyword is found first
	 */
	public String next(String expectedKeyword, String skipKeyword) {
		// A line already read ahead and cached as pending is used before anything new is read from
		// the file.
		String ln = this.getPending(); // Any first line read already
		if (ln == null) {
			try {
				ln = modelBR.readLine(); // Do a read
			} catch (IOException ioe) {
				throw new ProviderException(ioe.toString());
			}
		}
		
		// if not eof
		if (ln != null) {
			while (ln != null) {
				// This is a prefix test, so expectedKeyword should include its trailing space to
				// avoid matching a longer word.
				if (ln.startsWith(expectedKeyword)) {
					return readBlock(ln, skipKeyword);
				} else if (ln.equals("") == false) {
					// Non-blank lines that do not match are cached as pending. If that line starts
					// another keyword, the next call picks it up.
					pending = ln;
					
				    // A line starting with any other keyword ends the search; otherwise
					// continue reading.
					StringTokenizer st = new StringTokenizer(ln);
					// A line of only whitespace has no token and is read as an empty one.
					String token = st.hasMoreTokens() ? st.nextToken() : "";
					if (MDLKeywordsEnum.isKeyword(token + " ") == true) {
						return null;
					}
				}

				try {
					ln = modelBR.readLine();
				} catch (IOException ioe) {
					throw new ProviderException(ioe.toString());
				}
			}
		} else {
            // returned eof, not a legitimate block
			return null;
		}

		// Only reached when the file ends during the search, so ln is null here.
		return ln;
	}

	/**
	 *  Returns a block of data between MDL keywords
	 * @param expectedKeyword
	 * @return
	 */
	public String next(String expectedKeyword) {
		return next(expectedKeyword,null);
	}

	/**
	 * Appends the lines with no separator until a blank line, end of file, or a line starting with
	 * a keyword other than skipKeyword.
	 */
	private String readBlock(String ln, String skipKeyword) {

		StringBuilder sb = new StringBuilder();
        sb.append(ln);

		boolean sameBlock = true;

		while (sameBlock) {
			try {
				ln = modelBR.readLine();
			} catch (IOException ioe) {
				throw new ProviderException(ioe.toString());
			}

			// A blank line or end of file closes the block and clears the read-ahead.
			if (ln == null || ln.equals("")) {
				sameBlock = false;
				pending = null;
			} else {
				// The first split in front of the keyword, search for next keyword of any kind, if keyword is not 
				// found, continue read more data at the same block.
				StringTokenizer st = new StringTokenizer(ln);
				String token = st.hasMoreTokens() ? st.nextToken() : "";
				if (MDLKeywordsEnum.isKeyword(token + " ") == true && 
					false == (token + " ").equals(skipKeyword)) {
					// The line that starts the next block is kept so that the next call can begin
					// from it.
					pending = ln; // Cache for later, out of block
					sameBlock = false;
				} else {
					sb.append(ln);
					pending = null;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the read-ahead line
	 * 
	 * @return
	 */
	public String getPending() {
		return pending;
	}

}
