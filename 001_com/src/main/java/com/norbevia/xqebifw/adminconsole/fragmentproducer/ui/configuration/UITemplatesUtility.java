package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.jest.TemplatePage;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;

public class UITemplatesUtility
{
	/**
	 * A null base directory falls back to the system template directory with no template set.
	 */
	public static TemplatePage loadTemplatePage(String templateBaseDirectory, String templateFileName) throws IOException
	{
		String sBaseDirectory = null;
		if (templateBaseDirectory != null)
		{
			sBaseDirectory = templateBaseDirectory;
		}
		else
		{
			sBaseDirectory = TemplatePage.getSystemTemplateBaseDirectory(null);
		}
		TemplatePage tp = new TemplatePage();
		tp.setBaseDirectory(sBaseDirectory);
		tp.loadTemplate(templateFileName);
		return tp;
	}

	/**
	 * The same for a StringBuffer, as the metric and configuration pages pass one; the result is
	 * a new buffer holding the filled text, and null or empty input is returned unchanged.
	 */
	public static StringBuffer replaceCommonsBasicScripts(WebKit webKit, StringBuffer scriptedTextBuffer) throws IOException
	{
		if (scriptedTextBuffer == null || scriptedTextBuffer.length() == 0)
		{
			return scriptedTextBuffer;
		}
		return new StringBuffer(replaceCommonsBasicScripts(webKit, new StringBuilder(scriptedTextBuffer)));
	}

	/**
	 * Fills the $SKIN$, $WEB$, $CGI$, $FRAGMENT_URL$ and $LANGUAGE$ tags in place and returns the
	 * same buffer.
	 */
	public static StringBuilder replaceCommonsBasicScripts(WebKit webKit, StringBuilder scriptedTextBuffer) throws IOException
	{
		if (scriptedTextBuffer == null || scriptedTextBuffer.length() == 0)
		{
			return scriptedTextBuffer;
		}

		// replace $SKIN$
		String skin = webKit.getSkin();
		if (skin == null || skin.length() == 0)
		{
			skin = UITemplateConstants.DEFAULT_SKIN;
		}
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_SKIN, skin, scriptedTextBuffer);

		// replace $WEB$
		String webRootPath = webKit.getWebContentRoot();
		if (webRootPath == null || webRootPath.length() == 0)
		{
			webRootPath = UITemplateConstants.DEFAULT_WEB_ROOT;
		}
		// Backslashes become forward slashes, so "C:\c8\webcontent" becomes "C:/c8/webcontent".
		webRootPath = webRootPath.replaceAll("\\\\", "/"); // $NON-NLS-1$ //$NON-NLS-2$
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_WEB_ROOT, webRootPath, scriptedTextBuffer);

		// replace $CGI$
		URL cgiURL = webKit.getCGIUrl();
		String cgiURLString = null;
		if (cgiURL == null)
		{
			cgiURLString = null;
		}
		else
		{
			cgiURLString = cgiURL.toExternalForm();
		}
		// A missing CGI URL removes the tag, since null is replaced by "".
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_CGI, cgiURLString, scriptedTextBuffer);

		// replace $FRAGMENT_URL$
		URL pageURL = webKit.getFragmentURL();
		String pageURLString = null;
		if (pageURL == null)
		{
			pageURLString = null;
		}
		else
		{
			pageURLString = pageURL.toExternalForm();
		}
		scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_FRAGMENT_URL, pageURLString, scriptedTextBuffer);

		// replace $LANGUAGE$

		Locale productLocale = webKit.getProductLocale();
		// Without a product locale the $LANGUAGE$ tag stays in the text.
		if (productLocale != null)
		{
			scriptReplaceAll(UITemplateConstants.SCRIPT_PLACE_LANGUAGE, LocaleConverter.getLanguage(productLocale), scriptedTextBuffer);
		}
		return scriptedTextBuffer;
	}

	/**
	 * Replace all occurrences of the script pattern by the corresponding scriptValue Pattern $[A-Z,_]+$ :
	 * <LI>ex. replaceScriptAll("$WEB$", "/norbevia/sample", buffer)</LI>
	 * 
	 * @param scriptPattern
	 * @param scriptValue
	 * @param scriptedTextBuffer
	 * @return The updated buffer.
	 */
	public static StringBuilder scriptReplaceAll(String scriptPattern, String scriptValue, StringBuilder scriptedTextBuffer)
	{
		if (scriptedTextBuffer == null || scriptedTextBuffer.length() == 0)
		{
			return scriptedTextBuffer;
		}
		String value = null;
		if (scriptValue == null)
		{
			value = ""; // $NON-NLS-1$
		}
		else
		{
			value = scriptValue;
		}

		int scriptLen = scriptPattern.length();
		// Searching resumes one character after each replacement start, so a value containing the
		// tag can be matched again inside itself; an empty value makes later tags shift back onto
		// pos and the next search still finds them.
		for (int pos = 0; (pos = scriptedTextBuffer.indexOf(scriptPattern, pos)) > -1; pos++)
		{
			scriptedTextBuffer.replace(pos, pos + scriptLen, value);
		}
		return scriptedTextBuffer;
	}

	/**
	 * Replace all occurrences of the script pattern by the corresponding scriptValue Pattern $[A-Z,_]+$ :
	 */
	public static String scriptReplaceAll(String scriptPattern, String scriptValue, String scriptedText)
	{
		if (scriptedText == null || scriptedText.length() == 0)
		{
			return scriptedText;
		}

		StringBuilder scriptedTextBuffer = new StringBuilder(scriptedText);
		scriptedTextBuffer = scriptReplaceAll(scriptPattern, scriptValue, scriptedTextBuffer);
		return scriptedTextBuffer.toString();
	}

	/**
	 * Removes all template script tags from the text
	 * 
	 * @param scriptedText Text to clean
	 * @return The text without script tags, or an empty string for null or empty text
	 */
	public static String removeScriptTags(String scriptedText)
	{
		// Strips every unreplaced tag; null or empty input gives "" rather than null.
		if (scriptedText == null || scriptedText.length() == 0)
		{
			return ""; // $NON-NLS-1$
		}

		Matcher matcher = UITemplateConstants.SCRIPT_PATTERN.matcher(scriptedText);
		String scriptFreeText = matcher.replaceAll(""); // $NON-NLS-1$
		return scriptFreeText;
	}
}
