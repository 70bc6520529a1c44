package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.adminconsole.fragmentproducer.jest.TemplatePage;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;

public class UITemplatesUtility
{
    
	/**
	 * A null base directory falls back to the system template directory.
	 */
	public static TemplatePage loadTemplatePage(final String templateBaseDirectory, final String templateFileName) throws IOException
	{
		String sBaseDirectory = null;
		if (templateBaseDirectory != null)
			sBaseDirectory = templateBaseDirectory;
		else
			sBaseDirectory = TemplatePage.getSystemTemplateBaseDirectory(null);
		TemplatePage tp = new TemplatePage();
		tp.setBaseDirectory(sBaseDirectory);
		tp.loadTemplate(templateFileName);
		return tp;
	}
	
	/**
	 * Edits the given buffer in place and returns that same buffer; null or empty input is
	 * returned unchanged.
	 */
	public static StringBuffer replaceCommonsBasicScripts(final WebKit webKit,final StringBuffer scriptedTextBuffer) throws IOException
	{
		// Check the input scripted text.
		if (scriptedTextBuffer == null || scriptedTextBuffer.length() == 0)
			return scriptedTextBuffer;
		
		// Replace SKIN
		String skin = webKit.getSkin();
		if (skin == null || skin.length() == 0)
			skin = UITemplateConstants.DEFAULT_SKIN;
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_SKIN, skin, scriptedTextBuffer);
		
		// Replace WEB ROOT
		String webRootPath = webKit.getWebContentRoot();
		// An empty or missing web root falls back to DEFAULT_WEB_ROOT.
		if (webRootPath == null || webRootPath.length() == 0)
			webRootPath = UITemplateConstants.DEFAULT_WEB_ROOT;
		// We need a URL path here, not a local file system path (i.e.  "c:\xyz.doc => file:///c:/xyz.doc")
		webRootPath = webRootPath.replaceAll("\\\\", "/"); 
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_WEB_ROOT, webRootPath, scriptedTextBuffer);

		// Replace CGI URL.
		// (Replaced with an empty string if not available.)
		URL cgiURL = webKit.getCGIUrl();
		String cgiURLString = null;
		if (cgiURL == null)
			cgiURLString = null;
		else
			cgiURLString = cgiURL.toExternalForm();
		// A null URL string is replaced by "", which removes the placeholder.
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_CGI, cgiURLString, scriptedTextBuffer);

		// Replace FRAGMENT URL.
		// (Replaced with an empty string if not available.)
		URL pageURL  = webKit.getFragmentURL();
		String pageURLString  = null;
		if (pageURL == null)
			pageURLString  = null;
		else		
			pageURLString  = pageURL.toExternalForm();
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_FRAGMENT_URL,pageURLString,scriptedTextBuffer);

		// Replace the product locale. 
		Locale productLocale = webKit.getProductLocale();
		// Without a product locale, $LANGUAGE$ is left in the text.
		if (productLocale != null)
			scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_LANGUAGE,productLocale.getLanguage(),scriptedTextBuffer);
		
		return scriptedTextBuffer;
	}
	
	
	/**
	 * Replaces every occurrence in place. A null value is treated as "", which removes the
	 * pattern.
	 */
	public static StringBuffer scriptReplaceAll(final String scriptPattern, final String scriptValue, final StringBuffer scriptedTextBuffer)
	{
		// Check the input scripted text.
		if (scriptedTextBuffer == null || scriptedTextBuffer.length() == 0)
			return scriptedTextBuffer;

		String value = null;
		if (scriptValue == null)
			value = "";
		else 
			value = scriptValue;

		// After a replacement, pos++ resumes the search one past the start of the inserted value.
		// With an empty value it skips one character of the text that follows.
		int scriptLen = scriptPattern.length();
		// Replace every occurrence of the script pattern.
		for (int pos = 0; (pos = scriptedTextBuffer.indexOf(scriptPattern, pos)) > -1; pos++)
			scriptedTextBuffer.replace(pos, pos + scriptLen, value);
		
		return scriptedTextBuffer;
	}
	
	/**
	 * String form: copies the text into a buffer, so the caller's string is not changed.
	 */
	public static String scriptReplaceAll(final String scriptPattern, final String scriptValue, final String scriptedText)
	{
		// Check the input scripted text.
		if (scriptedText == null || scriptedText.length() == 0)
			return scriptedText;
		
		StringBuffer scriptedTextBuffer = new StringBuffer(scriptedText);
		scriptedTextBuffer = scriptReplaceAll(scriptPattern, scriptValue, scriptedTextBuffer);
		return scriptedTextBuffer.toString();
	}

	// ==========================================================================================================
	/**
  	 * Removes any script tags.	
	 * @param scriptedText		String [$identifier$]
	 * @return					a string that has been stripped of any data bounded by $'s.
	 */
	public static String removeScriptTags(final String scriptedText)
	{
		// Null or empty input gives "", never null.
		if (scriptedText == null || scriptedText.length() == 0)
			return "";

		Matcher matcher = UITemplateConstants.SCRIPT_PATTERN.matcher(scriptedText);
		String scriptFreeText = matcher.replaceAll("");
		return scriptFreeText;
	}
}
