package com.ibm.jndisp;

import com.ibm.jndisp.zalnenex.Client;
import com.ibm.jndisp.exception.JNDIConfigurationException;
import com.ibm.jndisp.exception.JNDIExceptionHelper;
import com.ibm.jndisp.exception.JNDINamingException;
import com.ibm.jndisp.message.JNDIMessage;
import com.ibm.jndisp.message.JNDIMessageHandler;
import com.ibm.jndisp.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * State and helpers shared by the context implementations: environment handling, escaping,
 * password-key protection and the operations that are not supported.
 */
public abstract class JNDICommonUtils {
	protected final static String VERSION = "9.5.2.0";
	protected Hashtable env;
	protected static final String UNKNOWN_CLASS_STRING = "Unknown";
	protected static final String CONTEXT_CLASS_STRING = "javax.naming.Context";
	protected static final String MAP_CLASS_STRING = "java.util.Map";
	/**
	 * Static initialisers run in textual order. The cache fields declared further down have no
	 * initialiser, so the values stored here are not reset. A missing class makes initialisation
	 * of this class fail.
	 */
	protected static final String BYTEREF_CLASS_STRING = JNDICommonUtils.byteArrayRefClass == null ? (JNDICommonUtils.byteArrayRefClass = classForName("com.ibm.jndisp.util.ByteArrayRef")).getName() : JNDICommonUtils.byteArrayRefClass.getName();
	protected static final String TEXTREF_CLASS_STRING = JNDICommonUtils.textArrayRefClass == null ? (JNDICommonUtils.textArrayRefClass = classForName("com.ibm.jndisp.util.TextArrayRef")).getName() : JNDICommonUtils.textArrayRefClass.getName();


	public static final String ENV_SUPPORTED_LOCALES = "supported_locales";
	public static final String ENV_VERSION = "version";

	public static final String MESSAGE_HANDLER = "message_handler";

	/**
	 * This handler is static and replaced by every init, so the locale of the most recently
	 * initialised context applies to all instances.
	 */
	public static JNDIMessageHandler messageHandler = null;

	protected static final String ENCODING = "encoding";
	protected static final String MAP_CLASS = "jndimapclass";

	protected static final String DEFAULT_ENCODING = "UTF-8";
	protected static final String LOCALE = "locale";

	static protected JNDIMessage msg = new JNDIMessage();
	static protected Client client = new Client();

	// Map implementation used for new maps, HashMap by default
	static protected Class mapClass = ((JNDICommonUtils.hashMapClass == null) ? (JNDICommonUtils.hashMapClass = classForName("java.util.HashMap")) : JNDICommonUtils.hashMapClass);

	// Used to create an empty Map for reading properties into
	protected static Map getNewMap() {
		try {
			// The map class needs an accessible no-argument constructor. If it has none, the stack
			// trace is printed and null is returned.
			return (Map)mapClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected CompositeName rootLevel;

	/**
	 * Character-reference forms, so a written value never holds a literal '=', CR or LF.
	 */
	private static final String ESCAPED_EQUALS_SIGN = "&#061;";
	private static final String ESCAPED_NEWLINE = "&#010;";
	private static final String ESCAPED_RETURN = "&#013;";
	
	private static final String ESCAPED_BACKSLASH = "%5c";
	private static final String ESCAPED_FWDSLASH = "%2f";
	
	public static final String PROTECTED_SUFFIX = ".protected";
    public static final String PASSWORD_SUFFIX = "password";
    
    public static final int PROTECTED_SUFFIX_LEN = PROTECTED_SUFFIX.length();
    public static final int PASSWORD_SUFFIX_LEN = PASSWORD_SUFFIX.length();
    
    public final static String COMMENT_PREFIX = "#";
	
	

	protected void init() throws NamingException {

		// Get supported locale from the environment
		// and ensure environment has a locale setting
		Locale locale = getLocale();
		// This must run before setEncoding, so that an invalid encoding is reported through a
		// handler using this locale. env must be non-null.
		setLocale(locale);

		// Get encoding and ensure environment has proper setting
		String encoding = getEncoding();
		setEncoding(encoding);

		setMessageListener(env);
		setClientInfo(env);

		setMapClass(env);

		// initialize JNDIExceptionHelper with supported and default locale.
		List supportedLocales = getSupportedLocales();

		JNDIExceptionHelper.init((Locale[])
			supportedLocales.toArray(new Locale[supportedLocales.size()]), locale);
	}

    // Checks to see if a map class is specified
    protected void setMapClass(Hashtable env) {
        // A null env keeps the current map class. Only a Class object that implements Map is
        // taken; anything else is ignored without error, and the change affects every instance.
        if (env == null)
            return;

        Object mapClass = env.get(MAP_CLASS);

        if (mapClass instanceof Class) {
            Class clazz = (Class)mapClass;

            if (((mapInterfaceClass == null) ? (mapInterfaceClass = classForName("java.util.Map")) : mapInterfaceClass).isAssignableFrom(clazz))
                // the specified class is a subtype of java.util.Map
                // ok to use as a map class
                JNDICommonUtils.mapClass = clazz;
        }
    }

	// Make sure we have a valid encoding
	protected void setEncoding(String encoding) throws NamingException {

		// Confirm we are dealing with a non-null Encoding
		if (encoding == null)
			encoding = DEFAULT_ENCODING;

		// Test it for validity
		try {
			// Decoding an empty array checks that the charset name is supported without any other
			// effect.
			new String(new byte[0], encoding);
		} catch (UnsupportedEncodingException e) {
			NamingException ne = new JNDIConfigurationException(-965,
				new String[] { encoding}, messageHandler);
			ne.setRootCause(e);
			throw ne;
		}

		// Add to the environment
		env.put(ENCODING, encoding);

	}

	// Get the encoding from the environment
	protected String getEncoding() {
		String encoding = (String)env.get(ENCODING);

		if (encoding == null)
			encoding = DEFAULT_ENCODING;

		return encoding;
	}

	// Used to ensure the messageHandler is set-up using a valid Locale.
	protected void setLocale(Locale locale) {
		// messageHandler is static
		messageHandler = new JNDIMessageHandler(locale);
	}

	// Get the Locale that best matches the locale of
	// the enviroment.  If no information is available,
	// the default Locale is used.
	protected Locale getLocale() {
		Object localeEnv = env.get(LOCALE);

		if (localeEnv instanceof Locale)
			return (Locale)localeEnv;
		else if (localeEnv != null && localeEnv instanceof String) {
			String localeStr = (String)localeEnv;

			// look for specific 'locale' property in the env
			// e.g. en_US
			String[] splitLocale = localeStr.split("_");
			if(splitLocale.length == 1){
				return new Locale(splitLocale[0]);
			}
			else if(splitLocale.length == 2){
				return new Locale(splitLocale[0], splitLocale[1]);
			}
			else if(splitLocale.length == 3){
				return new Locale(splitLocale[0], splitLocale[1], splitLocale[2]);
			}
			else{
				return Locale.getDefault();
			}
		}
		// no specific 'locale' given, return default
		else
			return Locale.getDefault();
	}

	// Sets (replaces) the message listener from the environment.
	protected void setMessageListener(Map env) {
		msg.setListener(env);
	}

	protected void setClientInfo(Map env) {
		client.setClient(env);
	}

	public static String unescape(String value, StringBuffer out) {
		return unescape (value, out, false);
	}
	
	/**
	 * Returns the unescaped version of the value.
	 * What this method really does is replace occurrences of the special
	 * escape sequences with their "real" character:
	 * <code>&#061;</code> which is replaced by an '='
	 * <code>&#010;</code> which is replaced by a newline
	 * <code>&#013;</code> which is replaced by a return
	 * and, if unescapeBackSlash is true only,
	 * <code>%2f</code> which is replaced by a /
	 * <code>%5c</code> which is replaced by a \
	 */
	public static String unescape(String value, StringBuffer out, boolean unescapeBackSlash){
		if(value == null)
			return  null;
		// This is the fast path: with nothing to decode, the input is returned as is and out is
		// left untouched.
		if(value.indexOf('&') == -1){
			if(!unescapeBackSlash){
				return  value;
			}
			else if(value.indexOf(ESCAPED_BACKSLASH) == -1 && value.indexOf(ESCAPED_FWDSLASH) == -1){
				return  value;	
			}
		}
		// out is reused scratch whose previous contents are discarded. The result is a new String,
		// so later reuse of the buffer does not change it.
		out.setLength(0);
		char c;
		char [] in = value.toCharArray();
		for(int i=0; i < in.length; i++){

			c = in[i];

			// some parsers don't like "&"
			if(c == '&') {
				// Matching is case-sensitive. An '&' that starts no known sequence is copied
				// literally, while "a&#061;b" becomes "a=b".
				if(value.regionMatches(false, i, ESCAPED_EQUALS_SIGN, 0, ESCAPED_EQUALS_SIGN.length())) {
					c = '=';
					// The minus one accounts for the loop's own i++, which then steps past the
					// last character of the sequence.
					i += ESCAPED_EQUALS_SIGN.length() -1 ;
				}
				else if(value.regionMatches(false, i, ESCAPED_NEWLINE, 0, ESCAPED_NEWLINE.length())) {
					c = '\n'; // newline
					i += ESCAPED_NEWLINE.length() -1 ;
				}
				else if(value.regionMatches(false, i, ESCAPED_RETURN, 0, ESCAPED_RETURN.length())) {
					c = '\r'; // return
					i += ESCAPED_RETURN.length() -1 ;
				}
			}
			if(unescapeBackSlash == true){
				// Percent sequences are also case-sensitive, so "%5C" is left undecoded.
				if(c == '%') {
					if(unescapeBackSlash && value.regionMatches(false, i, ESCAPED_BACKSLASH, 0, ESCAPED_BACKSLASH.length())) {
						c = '\\';
						i += ESCAPED_BACKSLASH.length() -1 ;
					}
					else if(unescapeBackSlash && value.regionMatches(false, i, ESCAPED_FWDSLASH, 0, ESCAPED_FWDSLASH.length())) {
						c = '/';
						i += ESCAPED_FWDSLASH.length() -1 ;
					}
				}
			}
			out.append(c);
		}

		value = out.toString();
		return (value);
	}
	/**
	 * Returns the escaped version of the value.
	 * What this method really does is replace occurrences of specific characters
	 * with their escaped sequences.  Currently, there are ***only three*** characters
	 * which are escaped in this way:
	 * <ul>
	 * <li> <code>'='</code> which is replaced by the sequence <code>&#061;</code>
	 * <li> '\n'</code> which is replaced by the sequence <code>&#010;</code>
	 * <li> '\r'</code> which is replaced by the sequence <code>&#013;</code>
	 * </ul>
	 */
	public static String escape(String value, StringBuffer out) {
		return escape(value, out, false);
	}

	// Also escapes \ and / when escapeBackSlash is true
	public static String escape(String value, StringBuffer out, boolean escapeBackSlash) {
		if(value == null)
			return null;
		// With the same flag, every character that unescape decodes is encoded here.
		out.setLength(0);
		char [] in = value.toCharArray();
		for(int i=0; i < in.length; i++){
			switch(in[i]) {
			case '=':
				out.append(ESCAPED_EQUALS_SIGN);
				break;
			case '\n': // newline
				out.append(ESCAPED_NEWLINE);
				break;
			case '\r': // return
				out.append(ESCAPED_RETURN);
				break;
			case '\\': // backslash
				if(escapeBackSlash) {
					out.append(ESCAPED_BACKSLASH);
				}
				else {
					out.append(in[i]);
				}
				break;
			case '/': // fwdslash
				if(escapeBackSlash) {
					out.append(ESCAPED_FWDSLASH);
				}
				else {
					out.append(in[i]);
				}
				break;	
			default:
				out.append(in[i]);
				break;
			}
		}
		return (out.toString());
	}

	/**
	 * This function makes any key which ends in "password" protected by
	 * encoding its value and adding ".protected" to its key.  The protection is
	 * done via base64 encoding, not via real encryption.  Keys which already end
	 * in ".protected" are left as they are.
	 */
    protected Map protectPasswordKeys(Map map) {
		// Keys are read from the original map while the copy is changed, so iterating does not see
		// the changes. The copy is made only on the first match; with no match the same map
		// instance is returned.
		Iterator iter = map.keySet().iterator();
		Map clonedMap = null;
		while (iter.hasNext()) {
			String key = (String)iter.next();

			// The match ignores case, so "DbPassword" becomes "DbPassword.protected". A key ending
			// in ".protected" does not end in "password" and is left alone.
			if (key.toLowerCase(Locale.ENGLISH).endsWith(PASSWORD_SUFFIX)) {
				if (clonedMap == null)
					clonedMap = cloneMap(map, mapClass);
				try {
					// replace map entry with the protected entry.

				    Base64 encoder = new Base64();
				    String value = encoder.encode((String)map.get(key));
					clonedMap.put(key + PROTECTED_SUFFIX, value);
				} finally {
					// The plain key is removed, so the copy keeps only the protected form.
					clonedMap.remove(key);
				}
			}
		}
		return clonedMap != null ? clonedMap : map;
    }

	/* This function ***UNProtects*** any key which ends in ".protected" using
	 * base64 decoding.
	 */
    protected Map unprotectPasswordKeys(Map map) throws IOException {
		Iterator iter = map.keySet().iterator();
		Map clonedMap = null;
		while (iter.hasNext()) {
			String key = (String)iter.next();
			String loweredKey = key.toLowerCase(Locale.ENGLISH);
			// The suffix is stripped by length, so "db.password.PROTECTED" becomes "db.password".
			if (loweredKey.endsWith(PROTECTED_SUFFIX)) {
				if (clonedMap == null)
					clonedMap = cloneMap(map, mapClass);
				try {
					// replace map entry with the unprotected entry.
				    Base64 decoder = new Base64();
					String unprotectedKey = key.substring(0,key.length() - PROTECTED_SUFFIX.length());
				    String value = decoder.decode((String)map.get(key));
					clonedMap.put(unprotectedKey, value);
				} finally {
					clonedMap.remove(key);
				}
			}
		}
		return clonedMap != null ? clonedMap : map;
    }

	protected Map cloneMap(Map map, Class clazz) {
		if (map == null)
			return null;
		try {
			// clone is looked up on clazz but invoked on map. If map is not a clazz instance,
			// invoke fails and the copy falls back to a fresh clazz instance. Both ways the copy
			// is shallow, and null is returned if both fail.
			Method cloneMethod = clazz.getMethod("clone");
			Map clonedMap = (Map)cloneMethod.invoke(map, null);
			return clonedMap;
		} catch (Exception e) {
		}

		try {
			Map clonedMap = (Map)clazz.newInstance();
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				clonedMap.put(key, map.get(key));
			}
			return clonedMap;
		} catch (Exception e) {
		}

		return null;
	}

	public Hashtable getEnvironment() throws NamingException {
		// Callers get a copy, so their changes do not reach env; the locales and version are added
		// to the copy only.
		Hashtable environment = (Hashtable)env.clone();

		// Add in the current supported locales
		environment.put(ENV_SUPPORTED_LOCALES, getSupportedLocales());
		environment.put(ENV_VERSION, VERSION);

		return environment;
	}

	private List getSupportedLocales() {
		List locales = new ArrayList();

		locales.add(new Locale("ar"));
		locales.add(new Locale("cs"));
		locales.add(new Locale("de"));
		locales.add(new Locale("el"));
		locales.add(new Locale("en"));
		locales.add(new Locale("es"));
		locales.add(new Locale("fr"));
		locales.add(new Locale("hu"));
		locales.add(new Locale("it"));
		locales.add(new Locale("iw"));
		locales.add(new Locale("ja"));
		locales.add(new Locale("ko"));
		locales.add(new Locale("pl"));
		locales.add(new Locale("pt", "BR"));
		locales.add(new Locale("ru"));
		locales.add(new Locale("tr"));
		locales.add(new Locale("zh", "CN"));
		locales.add(new Locale("zh", "TW"));

		return locales;
	}

	public void close() throws NamingException {
		JNDIExceptionHelper.destroy();
	}

	public Object addToEnvironment(String propName, Object propVal)
		throws NamingException {

		// A null name or value is rejected. The previous value is read first, and an invalid
		// encoding throws before env is changed.
		if (propName != null && propVal != null) {
			Object prevVal = env.get(propName);

			// is it the encoding propName?
			// It exactly matches ENCODING property
			if (propName.equals(ENCODING)) {
				// perform proper initialization for encoding
				setEncoding((String)propVal);
			} else
				env.put(propName, propVal);

			return prevVal;
		}

		throw new JNDINamingException(-905, messageHandler);
	}

	public Object removeFromEnvironment(String propName )
		throws NamingException
	{
		if (propName == null) {
			throw new JNDINamingException(-905, messageHandler);
		}

		// The encoding cannot be removed, so env always holds one after init.
		if (propName.equals(ENCODING)) {
			throw new JNDIConfigurationException(-964, messageHandler);
		}

		return env.remove(propName);
	}

	public String getNameInNamespace() throws NamingException {
		return rootLevel.toString();
	}

	public Object lookupLink(String name) throws NamingException {
		// not supported at this time
		throw new JNDINamingException(-903, messageHandler);
	}

	public Object lookupLink(Name name) throws NamingException {
		// not supported at this time
		throw new JNDINamingException(-903, messageHandler);
	}

	public NameParser getNameParser(String path) throws NamingException {
		return new JNDINameParser();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return new JNDINameParser();
	}

	public String composeName(String name, String prefix) throws NamingException {
		// not supported at this time
		throw new JNDINamingException(-903, messageHandler);
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// not supported at this time
		throw new JNDINamingException(-903, messageHandler);
	}

	// cached class objects, loaded on first use
	static Class byteArrayRefClass;
	static Class textArrayRefClass;
	static Class hashMapClass;
	static Class mapInterfaceClass;

	static Class classForName(final String name) {
		try {
			try {
				return Class.forName(name);
			}
			catch (ClassNotFoundException e) {
				// ClassNotFoundException is turned into an unchecked error, so static initialisers
				// can call this method.
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
		}
		catch (Throwable t) {
			throw rethrow0(t);
		}
	}
	/**
	 * T erases to Throwable, so the cast does nothing and t is thrown as is, even when checked.
	 * The throw at the call site is never reached; it only lets the method end without a return.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> java.lang.RuntimeException rethrow0(Throwable t) throws T { throw (T) t; }

}
