package com.norbevia.xqe.adminconsole.fragmentproducer.jest;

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
 * Used to form complete pages by editing an HTML or JSP template. The template
 * can contain various HTML/JSP tags defined below, which are replaced as
 * follows: <li> each &lt;jest:content id="whatever"&gt; tag is replaced with
 * the string provided by the caller or an empty string if none is provided.
 * Multiple &lt;jest:content&gt; tags with the same id value will all be
 * replaced with the same value. <li> each &lt;jest:string id="whatever"&gt; tag
 * is replaced with the resource string whose key is "whatever".
 * 
 *
 * @see <code>setPage, addResourceBundle, replaceTag, replaceResourceStrings</code>
 *      methods.
 */
public class TemplatePage {
    /**
     * Relative path prefix pointing to the parent directory.
     */
    public final static String BACK_DIR = "../";

    /**
     * The jest:content tag in the HTML file.
     */
    public static final String JEST_CONTENT_TAG = "jest:content";

    /**
     * The jest:string tag in the HTML file.
     */
    public static final String JEST_STRING_TAG = "jest:string";

    /**
     * The attribute for the id value of the jest:content tag.
     */
    public static final String JEST_ID_ATTRIBUTE = "id";

    /**
     * The base directory for all pages in the system.
     */
    protected String msBaseDirectory = null;

    /**
     * The current locale.
     */
    protected Locale mlocale = null;

    /**
     * The HTML page with tags defined above, which are replaced as described
     * above.
     */
    protected String msPage = null;

    /**
     * The resource bundles used for the jest:string tags.
     */
    protected Vector<ResourceBundle> mvBundles = null;

    /**
     * used when finding tag boundaries.
     */
    private static String startTag = "<";

    /**
     * used when finding tag boundaries.
     */
    private static String endTag = ">";

    /**
     * Constructor 1
     */
    public TemplatePage() {
        // Starts with the JVM default locale, which setLocale may later replace.
        mlocale = Locale.getDefault();
        mvBundles = new Vector<ResourceBundle>();
    }// end of constructor 1

    /**
     * Returns the current page.
     * 
     * @return The current page.
     */
    public String getPage() {
        return msPage;
    }// end of getPage

    /**
     * Sets the current page.
     * 
     * @param sPage
     *            The page.
     */
    public void setPage(String sPage) {
        msPage = sPage;
    }// end of setPage

    /**
     * Adds the specified resource bundle to the list of bundles. The first
     * bundle added has priority when getting strings for the
     * <code>jest:string</code> tags.
     * 
     * @param bundle
     *            The new bundle.
     */
    public void addResourceBundle(ResourceBundle bundle) {
        mvBundles.add(bundle);
    }// end of addResourceBundle

    /**
     * Sets the base directory for this class.
     * 
     * @param sBaseDirectory
     *            The base directory for this class.
     */
    public void setBaseDirectory(String sBaseDirectory) {
        // Normalizes backslashes to forward slashes and appends a trailing slash, so that
        // loadTemplate can concatenate the relative path directly; for example "C:\tpl" becomes
        // "C:/tpl/". A null or empty directory is stored unchanged.
        String path = "/";
        String baseDirectory = sBaseDirectory;
        if (baseDirectory != null && baseDirectory.length() != 0) {
            // change "\" to "/"
            baseDirectory = baseDirectory.replaceAll("\\\\", path);

            // add trailing path sepator if needed
            if (!baseDirectory.endsWith(path)) {
                baseDirectory = baseDirectory + path;
            }
        }

        msBaseDirectory = baseDirectory;

    }// end of setBaseDirectory

    /**
     * Sets the locale for this class.
     * 
     * @param locale
     *            The locale to used.
     */
    public void setLocale(Locale locale) {
        mlocale = locale;

    }// end of setLocale

    /**
     * Loads a template into the current page. Use
     * <code>setBaseDirectory(sBaseDirectory)</code> to set the directory from
     * which this file will be read. Any replacements that had been previously
     * done on this page are lost.
     * 
     * @param sPath
     *            The path to the page to load.
     * @throws IOException
     *             if the page cannot be read.
     */
    public void loadTemplate(String sPath) throws IOException {
        String sRelativeFilePath = null;
        if (msBaseDirectory != null) {
            sRelativeFilePath = msBaseDirectory + sPath;
        } else {
            // With no base directory set, the path is resolved against the process working
            // directory.
            sRelativeFilePath = sPath + "";
        }

        File fh = new File(sRelativeFilePath);
        // The path is canonicalized before opening, so "../" segments such as BACK_DIR are
        // resolved against the file system.
        fh = new File(fh.getCanonicalPath());

        FileReader fileReader = new FileReader(fh);
        BufferedReader in = new BufferedReader(fileReader);

        StringBuffer sbResult = new StringBuffer();
        String sInputLine;

        // readLine drops line terminators, so a newline is appended after each source line.
        while ((sInputLine = in.readLine()) != null) {
            sbResult.append(sInputLine).append('\n');
        } // end of while

        // The readers are closed only on the success path; if readLine throws, they stay open.
        in.close();
        fileReader.close();
        msPage = sbResult.toString();
    }// end of loadTemplate

    /**
     * Replaces every occurrence of the specified tag with the specified id,
     * including the tag's old content, with <code>sNewContent</code>, e.g.
     * <code>&lt;jest:content id="whatever"&gt;Whatever the old content was.&lt;/jest:content&gt;</code>
     * .
     * 
     * @param sTagName
     *            Name of the tag to look for, such as
     *            <code>JEST_CONTENT_TAG</code>.
     * @param sId
     *            The id attribute of the tag, or null for any tag.
     * @param sNewContent
     *            The new content.
     * @return The number of replacements made, or 0 if none were made.
     */
    public int replaceTag(String sTagName, String sId, String sNewContent) {
        // A null replacement is treated as an empty string, which removes matched tags entirely.
        if (sNewContent == null) {
            sNewContent = "";
        }

        int nReplacements = 0;
        int nLastPosn = 0;
        int nCurrentPosn = 0;
        StringBuffer sbResult = new StringBuffer();

        int nTagStart = findStartTagInPage(sTagName, sId, nCurrentPosn);
        while (nTagStart != -1) {
            int nTagEnd = findEndTagInPage(sTagName, nTagStart);
            // A start tag with no closing form stops the scan; it and every later tag remain
            // untouched.
            if (nTagEnd == -1) {
                break;
            }
            ++nReplacements;

            sbResult.append(msPage.substring(nLastPosn, nTagStart));
            sbResult.append(sNewContent);

            // Scanning resumes after the replaced span, so content inside a replaced tag is never
            // matched again.
            nLastPosn = nTagEnd;
            nCurrentPosn = nTagEnd;

            nTagStart = findStartTagInPage(sTagName, sId, nCurrentPosn);
        } // end of while

        // The page is rebuilt only when at least one replacement happened; otherwise msPage is
        // left as the same object.
        if (nReplacements > 0) {
            if (nLastPosn < msPage.length()) {
                sbResult.append(msPage.substring(nLastPosn));
            }
            msPage = sbResult.toString();
        } // end of if

        return nReplacements;
    }// end of replaceTag

    /**
     * Replaces undecorated <code>jest:string</code> tags with the first
     * resource string in the list of resource bundles that is defined with the
     * specified key. Each &lt;jest:string id="whatever"&gt; tag is replaced
     * with the resource string whose key is "whatever".
     * 
     * @return The number of replacements made, or 0 if none were made.
     */
    public int replaceResourceStrings() {
        return replaceResourceStrings(false);
    }

    /**
     * Replaces <code>jest:string</code> tags with the first resource string
     * in the list of resource bundles that is defined with the specified key.
     * Each &lt;jest:string id="whatever"&gt; tag is replaced with the resource
     * string whose key is "whatever".
     * 
     * @param decorate
     *            Whether to append the bundle's locale to each string.
     * 
     * @return The number of replacements made, or 0 if none were made.
     */
    public int replaceResourceStrings(boolean decorate) {
        // If no resource bundles have been added, just leave...
        if (mvBundles == null) {
            return 0;
        } // end of if

        int nReplacements = 0;
        int nLastPosn = 0;
        int nCurrentPosn = 0;
        StringBuffer sbResult = new StringBuffer();

        int nTagStart = findStartTagInPage(JEST_STRING_TAG, null, nCurrentPosn);
        while (nTagStart != -1) {
            int nTagEnd = findEndTagInPage(JEST_STRING_TAG, nTagStart);
            if (nTagEnd == -1) {
                break;
            }

            String sId = getAttributeWithinTag(JEST_ID_ATTRIBUTE, nTagStart);
            if (sId != null && sId.length() > 0) {
                String sNewContent = getResourceString(sId, decorate);
                // When an id is missing or has no non-empty string in any bundle, the tag is kept
                // as-is. nLastPosn does not advance, so the tag is copied through with the
                // following text.
                if (sNewContent != null && sNewContent.length() > 0) {
                    ++nReplacements;

                    sbResult.append(msPage.substring(nLastPosn, nTagStart));
                    sbResult.append(sNewContent);

                    nLastPosn = nTagEnd;
                } // end of if replacing
            } // end of if id

            // The scan advances past every tag, whether or not it was replaced, so an unresolved
            // tag cannot cause an endless loop.
            nCurrentPosn = nTagEnd;
            nTagStart = findStartTagInPage(JEST_STRING_TAG, null, nCurrentPosn);
        } // end of while

        if (nReplacements > 0) {
            if (nLastPosn < msPage.length()) {
                sbResult.append(msPage.substring(nLastPosn));
            }
            msPage = sbResult.toString();
        } // end of if

        return nReplacements;
    }// end of replaceResourceStrings

    /**
     * Removes all tags defined in this class, that have the form
     * <code>JEST_NNNN_TAG</code>, where NNNN is the tag name described above.
     */
    public void removeAllTags() {
        msPage = removeAllTags(msPage);
    }

    /**
     * static version to remove the template tags from any page
     * 
     * @param sourceText
     *            The page text.
     * @return The page text without the template tags, or an empty string if
     *         there is no text.
     */
    public static String removeAllTags(String sourceText) {
        // If no page to process, just leave...
        if (sourceText == null || sourceText.length() == 0) {
            return "";
        } // end of if

        // Go through all of the class variables
        Field[] fields = TemplatePage.class.getFields();
        if (fields == null || fields.length == 0) {
            return "";
        } // end of if

        // A throwaway instance lets this static method reuse the instance scanning helpers on
        // arbitrary text.
        TemplatePage dummy = new TemplatePage();
        dummy.msPage = sourceText;

        // Extract the value from each "generic tag" variable
        for (int f = 0; f < fields.length; ++f) {
            String name = fields[f].getName();
            // Any public field named JEST_*_TAG is stripped automatically, so adding such a
            // constant changes what removeAllTags removes.
            if (name.startsWith("JEST_") && name.endsWith("_TAG")) {
                try {
                    String value = (String) fields[f].get(null);
                    // A null id matches every tag with that name, regardless of its id.
                    dummy.replaceTag(value, null, "");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } // end of try/catch retrieving values
            } // end of if tag

        } // end of for

        // If no field matched, the result is sourceText unchanged.
        return dummy.toString();
    }// end of removeAllTags

    /**
     * Returns the current page.
     * 
     * @return The current page.
     */
    @Override
    public String toString() {
        return msPage;
    }// end of toString

    /**
     * Finds the first start tag in the current page. To be valid, the tag name
     * must be found and it must be followed by either a >, or /, or a
     * whitespace character. If <code>sId</code> is not null, then the id value
     * must be found somewhere in the start tag.
     * 
     * @param sTagName
     *            The full tag name, such as <code>JEST_CONTENT_TAG</code>.
     * @param sId
     *            The id of the specific tag.
     * @param nCurrentPosn
     *            Current point in the page where scanning was last done.
     * @return The position in the current page where the tag was found, or -1
     *         if none could be found.
     */
    protected int findStartTagInPage(String sTagName, String sId, int nCurrentPosn) {
        // If no page, tag name, whatever, just leave...
        if (msPage == null || sTagName == null || sTagName.length() == 0 || nCurrentPosn < 0) {
            return -1;
        } // end of if data missing

        int nStart;

        String sStartTag = startTag + sTagName;
        // A plain prefix search also matches longer names; the following character check rejects
        // cases like "<jest:contentX".
        nStart = msPage.indexOf(sStartTag, nCurrentPosn);
        while (nStart != -1) {
            int nNextChar = nStart + sStartTag.length();
            // A tag name occupying the last one or two characters is treated as absent, so nothing
            // past this point is ever examined.
            if (nNextChar >= (msPage.length() - 1)) {
                nStart = -1;
                break;
            } // end of if

            char ch = msPage.charAt(nNextChar);
            if (ch == '/' || ch == '>' || Character.isWhitespace(ch)) {
                // Look for the id while we are here, if required
                if (sId == null || sId.length() == 0) {
                    break;
                } // end of if

                // The id is read from the first "id=" before the next ">", starting at the tag
                // position.
                String sIdValue = getAttributeWithinTag(JEST_ID_ATTRIBUTE, nStart);
                if (sIdValue != null && sIdValue.equals(sId)) {
                    // found it
                    break;
                } // end of if
            }

            // Continues searching from just past the tag name, so a rejected candidate is never
            // found again.
            nStart = msPage.indexOf(sStartTag, nNextChar);
        } // end of while

        if (nStart == -1) {
            return -1;
        } // end of if

        return nStart;
    }// end of findStartTagInPage

    /**
     * Finds the end tag for the tag starting at <code>nCurrentPosn</code>. The
     * start and end tag check the case where "jest:tag/>" is used in place of
     * "jest:tag>xxx</jest:tag>".
     * 
     * @param sTagName
     *            The full tag name, such as <code>JEST_CONTENT_TAG</code>.
     * @param nCurrentPosn
     *            Current point in the page where scanning begins.
     * @return The position in the current page just after the end tag, or -1
     *         if none could be found.
     */
    protected int findEndTagInPage(String sTagName, int nCurrentPosn) {
        // If no page, tag name, whatever, just leave...
        if (msPage == null || sTagName == null || sTagName.length() == 0 || nCurrentPosn < 0) {
            return -1;
        } // end of if data missing

        // Single tag, just look for the end of this tag...
        int nEndSingleTag = findSingleTagEndingTag(sTagName, nCurrentPosn);
        if (nEndSingleTag != -1) {
            return nEndSingleTag;
        } // end of if

        String sEndTag = "</" + sTagName + endTag;
        // Ok, look for the normal end of the tag
        int nStart = msPage.indexOf(sEndTag, nCurrentPosn);
        if (nStart == -1) {
            return -1;
        } // end of if

        return nStart + sEndTag.length();
    }// end of findEndTagInPage

    /**
     * Looks for a single tag, of the form &lt;jest:sometag /&gt; and returns
     * the index to the first character after the > in /&gt;.
     * 
     * @param sTagName
     *            The full tag name.
     * @param nCurrentPosn
     *            Position where the tag is expected to start.
     * @return The index to the first character after the > in /&gt;. If there
     *         isn't a valid "/>" combination after this tag, then -1 is
     *         returned.
     */
    private int findSingleTagEndingTag(String sTagName, int nCurrentPosn) {
        // Match on the tag name without its last character
        String tagName = sTagName.substring(0, sTagName.length() - 1);

        String sSingleTag = startTag + tagName;
        int nStart = msPage.indexOf(sSingleTag, nCurrentPosn);
        // Only a tag beginning exactly at nCurrentPosn qualifies; a match further on is rejected.
        if (nStart != nCurrentPosn) {
            // not found at the beginning, that just will not do
            return -1;
        } // end of if

        int maxLen = msPage.length();
        int pos = nStart + sSingleTag.length();

        // pos + 1 < maxLen so there are at least two characters left
        int limitPos = maxLen - 1;
        // Hitting any '<' or '>' first means the tag is not self-closing.
        while (pos < limitPos) {
            char ch = msPage.charAt(pos);
            if (ch == '/' && pos < (maxLen - 1)) {
                ++pos;
                ch = msPage.charAt(pos);
                if (ch == '>') {
                    ++pos; // now find char just after >
                    return pos;
                } // end of if
            } // end of if
            else if (ch == '<' || ch == '>') {
                break;
            } // end of else

            ++pos;
        } // end of while

        return -1;
    }// end of findSingleTagEndingTag

    /**
     * Finds the value of the named attribute within the tag starting at
     * <code>nTagStartPosn</code>, in the form <code>name="value"</code> or
     * <code>name='value'</code>.
     * 
     * @param nTagStartPosn
     *            Starting position of the tag which we are searching for id.
     * @param sName
     *            The name of the tag's attribute.
     * @return The id value if found (whatever is between the single or double
     *         quotes), or null if none could be found within the tag starting
     *         at <code>nTagStartPosn</code>.
     */
    protected String getAttributeWithinTag(String sName, int nTagStartPosn) {
        try {
            int nPosName = msPage.indexOf(sName + "=", nTagStartPosn);
            // Only the text up to the first '>' counts as the tag, so an attribute appearing after
            // that point is ignored.
            int nPosEndTag = msPage.indexOf(endTag, nTagStartPosn);
            if (nPosName < 0 || nPosName >= nPosEndTag) {
                // no id found in the tag
                return null;
            } // end of if

            // skip past "name=" to the opening quote
            int nPosValue = nPosName + sName.length() + 1;
            // The quote character is whatever follows "=", so id=x..x would be accepted with 'x'
            // as the delimiter.
            char cQuote = msPage.charAt(nPosValue);
            int nPosEndValue = msPage.indexOf(cQuote, nPosValue + 1);
            // Rejects an empty value, for example id="", and a value with no closing quote.
            if (nPosEndValue < (nPosValue + 2)) {
                // not found
                return null;
            } // end of if

            return msPage.substring(nPosValue + 1, nPosEndValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }// end of getAttributeWithinTag

    /**
     * Gets a String from the ResourceBundle.
     * 
     * @param sId
     *            The key of the string to get.
     * @param decorate
     *            Flag to get decorated strings
     * @return The string. Returns <code>null</code> if the string could not
     *         be found.
     */
    protected String getResourceString(String sId, boolean decorate) {
        String sResult = null;

        Iterator<ResourceBundle> iBundles = mvBundles.iterator();
        // Bundles are searched in the order they were added; the first one that defines the key
        // wins.
        while (iBundles.hasNext() && sResult == null) {
            try {
                ResourceBundle bundle = iBundles.next();
                sResult = bundle.getString(sId);
                if (decorate) {
                    Locale bundleLocale = bundle.getLocale();
                    // Decoration appends " - " and the bundle locale; for example "Save" becomes
                    // "Save - fr".
                    sResult = sResult + " - " + bundleLocale.toString();
                } // end of if decorate
            } catch (Exception e) {
                // Just leave and return null
                sResult = null;
            } // end of try/catch getting string

        } // end of while

        return sResult;
    }// end of getResourceString

    /**
     * Gets the source directory in the file system for the template files.
     * 
     * @param qsatTemplatePath
     *            The template path, or null for the default one.
     * @return The source directory for the templates.
     */
    public static String getSystemTemplateBaseDirectory(String qsatTemplatePath) {
        String templatePath = null;

        if (qsatTemplatePath == null) {
            // Both branches prefix BACK_DIR, so the result is relative to the parent of the path
            // base used by C8GlobalVars.
            templatePath = C8GlobalVars.resolveEffectivePath(BACK_DIR + "webcontent/fragments/V5QueryService");
        } else {
            templatePath = C8GlobalVars.resolveEffectivePath(BACK_DIR + qsatTemplatePath);
        }

        return templatePath;

    }// end of getSystemTemplateBaseDirectory

}
