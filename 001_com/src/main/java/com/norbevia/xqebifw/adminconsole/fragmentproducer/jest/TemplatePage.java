package com.norbevia.xqebifw.adminconsole.fragmentproducer.jest;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.adminconsole.fragmentproducer.c8.C8GlobalVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Utility class to load a JEST template page (file) into memory. This class can 
 * be used to load, manipulate and return JEST templates.
 * <p> 
 * The JEST template language is based on a simple HTML/XML-inspired tag set with 
 * placeholders for dynamic content. This class allows templates to be manipulated 
 * by third-party components in a convenient fashion.
 * <p>   
 * Handled tags include:
 * <ul>
 * <li>&lt;jest:content id="...">
 * <li>&lt;jest:string id="...">
 * </ul>
 */
public class TemplatePage
{
	// 
	// Constants
	//
	/** Relative path identifier (system-wide) */
	public static final String BACK_DIR = "../";
	/** JEST tag (XML-friendly) */
	public static final String JEST_CONTENT_TAG = "jest:content";
	/** JEST tag (XML-friendly) */
	public static final String JEST_STRING_TAG = "jest:string";
	/** JEST 'id' attribute (XML-friendly) */
	public static final String JEST_ID_ATTRIBUTE = "id";

	protected String msBaseDirectory = null;
	protected Locale mlocale = null;
	protected String msPage = null;
	protected Vector<ResourceBundle> mvBundles = null;

	private static String startTag = "<";
	private static String endTag = ">";


	/**
	 * Default constructor.
	 * <br/>
	 * Initializes base object. Should be called by all derived classes.
	 */
	public TemplatePage()
	{
		mlocale = Locale.getDefault();
		mvBundles = new Vector<ResourceBundle>();
	} //ctor

	/**
	 * Retrieves the current page that has been loaded into memory.
	 * 
	 * @return String containing the entire page 'as is' (loaded from a file). 
	 */
	public String getPage()
	{
		return msPage;
	} 

	public void setPage(String sPage)
	{
		msPage = sPage;
	}

	public void addResourceBundle(ResourceBundle bundle)
	{
		mvBundles.add(bundle);
	}
	
	/**
	 * Establishes a base file system directory to be used as a root path when 
	 * loading template files.
	 * 
	 * @param sBaseDirectory	String file system path.
	 */	
	public void setBaseDirectory(String sBaseDirectory)
	{
		String path = "/";
		String baseDirectory = sBaseDirectory;
		
		if(baseDirectory != null && baseDirectory.length() != 0)
		{
			// Back slashes become forward slashes, e.g. "C:\\t\\x" becomes "C:/t/x/" once the
			// trailing slash is added.
			baseDirectory = baseDirectory.replaceAll("\\\\", path);
			
			// Append trailing slash, if required, to make life easier for user
			if(!baseDirectory.endsWith(path)) 
			{ 
				baseDirectory += path;
			} // if-string				
		} // if-baseDir 
		
		msBaseDirectory = baseDirectory;
	} //setBaseDirectory 
	
	/**
	 * Establishes the locale (spoken language) to be used to populate
	 * resource strings.
	 * 
	 * @param locale	Locale to be used  
	 */
	public void setLocale(Locale locale)
	{
		mlocale = locale;
	} 
	
	/**
	 * Loads a JEST template file into memory for subsequent manipulation.
	 * 
	 * @param sPath	(relative) path to be appended to the default 'base' directory
	 * established earlier via setBaseDirectory().
	 * 
	 * @throws IOException	Thrown for all file I/O exceptions.
	 */
	public void loadTemplate(String sPath) 
		throws IOException
	{
		// Concatenate base path and relative path
		String sRelativeFilePath = null;
		if(msBaseDirectory != null)
		{
			sRelativeFilePath = msBaseDirectory + sPath;
		} // if: baseDir known
		else
		{
			sRelativeFilePath = "" + sPath;
		} //else: baseDir unknown
		
		File fh = new File(sRelativeFilePath);
		
		// The path is canonicalised before opening, so "../" segments are resolved against the
		// working directory.
		fh = new File(fh.getCanonicalPath());
		
		FileReader fileReader = new FileReader(fh);
		BufferedReader in = new BufferedReader(fileReader);
		String sInputLine;
		StringBuilder sbResult = new StringBuilder();
		while ((sInputLine = in.readLine()) != null)
		{
			// readLine drops line terminators, so a newline is appended after each source line.
			sbResult.append(sInputLine).append('\n');
		} 
		// Readers are closed only on the success path; an exception while reading leaves them
		// open.
		in.close();
		fileReader.close();
		
		msPage = sbResult.toString();
	} //loadTemplate 
	
	/**
	 * Replaces (substitutes) ALL tags in the current page that match both the 
	 * parameters specified. The id parameter may be left blank or null to indicate 
	 * that the parameter is not significant. 
	 * <p>
	 * For example, calling this function as follows:
	 * <br/>
	 * replaceTag("jest:string","YYYY","Year")
	 * <br/>
	 * will:
	 * <ul>
	 * <li>Process each literal "jest:string" tag in the current page.
	 * <li>Check if the "id" attribute has a value of 'YYYY'.
	 * <li>If TRUE:
	 *     <ul>
	 *     <li>Replace the entire tag (opening and closing) with the replacement 
	 *         string 'Year'.
	 *     </ul>
	 * </ul>
	 * 
	 * @param sTagName	 Name of tag to match (e.g. "jest:string"). 
	 * @param sId Value of the tag attribute 
	 * (e.g. &lt;jest:string id="<b>YYYY</b>" [...]/>
	 * @param sNewContent String to be used as replacement for substitution.  
	 * If omitted, the tag (opening and closing) is removed from the page 
	 * (if a closing tag is present).
	 * @return Number of tag substitutions performed, 0 if no substitutions performed.
	 */
	public int replaceTag(String sTagName, String sId, String sNewContent)
	{
		// A null replacement removes the matched tag, along with any content up to its closing
		// tag.
		if(sNewContent == null) { sNewContent = ""; }
		
		int nReplacements = 0;
		int nLastPosn = 0;
		int nCurrentPosn = 0;
		int nTagStart = 0;
		int nTagEnd = 0;

		StringBuilder sbResult = new StringBuilder();
		
		nTagStart = findStartTagInPage(sTagName, sId, nCurrentPosn);
			
		while(nTagStart != -1)
		{
			nTagEnd = findEndTagInPage(sTagName, nTagStart);

			if(nTagEnd != -1)
			{
				nReplacements++;

				// Copies the untouched text between the previous replacement and this tag;
				// nLastPosn always points just past the last replaced tag.
				sbResult.append(msPage.substring(nLastPosn, nTagStart));				
				sbResult.append(sNewContent);

				nLastPosn = nTagEnd;
				nCurrentPosn = nTagEnd;
			} // if-found
			else 
			{ 
				// Couldn't find closing tag, force loop termination
				// (malformed tags may not be processed, but this
				// stops the loop on first 'invalid' tag identified)
				break; 
			} // else:not-found 
			
			// Find next matching tag
			nTagStart = findStartTagInPage(sTagName, sId, nCurrentPosn);
		} //while-tag

		// See if anything was modified
		if(nReplacements > 0)
		{
			// The page is rebuilt only when something was replaced, so with no matches msPage is
			// left as the same instance.
			if(nLastPosn < msPage.length())
			{
				sbResult.append(msPage.substring(nLastPosn));
			} //if: anything after end of last tag
			msPage = sbResult.toString();
		} // if-replacements
		
		return nReplacements;
	} // replaceTag
	
	/**
	 * Searches the JEST page for strings tagged in the form "<jest:string id=\"A.B.C\"/>"
	 * and populates them with their corresponding values from the registered resource 
	 * bundles.
	 * 
	 * @return Number of strings replaced.
	 *
	 */
	public int replaceResourceStrings()
	{
		return replaceResourceStrings(false);
	} 
	
	/**
	 * Searches the JEST page for strings tagged in the form "<jest:string id=\"A.B.C\"/>"
	 * and populates them with their corresponding values from the registered resource 
	 * bundles.
	 * <p>
	 * Optionally, the replacement string can be 'decorated' with the locale of the 
	 * bundle it was taken from.
	 * 
	 * @param decorate If TRUE, the replacement string will be decorated with the locale 
	 * of the bundle the string was sourced from. Otherwise, the replacement string will be 
	 * equivalent to the original text.  
	 * @return Number of strings replaced.
	 */
	public int replaceResourceStrings(boolean decorate)
	{
		if(mvBundles == null) { return 0; }
		
		int nReplacements = 0;
		int nLastPosn = 0;
		int nCurrentPosn = 0;		
		int nTagStart = 0;
		int nTagEnd = 0;
		String sId = null;
		StringBuilder sbResult = new StringBuilder();		
		
		// Search page for all tags
		nTagStart = findStartTagInPage(JEST_STRING_TAG, null, nCurrentPosn);
		while(nTagStart != -1)
		{
			nTagEnd = findEndTagInPage(JEST_STRING_TAG, nTagStart);
			
			if(nTagEnd != -1)
			{
				sId = getAttributeWithinTag(JEST_ID_ATTRIBUTE, nTagStart);
				
				if(sId != null && sId.length() > 0)
				{
					// Determine actual (locale-specific) text to substitute
					String sNewContent = getResourceString(sId, decorate);
					if(sNewContent != null && sNewContent.length() > 0)
					{					
						nReplacements++;
	
						sbResult.append(msPage.substring(nLastPosn, nTagStart));				
						sbResult.append(sNewContent);
	
						// Tags with no id or no resource value are skipped but left in place,
						// since nLastPosn is not advanced for them.
						nLastPosn = nTagEnd;
					} // if-content
				} // if-id
				
				// The search resumes after the skipped tag even when nothing was substituted, so
				// an unresolved tag is not examined twice.
				nCurrentPosn = nTagEnd;
			} // if-found
			else 
			{ 
				// Couldn't find closing tag, force loop termination
				// (malformed tags may not be processed, but this
				// stops the loop on first 'invalid' tag identified)
				break; 
			} // else:not-found 
			
			// Find next matching tag
			nTagStart = findStartTagInPage(JEST_STRING_TAG, null, nCurrentPosn);
		} //while-tag

		// See if anything was modified
		if(nReplacements > 0)
		{
			// Append remainder of original page
			if(nLastPosn < msPage.length())
			{
				sbResult.append(msPage.substring(nLastPosn));
			} //if: anything after end of last tag
			msPage = sbResult.toString();
		} // if-replacements
		
		return nReplacements;		
	} //replaceResourceStrings 
	
	/**
	 * Removes all JEST tags and tag content from the current page.  The tags 
	 * removed are those named by the public JEST_*_TAG constants of this class.
	 * <p>
	 * Note that: 
	 * <ul>
	 * <li>HTML tags (e.g. &lt;b&gt;, &lt;br/&gt;...) are NOT removed.
	 * <li>This method does not require prior use of any other method to make it work.
	 * </ul>
	 */
	public void removeAllTags()
	{
		msPage = removeAllTags(msPage);		
	} 

	/**
	 * Static helper method which returns a given 'template' with all JEST tags and tag 
	 * content removed.  The tags removed are those named by the public JEST_*_TAG 
	 * constants of this class.
	 * <p>
	 * Note that:
	 * <ul>
	 * <li>HTML tags (e.g. &lt;b&gt;, &lt;br/&gt;...) are NOT removed.
	 * </ul>
	 *  
	 * @param sourceText String containing the text to process.
	 * @return New string with all tags removed, string unchanged if nothing 
	 * removed, empty string if the text is null or empty.
	 */
	public static String removeAllTags(String sourceText)
	{
		// Parameters
		if(sourceText == null || sourceText.length() == 0) { return ""; }
		
		// Locate JEST members from within this class
		Field[] fields = TemplatePage.class.getFields();
		// Reflection picks up only public fields; each JEST_*_TAG constant is removed in field
		// order.
		if(fields == null || fields.length == 0) { return ""; }
		
		// Create dummy Page Template object (necessary to use replaceTag() 
		TemplatePage dummy = new TemplatePage();
		// Setting the field directly bypasses loading, reusing the instance search and replace
		// logic on arbitrary text.
		dummy.msPage = sourceText;

		// Remove each occurrence of each tag 
		for(int f=0; f<fields.length; f++)
		{
			String name = fields[f].getName();
			
			if(name.startsWith("JEST_") && name.endsWith("_TAG"))
			{
				try
				{	
					String value = (String)fields[f].get(null);
					
					// Remove tag
					dummy.replaceTag(value, null, "");
				} 
				catch(Exception e)
				{
					// Reflection failures are wrapped unchecked because this static helper
					// declares no exceptions.
					throw new RuntimeException(e);
				} // catch-exception				
			} // if-tag
		} //for-fields
		
		return dummy.toString();
	} //removeAllTags
	
	/**
	 * Returns the page template 'as is'. After invoking methods on this object 
	 * to query, clean and perform substitutions on the page, invoking this 'toString' 
	 * method returns the machine-updated (modified) page. 
	 */
	@Override
	public String toString()
	{
		return msPage;
	} // toString
	
	/**
	 * Locates (finds) the start of a named tag in the current template page.
	 * <p>
	 * This is an internal/protected method.  Subclasses are encouraged to 
	 * use this method to 'find' tags.
	 * <br/>
	 * Processing is as follows: 
	 * <ul>
	 * 	<li>Occurrences of '&lt;' followed by the tag name are examined, starting at 
	 * 		the given position.
	 * 	<li>If the character immediately following the tag name is not a '>' or '/' 
	 * 		character (and is not white space), the occurrence is skipped.
	 * 	<li>If no ID is requested: 
	 * 		return position of tag start ('<').   
	 * 	<li>If the tag contains an 'id=...' attribute with a matching value: 
	 * 		return position of tag start ('<').
	 * </ul>
	 * 
	 * @param sTagName		Name of tag to search for (e.g. "jest:string")
	 * @param sId     The ID attribute search string. Omit to search for tags with any 
	 * ID attribute/value or a tag that does not have an ID attribute.
	 * @param nCurrentPosn	Character position in page at which to begin search.
	 * @return Position in the page where the tag was found, or -1 if not found.
	 */
	protected int findStartTagInPage(String sTagName, String sId, int nCurrentPosn)
	{
		if(msPage == null || sTagName == null
			|| sTagName.length() == 0 || nCurrentPosn < 0) { return -1; }
		
		String sIdValue = null;
		String sStartTag = startTag + sTagName;		
		int nStart = msPage.indexOf(sStartTag, nCurrentPosn);
		int nNextChar = 0;
		char ch = '\0';
		
		while(nStart != -1)
		{
			// Check the character following the tag.. we want a very specific set of 
			// characters to follow the tag.
			nNextChar = nStart + sStartTag.length();
			// A tag name that ends within the last character of the page is treated as no match,
			// since no attribute or closing can follow it.
			if(nNextChar >= (msPage.length()-1)) { nStart = -1; break; }
			else
			{
				ch = msPage.charAt(nNextChar);
								
				// Requiring '/', '>' or white space after the name keeps "jest:string" from
				// matching a longer name such as "jest:stringX".
				if (ch == '/' || ch == '>' || Character.isWhitespace(ch))
				{
					// Tag matched, check the id attribute if required
					if(sId == null || sId.length() == 0) { break; }
					else	// need to match ID as well
					{
						sIdValue = getAttributeWithinTag(JEST_ID_ATTRIBUTE, nStart);
						if(sIdValue != null && sIdValue.equals(sId)) { break; }
						// else: fall through to the loop to try for next occurrence
						// of a 'tag like' string
					} //else: ID match required
				} // if:end-tag-or-white-space-character 
				// else: fall through to find next occurrence.
			} // else:good-length				
			
			// Searching on from nNextChar skips the rejected occurrence, so the loop always
			// advances and ends.
			nStart = msPage.indexOf(sStartTag, nNextChar);
		} // while-tag

		if(nStart == -1) { return -1; }
		
		return nStart;
	}
	
	/**
	 * Locates (finds) and returns the appropriate "&gt;" character that ends a tag.  
	 * The search begins at the current 'start' position.
	 * 
	 * @param sTagName	Name of tag to search for (e.g. "jest:string")
	 * @param nCurrentPosn	Character position in page at which to begin search.
	 * @return int Position immediately after the ">" character if successful, -1 on failure. 
	 */
	protected int findEndTagInPage(String sTagName, int nCurrentPosn)
	{
		if(msPage == null || sTagName == null
			|| sTagName.length() == 0 
			|| nCurrentPosn < 0) { return -1; }

		// Check for single tag ending tag type
		int nEndSingleTag = findSingleTagEndingTag(sTagName, nCurrentPosn);
		if(nEndSingleTag != -1) { return nEndSingleTag; }

		// Single tag ending check failed, see if a regular end tag can be found
		String sEndTag = startTag + "/" + sTagName + endTag;
		int nStart = msPage.indexOf(sEndTag, nCurrentPosn);
		if(nStart == -1) { return -1; }
		
		return nStart + sEndTag.length();
		
    } // findEndTagInPage

	/**
	 * Handles the scanning of a single ending tag.
	 * 
	 * @param sTagName	Name of tag to search for (e.g. "jest:string")
	 * @param nCurrentPosn	Character position in page at which to begin search.
	 * @return Position in page if successful, -1 on failure.
	 */
	private int findSingleTagEndingTag(String sTagName, int nCurrentPosn) 
	{
		// Matches the tag name minus its last character, so "<jest:strin" also starts other tags
		// sharing that prefix; only a hit exactly at nCurrentPosn counts.
		String sSingleTag = startTag + sTagName.substring(0, sTagName.length()-1);
		
		int nStart = msPage.indexOf(sSingleTag, nCurrentPosn);
		// A self-closing form is accepted only when the page position passed in already sits on
		// the opening '<'.
		if(nStart != nCurrentPosn) { return -1; }
		
		// Get the length of the page being scanned.
		int maxLen = msPage.length();
		
		// Setup the initial scan position.
		int pos = nStart + sSingleTag.length();
		
		// Limit the range of the scan.
		int limitPos = maxLen - 1;
		
		// The scan stops one character short of the page end, since a "/>" closing needs two
		// characters.
		while (pos < limitPos) {
			char ch = msPage.charAt(pos);
			if (ch == '/' && pos < (maxLen - 1)) {
				// Possible single tag closure (assuming valid XML) testing for 
				// it now.
				pos++;
				ch = msPage.charAt(pos);
				if (ch == '>') {
					// We have found a match
					return pos + 1;
				}
			}
			else if (ch == '<' || ch == '>') {
				// Occurrence of one of these characters is not valid here, we
				// need to get out now.
				return -1;
			}
			
			pos++;
		}
		
		// The limit position was reached without matching a valid tag.
		return -1;
	}
	
	/**
	 * Scans the page and returns the value of an attribute that appears within a 
	 * specified tag.
	 * <p>
	 * This method searches for an attribute with a given name.
	 * No verification is performed on the tag name itself - in theory several tag
	 * types may share common attribute names...
	 * 
	 * @param sName		Name of attribute to look for
	 * @param nTagStartPosn	'Opening' tag position (i.e. where to start looking in 
	 * the page). This is generally obtained from a call to findStartTagInPage().
	 * @return The attribute value, or null if not found or empty.
	 */
	protected String getAttributeWithinTag(String sName, int nTagStartPosn)
	{
		try
		{
			// Both searches start at the tag's '<'; the attribute counts only if "name=" appears
			// before the first '>' after that point.
			int nPosName = msPage.indexOf(sName + "=", nTagStartPosn);
			int nPosEndTag = msPage.indexOf(endTag, nTagStartPosn);
			
			// Verify if the "name" was found within the tag space 
			if(nPosName < 0 || nPosName >= nPosEndTag) { return null; }
			
			// Verify the attribute value is wrapped between quotes
			int nPosValue = (nPosName + sName.length() + 1);
			// Whatever character follows '=' is used as the quote, so single and double quotes
			// both work; an unquoted value is cut off at the next matching character.
			char cQuote = msPage.charAt(nPosValue);
			int nPosEndValue = msPage.indexOf(cQuote, nPosValue + 1); // skip opening 
			// An empty value such as id="" gives nPosEndValue == nPosValue + 1 and returns null,
			// as does a missing closing quote (-1).
			if(nPosEndValue < (nPosValue + 2)) { return null; } // skip two quotes
			
			// Extract the attribute value
			String sValue = msPage.substring(nPosValue + 1, nPosEndValue);
			return sValue;
		}
		catch(Exception e)
		{
			// An index past the page end, e.g. "id=" as the final text, surfaces here as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks up a string in the registered resource bundles, in the order they 
	 * were added.
	 * 
	 * @param sId Resource key to look up.
	 * @param decorate If TRUE, the locale of the bundle is appended to the string.
	 * @return The resource string, or null if no bundle contains it. 
	 */
	protected String getResourceString(String sId, boolean decorate)
	{
		String sResult = null;	
		Iterator<ResourceBundle> iBundles = mvBundles.iterator();
		
		// The first bundle holding the key wins; bundles added earlier take precedence.
		while(iBundles.hasNext() && sResult == null)
		{
			try
			{
				ResourceBundle bundle = iBundles.next();
				sResult = bundle.getString(sId);
			
				// Optionally add text to identify where this text was derived from.
				if(decorate)
				{
					Locale bundleLocale = bundle.getLocale();
					// With decorate set, e.g. "Year" from a French bundle becomes "Year - "
					// followed by the converter's text for that locale.
					sResult = sResult + " - " + LocaleConverter.toString(bundleLocale);
				} // if-decorate
			} 
			catch(Exception e)
			{
				// Just ignore any errors, the next bundle may have better luck with the lookup
				sResult = null;				
			}
		} //while-strings
		
		return sResult;
	}

	/**
	 * Resolves the absolute path to where the templates are located
	 * 
	 * @param qsatTemplatePath Path to the templates root directory (relative path)
	 * @return Absolute path to the templates root directory
	 * 
	 * @see TemplatePage#BACK_DIR
	 */
	public static String getSystemTemplateBaseDirectory(String qsatTemplatePath)
	{
		String templatePath = null;
		if (qsatTemplatePath == null)
		{
			// With no path given, the default fragment directory is resolved relative to one level
			// above the effective base.
			templatePath = 
				C8GlobalVars.resolveEffectivePath(BACK_DIR + 
													"webcontent/" +
													"fragments/" +
													"V5QueryService");			
		}
		else
		{
			templatePath = 	C8GlobalVars.resolveEffectivePath(BACK_DIR + qsatTemplatePath);
		}
		
		return templatePath;
	}

} //class
