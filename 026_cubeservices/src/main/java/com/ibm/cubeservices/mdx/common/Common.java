/*
 * Holds the server-wide state in static fields: data source, home directory, server and client
 * locales, the per-thread Session, and handles to the logging, security, communication, provider,
 * query, loader and cron components. getInstance lazily builds the singleton with its log, server
 * info, memory monitor, CSInfoData prototype and jetty facade. init then stores the configuration
 * and builds the remaining components, passing each the current instance. initSubSystems checks
 * them and dereferences components that only init creates, so init has to run first; shutdown
 * stops them, with cron first and logging last. The class also maps Windows locale IDs to Java
 * locale strings and adds library jars to the system class loader at run time through reflection.
 */
package com.ibm.cubeservices.mdx.common;

import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CSInfoData;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.comms.JettyFacade;
import com.ibm.cubeservices.mdx.executors.CronCommon;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecCommon;
import com.ibm.cubeservices.mdx.security.SecInfo;
import com.ibm.cubeservices.mdx.v5.V5ProviderFacade;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.dsfacade.DSFacade;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

/**
 *	Common has a single instance per mdxserver.
 * Note the "Session" is like Thread-Local-Storage and handles elements that are processed by a single thread
 */
public class Common
{


	/**
	 * Language codes accepted by isSupportedLocale; COUNTRIES holds one entry per position here,
	 * 14 in each array.
	 */
	private static final String LANGUAGES[] = { "en",	//English
		"cs",	//Czech
		"de",	//German
		"es",	//Spanish
		"fr",	//French
		"hu",	//Hungarian
		"it",	//Italian
		"ja",	//Japan
		"ko",	//Korean
		"pl",	//Polish
		"pt",	//Portuguese
		"ru",	//Russian
		"zh",	//China
		"zh"	//Taiwan
        };
	/**
	 * Parallel to LANGUAGES index by index; a null entry means no country is given for that
	 * language.
	 */
	private static final String COUNTRIES[] = {
		null,	//English
		"CZ",	//Czech
		null,	//German
		null,	//Spanish
		null,	//French
		"HU",	//Hungarian
		null,	//Italian
		null,	//Japan
		null,	//Korean
		"PL",	//Polish
		"BR",	//Portuguese
		"RU",	//Russian
		"",		//China
		"TW"	//Taiwan
        };

	/**
	 * Integer.MIN_VALUE marks "no user"; it is negative, so isInternalUser has to exclude it
	 * explicitly.
	 */
	private static final int NO_USER_ID  = Integer.MIN_VALUE ;
	private static final int SYS_USER_ID = -1;

	public static int getNoUserID() { return NO_USER_ID; }
	public static int getSysUserID() { return SYS_USER_ID; }
	/**
	 * @return true if the userid valid and < 0 - these are reserved userids used for system access
	 */
	public static boolean isInternalUser(int userID)
	{
		// Worked cases: -1 (SYS_USER_ID) gives true, Integer.MIN_VALUE gives false, and 0 or any
		// positive ID gives false.
		return ( userID < 0 && userID != NO_USER_ID );
	}

	static public String getProductIdentifier() { return Session.getDataSourceProductIdentifier(); }

	/**
	 * Each thread starts with null, so getLocal returns null until setLocal has been called on
	 * that same thread, and callers must cope with that.
	 */
	private static ThreadLocal<Session> tlData = new ThreadLocal<Session>(){
		@Override
		public Session initialValue(){
			return null;
		}
	};


	public static  Session getLocal()
	{
		return tlData.get();
	}

	public static  void setLocal(Session o)
	{
		tlData.set(o);
	}

	/**
	 * Maps a Windows locale ID to a "language_COUNTRY" string, e.g. 1033 gives "en_US" and 2057
	 * gives "en_GB"; 1034 and 3082 both give "es_ES", and 9225 gives a bare "en".
	 */
	public static String getLocale4MSLocaleID(int microsoftLocaleIdentifier) {
		String javaLocale = null;

		switch (microsoftLocaleIdentifier) {

		case (1033) : javaLocale = "en_US"; break; //LOCALE_SENGLISH
		case (6153) : javaLocale = "en_IE"; break; //LOCALE_SENGLISH
		case (4105) : javaLocale = "en_CA"; break; //LOCALE_SENGLISH
		case (10249): javaLocale = "en_BZ"; break; //LOCALE_SENGLISH
		case (3081) : javaLocale = "en_AU"; break; //LOCALE_SENGLISH
		case (11273): javaLocale = "en_TT"; break; //LOCALE_SENGLISH
		case (8201) : javaLocale = "en_JM"; break; //LOCALE_SENGLISH
		case (9225) : javaLocale = "en"; break; //LOCALE_SENGLISH
		case (5129) : javaLocale = "en_NZ"; break; //LOCALE_SENGLISH
		case (2057) : javaLocale = "en_GB"; break; //LOCALE_SENGLISH
		case (4108) : javaLocale = "fr_CH"; break; //LOCALE_SFRENCH
		case (2060) : javaLocale = "fr_BE"; break; //LOCALE_SFRENCH
		case (12298): javaLocale = "es_EC"; break; //LOCALE_SSPANISH
		case (6156) : javaLocale = "fr_MC"; break; //LOCALE_SFRENCH
		case (5132) : javaLocale = "fr_LU"; break; //LOCALE_SFRENCH
		case (2055) : javaLocale = "de_CH"; break; //LOCALE_SGERMAN
		case (14346): javaLocale = "es_UY"; break; //LOCALE_SSPANISH
		case (2058) : javaLocale = "es_MX"; break; //LOCALE_SSPANISH
		case (2064) : javaLocale = "it_CH"; break; //LOCALE_SITALIAN
		case (1034) : javaLocale = "es_ES"; break; //LOCALE_SSPANISH
		case (16394): javaLocale = "es_BO"; break; //LOCALE_SSPANISH
		case (2052) : javaLocale = "zh_CN"; break; //LOCALE_SCHINESE
		case (18442): javaLocale = "es_HN"; break; //LOCALE_SSPANISH
		case (17418): javaLocale = "es_SV"; break; //LOCALE_SSPANISH
		case (2070) : javaLocale = "pt_PT"; break; //LOCALE_PORTUGUESE
		case (17417): javaLocale = "en_MY"; break; //LOCALE_SMALAYMALAYSIA
		case (13321): javaLocale = "en_PH"; break; //LOCALE_SENGLISH
		case (8202) : javaLocale = "es_VE"; break; //LOCALE_SSPANISH
		case (20490): javaLocale = "es_PR"; break; //LOCALE_SSPANISH
		case (5124) : javaLocale = "zh_MO"; break; //LOCALE_SCHINESE
		case (1041) : javaLocale = "ja_JP"; break; //LOCALE_SJAPANESE
		case (12297): javaLocale = "en_ZW"; break; //LOCALE_SENGLISH
		case (1028) : javaLocale = "zh_TW"; break; //LOCALE_SCHINESE
		case (3076) : javaLocale = "zh_HK"; break; //LOCALE_SCHINESE
		case (19466): javaLocale = "es_NI"; break; //LOCALE_SSPANISH
		case (1042) : javaLocale = "ko_KR"; break; //LOCALE_SKOREAN
		case (7178) : javaLocale = "es_DO"; break; //LOCALE_SSPANISH
		case (3082) : javaLocale = "es_ES"; break; //LOCALE_SSPANISH
		case (1040) : javaLocale = "it_IT"; break; //LOCALE_SITALIAN
		case (1046) : javaLocale = "pt_BR"; break; //LOCALE_PORTUGUESE
		case (3084) : javaLocale = "fr_CA"; break; //LOCALE_SFRENCH
		case (3079) : javaLocale = "de_AT"; break; //LOCALE_SGERMAN
		case (18441): javaLocale = "en_SG"; break; //LOCALE_SENGLISH
		case (11274): javaLocale = "es_AR"; break; //LOCALE_SSPANISH
		case (21514): javaLocale = "es_US"; break; //LOCALE_SSPANISH
		case (4100) : javaLocale = "zh_SG"; break; //LOCALE_SCHINESE
		case (7177) : javaLocale = "en_ZA"; break; //LOCALE_SENGLISH
		case (1036) : javaLocale = "fr_FR"; break; //LOCALE_SFRENCH
		case (13322): javaLocale = "es_CL"; break; //LOCALE_SSPANISH
		case (1031) : javaLocale = "de_DE"; break; //LOCALE_SGERMAN
		case (5127) : javaLocale = "de_LI"; break; //LOCALE_SGERMANLIECHTENSTEIN
		case (4103) : javaLocale = "de_LU"; break; //LOCALE_SGERMAN
		case (15370): javaLocale = "es_PY"; break; //LOCALE_SSPANISH
		case (6154) : javaLocale = "es_PA"; break; //LOCALE_SSPANISH
		case (4106) : javaLocale = "es_GT"; break; //LOCALE_SSPANISH
		case (5130) : javaLocale = "es_CR"; break; //LOCALE_SSPANISH
		case (9226) : javaLocale = "es_CO"; break; //LOCALE_SSPANISH
		case (10250): javaLocale = "es_PE"; break; //LOCALE_SSPANISH
		case (16393): javaLocale = "en_IN"; break; //LOCALE_SENGLISH
		}

		// Stays null for any ID that matches no case, so callers must handle null.
		return javaLocale;
	}

	/**
	 * Set by getInstance; null until getInstance has run.
	 */
	private static CSInfoData cubicsInfoDataProto = null;
	private static String serverName;
	private static String systemUser;
	
	/**
	 * @return the shared CSInfoData prototype
	 */
	public CSInfoData getInfoDataPrototype() { 
		return cubicsInfoDataProto;
	}

	/**
	 * Initialised from getSysUserID, so it holds -1.
	 */
	private static int systemUserID = getSysUserID();
	private static DataSource dataSource;
	private static String homeDir;
	private static Common myInstance = null;

	/* sub components */
	private static LogCommon   logCommon   = null;
	private static SecCommon   secCommon   = null;
	private static ComCommon   comCommon   = null;
	private static QueryCommon queryCommon = null;
	private static LoaderCommon loaderCommon = null;
	private static CronCommon  cronCommon  = null;
	private static ServerInfo serverInfo = null;
	private static JNDIProvider ldap = null;
	private static CSProvider cubics = null;
	private static V5ProviderFacade v5ProviderFacade = null;
	private static RepositoryProperties repositoryProperties;


	private static MemoryMonitor memoryMonitor = null;

	public static RepositoryProperties getRepositoryProperties()
	{
		return repositoryProperties;
	}

	/**
	 * Facade for access to DW leveraged libs, created on first use.
	 */
	private static DSFacade dsFacade = null;
	/**
	 * Synchronized, so concurrent first calls still create only one DSFacade; later calls return
	 * that same object.
	 */
	public static synchronized DSFacade getDSFacade()
	{
		if ( dsFacade == null )
		{
			dsFacade = new DSFacade();
		}
		return dsFacade;
	}
	private static JettyFacade jettyFacade = null;
	public static JettyFacade getJettyFacade() {
		return jettyFacade;
	}
	/**
	 * False before getInstance has created the facade; otherwise true only while the facade has
	 * recorded no exception.
	 */
	public boolean isJettyOK() {
		if ( jettyFacade != null )
			 return jettyFacade.getLastException() == null;

		return false;
	}

	public static boolean isSupportedLocale(ULocale l)
	{
		int		i = 0;
		boolean	found = false;

		// Linear scan that stops at the first match and compares only the language, so country and
		// variant are ignored: "fr_CA" passes because "fr" is listed, while "nl_NL" fails.
		while ((! found) && (i < LANGUAGES.length))
		{
			String	lang = l.getLanguage();
			if (LANGUAGES[i].equals(lang)) found = true;
			i++;
		}
		return found;
	}

	public static boolean isSupportedLocale(Locale l)
	{
		int		i = 0;
		boolean	found = false;

		// Same language-only scan as the ULocale overload, applied to a java.util.Locale.
		while ((! found) && (i < LANGUAGES.length))
		{
			String	lang = l.getLanguage();
			if (LANGUAGES[i].equals(lang)) found = true;
			i++;
		}
		return found;
	}
	  
	private static final ULocale baseLocale = new ULocale("en", "US");

	public static ULocale getBaseLocale() {
		return baseLocale;
	}


	private static final Locale utilBaseLocale = new Locale("en", "US");

	public static Locale getUtilBaseLocale() {
		return utilBaseLocale;
	}

	/**
	 * Captured once at class load from the JVM default, so later changes to the JVM default are
	 * not seen here.
	 */
	private static final ULocale defaultLocale = ULocale.getDefault();

	/**
	 * Falls back to en_US when the JVM default language is not in LANGUAGES.
	 */
	public static ULocale getDefaultLocale() {
		if (isSupportedLocale(defaultLocale))
			return defaultLocale;
		return baseLocale;
	}

	private static final Locale utilDefaultLocale = Locale.getDefault();

	public static Locale getUtilDefaultLocale() {
		if (isSupportedLocale(utilDefaultLocale))
			return utilDefaultLocale;
		return utilBaseLocale;
	}


	/**
	 * Static initialisers run in text order, so this must stay below defaultLocale and baseLocale;
	 * placed above them, getDefaultLocale would pass null to isSupportedLocale and throw a
	 * NullPointerException.
	 */
	private static ULocale   serverLocale     = getDefaultLocale();

	public static ULocale getServerLocale() {
		if (isSupportedLocale(serverLocale))
			return serverLocale;
		return getDefaultLocale();
	}

	/**
	 * Same ordering rule as serverLocale, relying on utilDefaultLocale and utilBaseLocale already
	 * being set.
	 */
	private static Locale   utilServerLocale     = getUtilDefaultLocale();


	/**
	 * Values held in mServerStatus through setServerStatus and getServerStatus.
	 */
	public static final int SERVER_UNKNOWN=-1;
	public static final int SERVER_OK=0;
	public static final int SERVER_PENDING_START=1;
	public static final int SERVER_PENDING_STOP=2;

	public static Locale getUtilServerLocale() {
		if (isSupportedLocale(utilServerLocale))
			return utilServerLocale;
		return getUtilDefaultLocale() ;
	}

	/**
	 * Assigns myInstance before creating the components so that each constructor receives the new
	 * object. Later calls return it unchanged until resetInstance clears it.
	 */
	static public synchronized Common getInstance() {
		if (null == myInstance) {
			myInstance=new Common();
			logCommon = new LogCommon(myInstance);
			serverInfo = new ServerInfo();
			memoryMonitor = new MemoryMonitor();
			cubicsInfoDataProto = new CSInfoData(myInstance);
			jettyFacade = new JettyFacade( myInstance);
		}

		return myInstance;
	}

	/**
	 * Stops the components through shutdown and drops the singleton reference; the other static
	 * fields, such as dataSource and homeDir, keep their values.
	 */
	static public synchronized void resetInstance() {
		if (myInstance != null) {
			myInstance.shutdown();
		}

		myInstance=null;
	}


	public static void setLDAP(JNDIProvider provider)
	{
		ldap=provider;

	}

	public static void setHome(String home)
	{
		homeDir=home;
	}

	/**
	 * A null string, an unlisted language or an empty language gives Locale.ENGLISH. Otherwise the
	 * result has the language, plus the country when present and the variant only when a country
	 * is present: "de_AT" gives de_AT, and "nl_NL" gives ENGLISH.
	 */
	public static Locale getClientLocale(String userLocale)
	{
		Locale utilClientLocale = null;

		if ( userLocale == null) {
			utilClientLocale = Locale.ENGLISH;
		}
		else
		{
			ULocale clientLocale = new ULocale(userLocale);
			if (! isSupportedLocale(clientLocale)) {
				utilClientLocale = Locale.ENGLISH;
			}
			else {
				String language = clientLocale.getLanguage();
				String country = clientLocale.getCountry();
				String variant = clientLocale.getVariant();

				if ( language.length() == 0 )
				{
					utilClientLocale = Locale.ENGLISH;
				}
				else if ( country.length() > 0 )
				{
					utilClientLocale = new Locale(language, country);

					if ( variant.length() > 0 )
					{
						utilClientLocale = new Locale(language, country, variant);
					}
				}
				else
				{
					utilClientLocale = new Locale(language);
				}
			}
		}
		return utilClientLocale;
	}


	/**
	 * Reads the name from the data source to build serverName, so p_dataSource must not be null;
	 * for a source named "S1", systemUser becomes "CubeServer$S1". A null loc falls back to en_US.
	 */
	public void init(DataSource p_dataSource, String p_homeDir, JNDIProvider p_ldap, RepositoryProperties p_repositoryProperties, ULocale loc)
	{
		repositoryProperties = p_repositoryProperties;
		dataSource = p_dataSource;
		serverName = dataSource.getName();
		systemUser = "CubeServer$" + serverName;
		homeDir=p_homeDir;
		ldap=p_ldap;
		if ( loc == null )
		{
			serverLocale     = this.getBaseLocale();
		}
		else
		{
			serverLocale = loc;
		}
		String language = serverLocale.getLanguage();
		String country = serverLocale.getCountry();
		String variant = serverLocale.getVariant();

		// Builds utilServerLocale by the same rules as getClientLocale, except that an empty
		// language falls back to the util default locale rather than to English.
		if ( language.length() == 0 )
		{
			utilServerLocale = this.getUtilDefaultLocale();
		}
		else if ( country.length() > 0 )
		{
			utilServerLocale = new Locale(language, country);

			if ( variant.length() > 0 )
			{
				utilServerLocale = new Locale(language, country, variant);
			}
		}
		else
		{
			utilServerLocale = new Locale(language);
		}

		// Set before the components are built so that getAnchor, and each constructor below, sees
		// this object; this replaces any instance created earlier by getInstance.
		myInstance = this;
		logCommon = new LogCommon(myInstance);
		secCommon = new SecCommon(myInstance);
		comCommon = new ComCommon(myInstance);
		// the engine's registered instance, which the queries' runtrees look up by name
		cubics = (CSProvider) Provider.getProvider(CSProvider.getName());
		// The V5 facade is created whatever the mode is; initSubSystems and shutdown decide
		// whether it matters.
		v5ProviderFacade = new V5ProviderFacade(myInstance);
		queryCommon = new QueryCommon(myInstance);
		loaderCommon = new LoaderCommon(myInstance);
		cronCommon = new CronCommon(myInstance);

		return;
	}

	public static Common getAnchor()
	{
		return myInstance;
	}

	public static String getServerName()
	{
		return serverName;
	}

	public static void setServerName(String name)
	{
		serverName = name;
	}

	public static String getSystemUser()
	{
		return systemUser;
	}

	public static int getSystemUserID()
	{
		return systemUserID;
	}

	public static String getHomeDir()
	{
		return homeDir;
	}
	
	public static ServerInfo getServerInfo()
	{
		return serverInfo;
	}

	/**
	 * Example: home "/opt/cs" and server "S1" give "/opt/cs/.S1" where the separator is "/".
	 */
	public static String getStampFileName()
	{
		return getHomeDir() + File.separator + "." + getServerName();
	}

	public static String getJettyDir()
	{
		// Unlike getStampFileName, this result ends with a separator.
		return getHomeDir() + File.separator + "jetty" + File.separator;
	}

	public static JNDIProvider getLDAP()
	{
		return ldap;
	}

	public static DataSource getDataSource()
	{
		return dataSource;
	}

	public static void setDataSource(DataSource ds)
	{
		dataSource = ds;
	}

	public static MemoryMonitor getMemoryMonitor()
	{
		return memoryMonitor;
	}

	public static Class<? extends Provider> getProviderClass() {
	     // Throws a NullPointerException if cubics has not been set by init or setCubics.
	     return getProvider().getClass();
	}
	
	public static Provider getProvider(){
		return getCubics();
	}
	
	public static String getCatalogName(){
		return getCubics().getCatalogName();
	}

	public static LogCommon getLog()
	{
		return logCommon;
	}

	public static void setLog(LogCommon log)
	{
		logCommon=log;
	}

	public static SecCommon getSec()
	{
		return secCommon;
	}

	public static void setSec(SecCommon sc)
	{
		secCommon = sc;
	}

	public static ComCommon getCom()
	{
		return comCommon;
	}
	
	public static V5ProviderFacade getVProviderFacade(){
		return v5ProviderFacade;
	}
	
	public static CSProvider getCubics(){
		return cubics;
	}
	
	public static void setCubics(CSProvider provider)
	{
		cubics = provider;
	}
	
	public static QueryCommon getQuery()
	{
		return queryCommon;
	}
	
	public static LoaderCommon getLoader()
	{
		return loaderCommon;
	}
	
	public static void setLoader(LoaderCommon lc)
	{
		loaderCommon = lc;
	}

	public static CronCommon getCron()
	{
		return cronCommon;
	}

	/**
	 * Init the sub-systems.  Logging is checked first and cron last.
	 * A security or cron failure with error code 3 is tolerated and start-up carries on.
	 * @return 0 on success, otherwise the error code of the first sub-system that failed
	 */
	public static int initSubSystems()
	{
		// Every check below dereferences a component, so init must have run; the first failing
		// check decides the return value.
		if ( ! logCommon.initialized() )
		{
			return ServerInfo.CS_COMP_LOG_ERR;
		}

		// The start message is logged only once logging is known to be initialized.
		Common.getLog().print(90170, getServerName(), getProductIdentifier());
		comCommon.loadParentProcessPort();

		// Load required jars into classpath
		if(!ComCommon.isV5Mode() && !loadJars()){
			// Returns 100 when any jar fails to load; the jars are not loaded at all in V5 mode.
			return 100;
		}
		
		// A security system reporting SECSYS_NOT_ACTIVATED is allowed through even though it is
		// not initialized.
		if ( ! secCommon.initialized() && secCommon.getErrCode() != SecInfo.SECSYS_NOT_ACTIVATED ) 
		{
			return ServerInfo.CS_COMP_SEC_ERROR;
		}
		if ( ! comCommon.initialized() )
		{
			return ServerInfo.CS_COMP_COM_ERR;
		}
		// Only one provider is checked, chosen by the mode, and a null provider counts as passing.
		if ( ComCommon.isV5Mode() ) {
			if ( v5ProviderFacade != null && ! v5ProviderFacade.initialized() )
			{
				return ServerInfo.CS_COMP_V5PROVIDER_ERROR;
			}
		}else{
			if((cubics != null && !cubics.initialized())){
				return ServerInfo.CS_COMP_CUBICS_ERROR;
			}
		}
		if ( ! queryCommon.initialized() )
		{
			return ServerInfo.CS_COMP_QUERY_ERROR;
		}
		if ( ! loaderCommon.initialized() )
		{
			return ServerInfo.CS_COMP_LOADER_ERROR;
		}
		if ( ! cronCommon.initialized() )
		{
			// A cron system reporting CRONSYS_NOT_ACTIVATED does not fail the start-up.
			if ( cronCommon.getErrCode() != CronCommon.CRONSYS_NOT_ACTIVATED )
				return ServerInfo.CS_COMP_CRON_ERROR;
		}
		// a failing XMLA provider is only logged, it does not stop the start-up
		if ( dataSource.getStartXMLAProvider() &&
			   ! ComCommon.isRunXMLA() &&
			   ! jettyFacade.initialized() )
		{
			// The stack trace is logged only when the facade recorded an exception; the method
			// still returns CS_OK.
			Common.getLog().print(59989 );
			Exception e = jettyFacade.getLastException();
			if ( e != null )
			{
				Common.getLog().logStackTrace(e, "59989");
			}
		}

		return ServerInfo.CS_OK;
	}

	/**
	 * Each component is stopped only when its static isActive reports it running, so components
	 * that never started are skipped; logging is stopped after all the others.
	 */
	public static void shutdown() {
		//stop Cron firstly
		if ( CronCommon.isActive() )
		{
			cronCommon.shutdown();
		}
		if ( LoaderCommon.isActive() )
		{
			loaderCommon.shutdown();
		}
		if ( cubics != null && CSProvider.isActive())
			cubics.shutdown();
		if ( v5ProviderFacade != null && V5ProviderFacade.isActive())
			v5ProviderFacade.csShutdown();
		if ( QueryCommon.isActive() )
		{
			queryCommon.shutdown();
		}
		if ( ComCommon.isActive() )
		{
			comCommon.shutdown();
		}
		if ( SecCommon.isActive() )
		{
			secCommon.shutdown();
		}
		if ( LogCommon.isActive() )
		{
			logCommon.shutdown();
		}
	}
	
	/**
	 * Starts as SERVER_PENDING_START; setServerStatus stores any int without checking it against
	 * the SERVER_ constants.
	 */
	private static int mServerStatus = SERVER_PENDING_START;
	
	public static int getServerStatus() {return mServerStatus;}
	public static void setServerStatus(int code) {mServerStatus = code;}

	
	/**
	 * Signature used to look up URLClassLoader.addURL(URL) by reflection.
	 */
	private static final Class[] parameters = new Class[] {URL.class};

	
	/**
	 * Private method to drive all the load jar function call.
	 */
	private static boolean loadJars() {
		// Java 9 and later: the system class loader takes no jars at run time, these libraries
		// come on the class path the server is started with.
		if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) return true;
		// The && chain short-circuits, so the first jar that fails to load stops the rest and
		// makes the result false.
		boolean rc = 	loadJar("commons-configuration-1.5.jar") &&
						loadJar("xqemsgs.jar") &&
						loadJar("commons-collections-3.2.1.jar") &&
						loadJar("dom4j-1.6.1.jar") &&
						loadJar("logkit-1.2.jar");
		return rc; 
	}

	/**
	 * Method to handle load a single jar into classpath.
	 */
	public static  boolean loadJar(String jarName) {
		//the system property "cubingservices_lib" may point the lib directory somewhere else
		String csHomeLibDir = getHomeDir()+ File.separator+"lib";
		// Example: home "/opt/cs" gives "/opt/cs/lib/xqemsgs.jar" unless the property names
		// another directory.
		String libDir = System.getProperty("cubingservices_lib", csHomeLibDir );
		String absoluteJarName = libDir + File.separator + jarName;
		
		Common.getLog().print(90301, absoluteJarName );
		// Becomes false for a missing file or for any Throwable while adding it; both cases are
		// logged and nothing is rethrown to the caller.
		boolean result = true;
		try {
			File f = new File(absoluteJarName);
			if(!f.exists()){
				Common.getLog().print(90303, absoluteJarName);
				result = false; 
			}else{
				addURL(f.toURI().toURL());
			}
		} catch (Throwable t) {
			Common.getLog().print(90302, absoluteJarName, t.toString());
			Common.getLog().logStackTrace(t, "90302");
			result = false;
		}
		return result; 
	}
	
	/**
	 * Private method to use reflection to dynamically add one URL to JVM.
	 */
	private static void addURL(URL url) throws Exception {
        // This cast fails when the system loader is not a URLClassLoader; loadJars checks for that
        // first, and a direct call to loadJar turns the ClassCastException into a false result
        // through its catch.
        URLClassLoader sysLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        Class sysclass = URLClassLoader.class;
        // addURL is protected in URLClassLoader, so setAccessible is needed before it can be
        // invoked on the system loader.
        Method method = sysclass.getDeclaredMethod("addURL",parameters);
        method.setAccessible(true);
        method.invoke(sysLoader,new Object[]{ url});
	}

	
}
