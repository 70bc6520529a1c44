/*
 * A mutable holder for per-request rendering settings: skin, locales, web root, CGI and fragment
 * URLs, bus header XML and template directory. UITemplatesUtility.replaceCommonsBasicScripts reads
 * it to fill template placeholders. Most values are set from outside through setters, but the
 * template base directory is filled lazily by its own getter.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.adminconsole.fragmentproducer.jest.TemplatePage;

import java.net.URL;
import java.util.Locale;

public class WebKit implements Cloneable
{
	private String mxmlFullBiBusHeader; // Example: "<biBusHeader><BRSVar name=\"CAM_passport\"  value=\"xxxxxxxxx\"
	// name=\"originClientFullName\" value=\"LocalHost: ::\" />...</biBusHeader>"
	private String mskin; // Example: corporate
	/**
	 * The content and product locales are stored separately; the WebParameters constructor sets
	 * both to the same default locale.
	 */
	private Locale mcontentLocale; // Example: en-us
	private Locale mproductLocale; // Example: en-us
	private String mwebContentRoot; // Example: http://host:port/reportnet/
	private URL mcgiURL; // Example: http://host:port/reportnet/ATI.cgi/
	private URL mfragmentURL; // Example: http://host:port/reportnet/...
	private String mtemplateBaseDirectory; // File path (local file system): Templates base directory

	public WebKit() {
	}

	public String getFullBiBusHeaderXML() {
		return this.mxmlFullBiBusHeader;
	}

	public void setFullBiBusHeaderXML(final String xmlFullBiBusHeader) {
		this.mxmlFullBiBusHeader = xmlFullBiBusHeader;
	}

	public void setSkin(final String skin) {
		this.mskin = skin;
	}

	public String getSkin() {
		return this.mskin;
	}

	public void setContentLocale(final Locale contentLocale) {
		this.mcontentLocale = contentLocale;
	}

	public Locale getContentLocale() {
		return this.mcontentLocale;
	}

	public Locale getProductLocale() {
		return this.mproductLocale;
	}
	public void setProductLocale(Locale productLocale) {
		this.mproductLocale = productLocale;
	}

	public String getWebContentRoot() {
		return this.mwebContentRoot;
	}

	public void setWebContentRoot(final String webContentRoot) {
		this.mwebContentRoot = webContentRoot;
	}

	/**
	 * May be null, in which case template replacement puts an empty string in place of $CGI$.
	 */
	public URL getCGIUrl() {
		return this.mcgiURL;
	}

	public void setCGIUrl(final URL cgiUrl) {
		this.mcgiURL = cgiUrl;
	}

	public URL getFragmentURL() {
		return this.mfragmentURL;
	}

	public String getTemplateBaseDirectory(final String qsatTemplate) {
		// Resolved once and then cached: the argument only matters while the field is still null,
		// and later calls return the stored path whatever they pass.
		if (this.mtemplateBaseDirectory == null)
			this.mtemplateBaseDirectory = TemplatePage.getSystemTemplateBaseDirectory(qsatTemplate);
		return this.mtemplateBaseDirectory;
	}
	

}
