package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqebifw.adminconsole.fragmentproducer.jest.TemplatePage;

import java.net.URL;
import java.util.Locale;

/**
 * Standard web parameters
 */
public class WebKit implements Cloneable
{
     private String mxmlFullBiBusHeader;

     public String getFullBiBusHeaderXML()
     {
         return mxmlFullBiBusHeader;
     }

     public void setFullBiBusHeaderXML(String xmlFullBiBusHeader)
     {
         mxmlFullBiBusHeader = xmlFullBiBusHeader;
     }

     private String mskin;
     /**
	  * Returns the skin parameter
	  * 
	  * @return The skin parameter
	  */
	 public String getSkin()
	 {
	     return mskin;
	 }
	 

	/**
	 * Sets the skin
	 * 
	 * @param skin The skin parameter
	 */
	 public void setSkin(String skin)
	 {
		 this.mskin = skin;
	 }

    private Locale mcontentLocale;
    /**
	 * Returns the content locale parameter
	 * 
	 * @return The content locale parameter
	 */
	 public Locale getContentLocale()
	 {
	     return mcontentLocale;
	 }
	 
	 
	 /**
	  * Sets the content locale
	  * 
	  * @param contentLocale The content locale parameter
	  */
       public void setContentLocale(Locale contentLocale)
     {
         this.mcontentLocale = contentLocale;
     }     
    private Locale mproductLocale;
    /**
	 * Returns the product locale parameter
	 * 
	 * @return The product locale parameter
	 */
	 public Locale getProductLocale()
	 {
	     return mproductLocale;
	 }

	 /**
	  * Sets the product locale
	  * 
	  * @param productLocale The product locale parameter
	  */
	 public void setProductLocale(Locale productLocale)
	 {
		 this.mproductLocale = productLocale;
	 }
     
    private String mwebContentRoot;
    /**
	 * Returns the URL to the web content root
	 * 
	 * @return A String representing the root of the C8's web content.
	 */
	 public String getWebContentRoot()
	 {
	     return mwebContentRoot;
	 }

	 /**
	 * Sets the URL to the web content root
	 * 
	 * @param webContentRoot The URL of the C8's web content.
	 */
	 public void setWebContentRoot(String webContentRoot)
	 {
		 this.mwebContentRoot = webContentRoot;
	 }
     
    private URL mcgiURL;
    /**
	 * Returns the URL of norbevia.cgi
	 * 
	 * @return The URL of norbevia.cgi appropriate for anchors and forms
	 */
	 public URL getCGIUrl()
	 {
	     return mcgiURL;
	 }
	 
	 /**
	  * Sets the URL of norbevia.cgi
	  * 
	  * @param cgiUrl The URL of norbevia.cgi appropriate for anchors and forms
	  */

        public void setCGIUrl(URL cgiUrl)
     {
         this.mcgiURL = cgiUrl;
     }     
    	
	private URL mfragmentURL;	

	/**
	* Returns the URL to the fragment.
	* 
	* @return The full URL of the fragment
	*/
	public URL getFragmentURL()
	{
	   return mfragmentURL;
	}
	
    /**
     * Caches the first lookup, so later calls ignore their qsat argument.
     */
    private String mtemplateBaseDirectory;

    /**
     * Returns the base directory for templates
     * @param qsat The template set passed to the system lookup on first call
     * 
     * @return the base directory for templates
     */
    public String getTemplateBaseDirectory(String qsat)
    {
       if (mtemplateBaseDirectory == null)
       {
          mtemplateBaseDirectory = TemplatePage.getSystemTemplateBaseDirectory(qsat);
       }
        return mtemplateBaseDirectory;
    }
}
