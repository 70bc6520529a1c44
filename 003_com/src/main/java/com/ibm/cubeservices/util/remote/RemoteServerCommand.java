package com.ibm.cubeservices.util.remote;

import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.server.ServerDescr;
import com.ibm.tivoli.remoteaccess.OSInfo;
import com.ibm.tivoli.remoteaccess.RemoteAccess;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class RemoteServerCommand.
 */
public class RemoteServerCommand implements ICommand {

    /**
     * Connection kinds understood by getConnName; the AS400 variants (5, 7, 8) all map to the same
     * unsupported message.
     */
    public static final int CONN_LOCAL = 0;
    public static final int CONN_WINDOWS = 1;
    public static final int CONN_SSH = 2;
    public static final int CONN_RSH = 3;
    public static final int CONN_REXEC = 4;
    public static final int CONN_AS400 = 5;
    public static final int CONN_LOCAL_WINDOWS = 6;
    public static final int CONN_AS400_SECURE = 7;
    public static final int CONN_LOCAL_AS400 = 8;

    private static final String CUBESERVER_CLASS = "com.ibm.cubeservices.mdx.server.CubeServer";

    protected String sCubeServerName;

    private int csType = ServerDescr.SERVER_TYPE_CS;
    
    /**
     * Checks if is C stype.
     *
     * @return true, if is C stype
     */
    public boolean isCStype() {
        // Only SERVER_TYPE_CS adds the jetty jars to the classpath in getJavaParams.
        return csType == ServerDescr.SERVER_TYPE_CS;
    }

    /**
     * Checks if is XQ etype.
     *
     * @return true, if is XQ etype
     */
    public boolean isXQEtype() {
        // Only SERVER_TYPE_XQE adds -DrunHTTP to the launch parameters.
        return csType == ServerDescr.SERVER_TYPE_XQE;
    }


    protected String sJavaExecutable;

    protected String sCSInstall;

    protected String sCSHome;

    private int maxHeap = 1024;

    private int startHeap = 128;

    /**
     * A negative value means no -Dtotalcachememory option is emitted; setFromString sets it only
     * when that option was found.
     */
    private int maxCache = -1;
    
    private Hashtable<String, String> defineMap;

    private String extraArgs;

    private OSInfo info;

    private static final String DEBUG = "-Xdebug";

    private static final String PROFILE = "-classic -Djava.compiler=NONE";

    private static final String SECURITY = "-Djava.security.manager";

    private static final String VERBOSEGC = "-verbose:gc";

    private static final String BASEOPTS = "-Dignore_security_upgrade=true -Dcsdb2maxconpool";
    
    /**
     * Gets the p sep.
     *
     * @return the p sep
     */
    protected String pSep() {
        // Concatenating with "" turns the remote OS separator character into a String, so callers
        // get the remote system's separator rather than the local one.
        return info.getPathSeparator() + "";
    }
    
    /**
     * Gets the f sep.
     *
     * @return the f sep
     */
    protected String fSep() {
        return info.getSeparator() + "";
    }
    
    /**
     * Gets the lib dir.
     *
     * @return the lib dir
     */
    private String getLibDir() {
        return new String(sCSInstall + fSep() + "lib");
    }

    /**
     * Instantiates a new remote server command.
     */
    public RemoteServerCommand() {
        csType = ServerDescr.SERVER_TYPE_CS;
    }

    /**
     * Instantiates a new remote server command.
     *
     * @param csType the cs type
     */
    public RemoteServerCommand(int csType) {
        this.csType = csType;
    }

    /**
     * tests if the remote server talks some crazy charset that won't allow instance name or path as correct names.
     *
     * @param local  String from local charset
     * @param ra remote system to test
     * @return true if remote side can talk same charset as local.
     */
    public static boolean isGoodCharSet(String local, RemoteAccess ra) throws ConnectException, FileNotFoundException, UnsupportedEncodingException{
        // Round-trips the name through the remote charset: the local default-charset bytes are
        // decoded as the remote charset, and any change in length or code point means the name
        // would not survive on the remote side.
        Charset set = ra.getRemoteCharset();
        String remote =null;
        try {
            // Encodes with the local platform default charset, which is what the remote decoding
            // is compared against.
            byte[] bytes = local.getBytes();
            remote = new String(bytes, set.name());
        } catch (Exception e){
            // An unknown or unusable remote charset name counts as a mismatch rather than an
            // error.
            return false;
        }
        if (remote == null){    
            return false;
        } else if (local.length() != remote.length()){
            return false;
        } 

        for (int i = 0;i < local.length();i++){
            // Indexes by char position, so a surrogate pair is compared at both of its positions;
            // any difference rejects the name.
            if (local.codePointAt(i) != remote.codePointAt(i)){
                return false;
            }
        }
    
        return true;

    }

    /**
     * Inits the remote server command.
     *
     * @param ra the remote access
     * @param sInstall the install dir of cubing services
     * @param sHome the home dir of server (where databases reside)
     * @param javaHome the home dir of IBM java (jre or jdk)
     * @param serverInstName the server instance name
     * @throws ConnectException the connect exception
     */
    public void init(RemoteAccess ra, String sInstall, String sHome, String javaHome, String serverInstName) throws ConnectException {
        // info must be set first because fSep, getLibDir and the java path below all read the
        // remote OS separator from it.
        info = ra.getOS();
        sCubeServerName = serverInstName;
        sCSInstall = sInstall;
        sCSHome = sHome;
        // Example on Windows with javaHome "C:\jre": sBinJava is "bin\java.exe" and the executable
        // becomes "C:\jre\bin\java.exe"; a trailing separator on javaHome is not doubled.
        String sBinJava = "bin"+fSep()+"java" + (info.isWindows()?".exe":"");
        sJavaExecutable = javaHome.endsWith(fSep()+"")?(javaHome+sBinJava) : (javaHome+fSep()+sBinJava);
        String sLibDir = getLibDir();
        try {
            // Each path is checked on the remote side in this order, and the first missing one
            // stops init with its own message.
            if (!ra.exists(sCSHome)){
                throw new IllegalStateException(sCSHome + " is not a directory");
            }
            if (!ra.exists(javaHome)){
                throw new RuntimeException("directory '"+javaHome+"' not found");
            }
            if (!ra.exists(sCSInstall)){
                throw new IllegalStateException(sCSInstall + " is not a directory");
            }
            if (!ra.exists(sJavaExecutable)){
                throw new RuntimeException("java '"+sJavaExecutable+"' not found");
            }
            if (!ra.exists(sLibDir)){
                throw new RuntimeException("directory '"+sLibDir+"' not found");
            }
        }catch (ConnectException e){
            e.printStackTrace();
            throw e;
        }
        // Both a false charset check and any exception thrown while checking end in the same
        // RuntimeException, the cause kept when there is one.
        try {
            if (!RemoteServerCommand.isGoodCharSet(serverInstName, ra)){
                throw new RuntimeException("server name '"+ serverInstName + "' not valid in server charSet");
            }
        } catch (Exception e){
            throw new RuntimeException("server name '"+ serverInstName + "' not valid in server charSet", e);
        } 
    }
    
    /**
     * Gets the working directory of the server instance.
     * @return the work dir
     */
    public String getWorkDir(){   
        // Example with home "/cs" and instance "srv1": "/cs/srv1/temp/workspace"; this becomes the
        // -Duser.dir of the launched server.
        return sCSHome + fSep() + this.sCubeServerName + fSep() + "temp" + fSep() + "workspace";
    }

    /**
     * Sets the max heap.
     *
     * @param max the max
     */
    public void setMaxHeap(int max) {
        this.maxHeap = max;
    }

    /**
     * Gets the max heap.
     *
     * @return the max heap
     */
    public int getMaxHeap() {
        return maxHeap;
    }

    /**
     * Sets the start heap.
     *
     * @param start the start
     */
    public void setStartHeap(int start) {
        this.startHeap = start;
    }

    /**
     * Gets the start heap.
     *
     * @return the start heap
     */
    public int getStartHeap() {
        return startHeap;
    }
    
    /**
     * Gets the max cache.
     *
     * @return the max cache
     */
    public int getMaxCache() {
        return maxCache;
    }

    /**
     * Sets the server name.
     *
     * @param name the new server name
     */
    public void setServerName(String name) {
        this.sCubeServerName = name;
    }

    /**
     * Gets the server name.
     *
     * @return the server name
     */
    public String getServerName() {
        return sCubeServerName;
    }

    /**
     * Sets the CS home.
     *
     * @param home the new CS home
     */
    public void setCSHome(String home) {
        this.sCSHome = home;
    }

    /**
     * Gets the CS home.
     *
     * @return the CS home
     */
    public String getCSHome() {
        return sCSHome;
    }

    /**
     * Gets the define map.
     *
     * @return the define map
     */
    public Map<String, String> getDefineMap() {
        return this.defineMap;
    }

    /**
     * Gets the defines.
     *
     * @return the defines
     */
    private String getDefines() {
        // Produces "-Dk=v" pairs separated by single spaces, plus one trailing space when any map
        // exists; Hashtable enumeration order is not fixed, so the pair order may differ between
        // calls.
        StringBuffer strBuf = new StringBuffer();
        if (defineMap != null) {
            Enumeration<String> kenum = defineMap.keys();
            for (int i = 0; kenum.hasMoreElements(); i++) {
                String key = kenum.nextElement();
                strBuf.append(i == 0 ? "" : " ");
                strBuf.append("-D").append(key).append("=").append(defineMap.get(key));
            } 
            strBuf.append(" "); 
        }
        return strBuf.toString();
    }

    /**
     * Sets the define.
     *
     * @param name the name
     * @param value the value
     */
    public void setDefine(String name, String value) {
        if (defineMap == null) {
            defineMap = new Hashtable<String, String>();
        }
        defineMap.put(name, value);
    }

    /**
     * Gets the define.
     *
     * @param name the name
     * @return the define
     */
    public String getDefine(String name) {
        if (defineMap == null) {
            return null;
        }
        return defineMap.get(name);
    }

    /**
     * Gets the command string.
     *
     * @return the command string
     */
    public String getCommandString() {
        StringBuffer cmd = new StringBuffer();
        // Quotes the java path when it contains a space so the remote shell treats it as one
        // token.
        if (sJavaExecutable.contains(" ")) {
            cmd.append('\"').append(sJavaExecutable).append('\"');
        } else {
            cmd.append(sJavaExecutable);
        }
        cmd.append(" ").append(getJavaParams());
        return cmd.toString();
    }

    /**
     * Append to classpath.
     *
     * @param classpath the classpath
     * @param path the path
     * @param jarFile the jar file
     */
    protected void appendToClasspath(StringBuffer classpath, String path, String jarFile) {
        // On Windows each entry is quoted so paths with spaces survive; every entry, including the
        // last, is followed by the path separator.
        if (info.isWindows()) {
            classpath.append('\"');
        }
        classpath.append(path).append(fSep()).append(jarFile);
        if (info.isWindows()) {
            classpath.append('\"');
        }
        classpath.append(pSep());
    }

    /**
     * Gets the class path.
     *
     * @param libDir the lib dir
     * @param jettyDir the jetty dir
     * @return the class path
     */
    private String getClassPath(String libDir, String jettyDir) {
        StringBuffer cp = new StringBuffer();
        // The JDBC jars always come first on the classpath, ahead of the product jars.
        setupJDBC(cp, libDir);
        appendToClasspath(cp, libDir, "cubing.jar");
        appendToClasspath(cp, libDir, "commonservices.jar");
        appendToClasspath(cp, libDir, "jndirepos.jar");
        appendToClasspath(cp, libDir, "jndiprovider.jar");
        appendToClasspath(cp, libDir, "icu4j-3_6.jar");
        appendToClasspath(cp, libDir, "dwelogcore.jar");
        appendToClasspath(cp, libDir, "dwesecurity.jar");
        appendToClasspath(cp, libDir, "commons-logging-api.jar");
        appendToClasspath(cp, libDir, "commons-logging.jar");
        appendToClasspath(cp, libDir, "log4j.jar");
        appendToClasspath(cp, libDir, "org.eclipse.core.runtime_3.4.0.jar");
        appendToClasspath(cp, libDir, "org.eclipse.osgi_3.4.2.jar");
        appendToClasspath(cp, libDir, "hlcore.jar");
        appendToClasspath(cp, libDir, "hlcbe101.jar");
        appendToClasspath(cp, libDir, "dscommon.jar");
        appendToClasspath(cp, libDir, "org.eclipse.emf.common_2.4.0.jar");
        appendToClasspath(cp, libDir, "org.eclipse.emf.ecore_2.4.1.jar");
        appendToClasspath(cp, libDir, "org.eclipse.emf.ecore.xmi_2.4.1.jar");
        appendToClasspath(cp, libDir, "org.eclipse.equinox.common_3.4.0.jar");
        appendToClasspath(cp, libDir, "NorbeviaIPF.jar");
        appendToClasspath(cp, libDir, "cclcfgapi.jar");
        appendToClasspath(cp, libDir, "commons-collections-3.2.jar");
        appendToClasspath(cp, libDir, "commons-lang-2.3.jar");
        appendToClasspath(cp, libDir, "commons-pool-1.3.jar");
        appendToClasspath(cp, libDir, "i18nj.jar");
        appendToClasspath(cp, libDir, "dom4j.jar");
        appendToClasspath(cp, libDir, "concurrent.jar");
        appendToClasspath(cp, libDir, "xindice-1.1.jar");
        appendToClasspath(cp, libDir, "xqeService.jar");
        appendToClasspath(cp, libDir, "p2pd.jar");
        
        // jettyDir is non-null only for the CS server type, per getJavaParams.
        if (jettyDir!=null){
            appendToClasspath(cp, jettyDir+fSep()+"lib", "javax.servlet.jar");
            appendToClasspath(cp, jettyDir+fSep()+"lib", "org.mortbay.jmx.jar");
            appendToClasspath(cp, jettyDir+fSep()+"lib", "org.mortbay.jetty.jar");
        }
        return cp.toString();
    }
    
    /**
     * Setup jdbc.
     *
     * @param classpath the classpath
     * @param libDir the lib dir
     */
    private void setupJDBC(StringBuffer classpath, String libDir){
        appendToClasspath(classpath, libDir, "db2jcc.jar"); 
        appendToClasspath(classpath, libDir, "db2jcc_license_cu.jar"); 
    }
    
    /**
     * Sets the from string.
     *
     * @param cmd the cmd
     * @param rsc the rsc
     * @param isWindows the is windows
     */
    public static void setFromString(String cmd, RemoteServerCommand rsc, boolean isWindows){
        Pattern pattern;
        Matcher matcher;
                
        // unseen holds what is still unrecognised; each matched option is removed so the remainder
        // can be kept as extra arguments.
        String unseen= new String(cmd);
        //Max Heap:
        pattern = Pattern.compile("-Xmx(\\d+)m");
        matcher = pattern.matcher(unseen);
        if(matcher.find()){
            String sMax = matcher.group(1);
            // String.replace removes every literal occurrence of the matched text, not only the
            // first.
            unseen = unseen.replace(matcher.group(), "");
            int maxVal = Integer.parseInt(sMax);
            rsc.setMaxHeap(maxVal);
        } 
        //Start Heap:
        pattern = Pattern.compile("-Xms(\\d+)m");
        matcher = pattern.matcher(unseen);
        if (matcher.find()){
            String sMem = matcher.group(1); 
            int startVal = Integer.parseInt(sMem);
            rsc.setStartHeap(startVal);
            unseen = unseen.replace(matcher.group(), "").trim();
        } 
        //ConPool:
        pattern = Pattern.compile("-Dcsdb2maxconpool");
        matcher = pattern.matcher(unseen);
        if (matcher.find()){
            unseen = unseen.replace(matcher.group(), "").trim();
        }
        //CS Home:
        pattern = Pattern.compile("-Dcubingservices_home=\"?([^\"]+)\"?");
        matcher = pattern.matcher(unseen);
        if (matcher.find()){        
            unseen = unseen.replace(matcher.group(), "").trim();
            rsc.setCSHome(matcher.group(1));
        } 
        // user.dir
        pattern = Pattern.compile("-Duser[.]dir=(\"[^\"]*\"|\\S*)");
        matcher = pattern.matcher(unseen);
        if (matcher.find()){        
            unseen = unseen.replace(matcher.group(), "").trim();
        } 
        //security:
        pattern = Pattern.compile("-Dignore_security_upgrade=true");
        matcher = pattern.matcher(unseen);
        if (matcher.find()){
            unseen = unseen.replace(matcher.group(), "").trim();
        }
        //Max Cache:
        pattern = Pattern.compile("-Dtotalcachememory=(\\d+)m");
        matcher = pattern.matcher(unseen);
        if(matcher.find()){
            String sMem = matcher.group(1); 
            int startVal = Integer.parseInt(sMem);
            rsc.setMaxCache(startVal);
            unseen = unseen.replace(matcher.group(), "").trim();
        }
        
        // Classpath
        if (isWindows){
            // The classpath is rebuilt from the install directory by getJavaParams, so a matching
            // -cp argument is dropped rather than stored.
            pattern = Pattern.compile("-cp\\s+((\")?(.+\\\\)*.+[.]jar(\")?;)*(\")?(.+\\\\)*.+[.]jar(\")?(;)*");
        } else {
            pattern = Pattern.compile("-cp\\s+((.+/)*.+[.]jar\\:)*(.+/)*.+[.]jar(:)*");
        }
        matcher = pattern.matcher(unseen);
        if (matcher.find()){    
            unseen = unseen.replace(matcher.group(), "").trim();
        }
        
        // remaining unmatched.
        if (unseen.length()>0){
            rsc.setExtraArgs(unseen);
        }       
    }
    /**
     * Sets the max cache.
     *
     * @param startVal the start val
     */
    private void setMaxCache(int startVal) {
        this.maxCache = startVal;        
    }

    /**
     * Sets the extra args.
     *
     * @param unseen the new extra args
     */
    public void setExtraArgs(String unseen) {
        this.extraArgs = unseen;        
    }

    /**
     * Gets the extra args.
     *
     * @return the extra args
     */
    public String getExtraArgs() {
        return this.extraArgs;        
    }


    public String getJavaParams() {
        // sCSInstall is set only by init, so building parameters before init fails here.
        if (sCSInstall == null) {
            throw new IllegalStateException(AdminMessage.getMessage("NEED_INIT_FIRST"));
        }
        String sJettyDir = null;
        if (isCStype()) {
            sJettyDir = new String(sCSInstall + fSep() + "jetty");
        }
        String classPath = getClassPath(getLibDir(), sJettyDir);
        // Example with the defaults: "-Xms128m -Xmx1024m".
        String memOpts = "-Xms" + startHeap + "m -Xmx" + maxHeap + "m";
        String workDirOpt = "-Duser.dir=\"" + getWorkDir() + "\"";
        String maxCacheOpt = this.maxCache < 0?null:"-Dtotalcachememory=" + this.maxCache + "m"; 
        String cpArgs = "-cp " + classPath;
        String csHomeArg = "-Dcubingservices_home=\"" + this.sCSHome + "\"";
        // Order: memory, home, work dir, cache, base options, type flag, defines, classpath, extra
        // args, then the main class and instance name last, since java treats everything after the
        // class name as program arguments.
        StringBuffer params = new StringBuffer();
        params.append(memOpts);
        params.append(" ").append(csHomeArg);
        params.append(" ").append(workDirOpt);
        if (maxCacheOpt!=null) {
            params.append(" ").append(maxCacheOpt);
        }
        params.append(" ").append(BASEOPTS);
        if (isXQEtype()){
            params.append(" ").append("-DrunHTTP");
        }
        params.append(" ").append(getDefines());
        params.append(" ").append(cpArgs);
        if (this.extraArgs != null && this.extraArgs.length() > 0) {
            params.append(" ").append(this.extraArgs);
        }
        // The instance name follows the main class and is passed to it as its program argument.
        params.append(" ").append(CUBESERVER_CLASS);
        params.append(" ").append(sCubeServerName);
        return params.toString();
    }

    /**
     * Gets the conn name.
     *
     * @param conn the conn
     * @return the conn name
     */
    public static String getConnName(int conn) {
        // Unknown connection codes return an empty string rather than throwing.
        String retStr = "";
        switch (conn) {
        case CONN_LOCAL:
            retStr = AdminMessage.getMessage("CONN_LOCAL");
            break;
        case CONN_WINDOWS:
            retStr = AdminMessage.getMessage("CONN_WINDOWS");
            break;
        case CONN_SSH:
            retStr = AdminMessage.getMessage("CONN_SSH");
            break;
        case CONN_RSH:
            retStr = AdminMessage.getMessage("CONN_RSH");
            break;
        case CONN_REXEC:
            retStr = AdminMessage.getMessage("CONN_REXEC");
            break;
        case CONN_AS400:
            retStr = AdminMessage.getMessage("CONN_UNSUPPORTED");
            break;
        case CONN_AS400_SECURE:
            retStr = AdminMessage.getMessage("CONN_UNSUPPORTED");
            break;
        case CONN_LOCAL_WINDOWS:
            retStr = AdminMessage.getMessage("CONN_LOCAL_WINDOWS");
            break;
        case CONN_LOCAL_AS400:
            retStr = AdminMessage.getMessage("CONN_UNSUPPORTED");
            break;
        default: 
            retStr= "";
        }
        return retStr;
    }

}
