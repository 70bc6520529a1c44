/*
 * Looks up localized message text in the xqejavamsgs resource bundle and formats it with
 * MessageFormat when arguments are given. When languageDecorator is set, the text is prefixed with
 * the bundle's locale. Static state holds a current locale and a cache map, both filled by
 * setLocale, which the static initializer calls with the JVM default locale. getString loads its
 * bundle through ResourceBundle.getBundle and does not read that map.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.messages.Message;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class StringResources
{
	private static Locale glLocale = null;
	private static String gsResourceName = "xqejavamsgs";
	public static String getGsResourceName() {
		return gsResourceName;
	}
	private static HashMap<Locale, ResourceBundle> ghResources = 
		new HashMap<Locale, ResourceBundle>();
	private static boolean languageDecorator;
	
	static {
	 setLocale(Locale.getDefault());
	}
	
	public synchronized static void setLocale(String lang, String cn)
	{
		setLocale(new Locale( lang, cn ));
	}

	public synchronized static void setLocale(Locale locale)
	{
		glLocale = locale;
		if ( !ghResources.containsKey( glLocale ) )
		{
			ResourceBundle rb = getResourceBundle( gsResourceName, glLocale);
			ghResources.put( glLocale, rb);
		}
	}

	public static String getString(Locale locale, String key, Object[] params)
	{
		try
		{
			ResourceBundle rb = getResourceBundle( gsResourceName, locale );
			String str = rb.getString( key );
		
			if ( params != null )
			{
				str =  new MessageFormat(str).format( params );
			}
		
			if ( languageDecorator )
			{
				str = "(" + LocaleConverter.toString( rb.getLocale() ) + ") " + str;
			}
		
			return str;
		}
		catch ( Exception e )
		{
			// Any failure, such as a missing key, a bad format pattern or a null locale, yields a
			// placeholder like "(Id: key, Locale: fr_FR)" instead of an exception.
			return "(Id: " + key + ", Locale: " + locale + ")";
		}
	}

	public static String getString(Locale locale, Message message)
	{
		return getString( locale, message.getId(), message.getParameters());
	}

	public static ResourceBundle getResourceBundle(String sResourceName, Locale locale)
	{
		try
		{
			ResourceBundle r = ResourceBundle.getBundle( gsResourceName, locale);
			return r;
		}
		catch ( Exception e ) 
		{
			// Wraps a lookup failure in an unchecked exception that carries only the message text,
			// using the word NullPointerException when there is no message.
			if (e.getMessage() == null)
			{
				throw new RuntimeException( "NullPointerException" );
			}
			else
			{
				throw new RuntimeException( e.getMessage() );
			}
		}
	}
}
