package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Log invocation handler
 * 
 */
public final class LogInvocationHandler implements InvocationHandler {
    /**
     * Fragments of the trace format; a call element holds arg children and then a return or an
     * error child, and CALL_PREFIX is the text that closes the call element.
     */
    private static final String RETURN_PREFIX     = "\t\t<return obj=\"";
    private static final String CALL_PREFIX       = "\t</call>\n";
    private static final String ELEMENT_POSTFIX   = "\"/>\n";
    private static final String ARG_PREFIX        = "\t\t<arg obj=\"";
    private static final String OID_ATTR          = "\" oID=\"";
    private static final String VALUE_ATTR        = "\" value=\"";

    /**
     * Writer of this handler; once set, by setOutputLog or by getLog caching the shared writer, it
     * is used in preference to globalLog.
     */
    OutputStreamWriter          log               = null;
    static OutputStreamWriter   globalLog;
    /**
     * Set after the first attempt to open the shared writer even when that attempt yields null, so
     * a missing logs folder is probed only once and logging stays off until setLog is called.
     */
    static boolean              isLogInitialized  = false;
    /**
     * Records IO and reflection failures of the tracing itself, which are logged here instead of
     * reaching the traced code.
     */
    private static XQELogger    mErrorLogger = XQELog.getLogger( //$NON-NLS-1$
                                                  ServiceEnumeration.XQE,
                                                  "XQE", //$NON-NLS-1$
                                                  "Exception", //$NON-NLS-1$
                                                  LogLevel.ERROR);

    /**
     * Thrown by invoke in place of a target exception whose class has an implied analytics
     * interface; the target is a proxy of that exception, and being unchecked it passes through
     * the proxy to the caller unchanged.
     */
    public class InvocationException extends RuntimeException {
        private static final long serialVersionUID = 2760370275717988158L;
        private Object            target           = null;

        public InvocationException(Object fTarget) {
            target = fTarget;
        }

        public Object getTarget() {
            return target;
        }
    }

    /**
     * Returns this handler's writer if set; otherwise it opens the shared writer on first use and
     * caches it in log, which stays null when no file could be opened.
     */
    OutputStreamWriter getLog() {
        if (log != null) {
            return log;
        }

        if (!isLogInitialized) {
            globalLog = getNextLogOutputStream(null);
            isLogInitialized = true;
        }

        log = globalLog;
        return globalLog;
    }

    /**
     * Replaces the shared writer only for handlers that have not yet cached one; handlers already
     * holding a writer keep it.
     */
    public static void setLog(OutputStreamWriter fLog) {
        globalLog = fLog;
        isLogInitialized = true;
    }

    /**
     * Last id handed out; the first handler gets 1, the next 2, and so on.
     */
    static long                 newObjId          = 0;
    Object                      realObject;
    long                        objId;

    private static final String PROXY_INTERFACE_PACKAGE = "com.norbevia.xqe.data.providers.analytics";//$NON-NLS-1$

    private LogInvocationHandler(Object fRealObject) {
        realObject = fRealObject;
        objId = ++newObjId;
    }

    long getObjId() {
        return objId;
    }

    public Object getRealObject() {
        return realObject;
    }

    /**
     * Unwraps a proxy only when its handler is a LogInvocationHandler; any other object, including
     * a proxy with another handler, is returned as is.
     */
    public static Object getRealObject(Object instance) {
        if ( (instance instanceof java.lang.reflect.Proxy)
             && (Proxy.getInvocationHandler(instance) instanceof LogInvocationHandler)) {
            return ((LogInvocationHandler)Proxy.getInvocationHandler(instance)).realObject;
        }

        return instance;
    }

    public static Object createObjectWithProxy(Class<?> objectClass, Object[] classConstructorArgs) {
        return createObjectWithProxy(objectClass, classConstructorArgs, null);
    }

    /**
     * The constructor is looked up by the runtime classes of the arguments, with proxies replaced
     * by their real objects' classes and nulls matching any non-primitive parameter; any lookup or
     * construction failure is rethrown as a RuntimeException naming the class.
     */
    public static Object createObjectWithProxy(Class<?> objectClass, Object[] classConstructorArgs, OutputStreamWriter outputLog) {
        Class<?>[] parameterTypes = getObjectTypes(null, classConstructorArgs);
        Object[] realConstructorArgs = getRealArgs(classConstructorArgs);
        Object realObject;

        try {
            realObject = findConstructor(objectClass, parameterTypes).newInstance(
                    realConstructorArgs);
        } catch (Exception e) {

            throw new RuntimeException("Logging Proxy problem constructing " //$NON-NLS-1$
                    + objectClass.getName() + " class", e); //$NON-NLS-1$
        }

        Proxy proxyObj = (Proxy)createProxy(realObject);
        LogInvocationHandler logProxyHandler = (LogInvocationHandler)Proxy
                .getInvocationHandler(proxyObj);

        // An explicit writer binds only this proxy; otherwise the handler falls back to the shared
        // writer, which may open a new log file on first use.
        if (outputLog != null) {
            logProxyHandler.setOutputLog(outputLog);
        } else {
            outputLog = logProxyHandler.getLog();
        }

        if (outputLog != null) {
            long objId = logProxyHandler.getObjId();
            // Ids come from the original arguments, since only they are still proxies, while the
            // logged values are the unwrapped ones.
            Long[] argIds = extractObjIds(classConstructorArgs);
            logCreateObject(realConstructorArgs, argIds, realObject, objId, outputLog);
        }

        return proxyObj;
    }

    private void setOutputLog(OutputStreamWriter fOutputLog) {
        this.log = fOutputLog;
    }

    /**
     * Only interfaces declared directly by the real object's class are used; a class without any
     * falls back to its implied analytics interface. A failure to instantiate the proxy is logged
     * and null is returned.
     */
    static Object createProxy(Object realObject) {
        Class<?>[] proxyInterfaces = realObject.getClass().getInterfaces();
        if (proxyInterfaces.length == 0) {
            proxyInterfaces = initProxyInterfaces(realObject.getClass());
        }

        Class<?> proxyClass = Proxy.getProxyClass(proxyInterfaces[0].getClassLoader(),
                proxyInterfaces);
        Object newProxyInstance = null;
        LogInvocationHandler loggingProxyHanlder = new LogInvocationHandler(realObject);
        try {
            newProxyInstance = proxyClass.getConstructor(
                     InvocationHandler.class).newInstance(loggingProxyHanlder);
        } catch (Exception e) {
            mErrorLogger.log(e);
        }

        return newProxyInstance;
    }

    /**
     * Caches the implied interface per class, misses included: a miss is stored as a one-element
     * array holding null, so callers test element 0 and Class.forName runs once per class.
     */
    private static HashMap<Class<?>, Class<?>[]> classToProxyMap = new HashMap<Class<?>, Class<?>[]>();

    public static Class<?>[] initProxyInterfaces(Class<?> objectClass) {
        // Holding the map's lock keeps the lookup and the put together across threads.
        synchronized (classToProxyMap) {
            Class<?>[] interfaceClasses = classToProxyMap.get(objectClass);
            if (interfaceClasses == null) {
                // For example, a class named Cube maps to
                // com.norbevia.xqe.data.providers.analytics.ICube.
                String impliedInterfaceName = PROXY_INTERFACE_PACKAGE + ".I" //$NON-NLS-1$
                        + objectClass.getSimpleName();
                Class<?> impliedInterfaceClass;
                try {
                    impliedInterfaceClass = Class.forName(impliedInterfaceName);
                } catch (ClassNotFoundException e) {
                    impliedInterfaceClass = null;
                }

                interfaceClasses = new Class[] { impliedInterfaceClass };
                classToProxyMap.put(objectClass, interfaceClasses);
            }

            return interfaceClasses;
        }
    }

    /**
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     *      java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Declared primitive parameters keep their primitive type, because arguments arrive boxed;
        // e.g. a call foo(5) on foo(int) gives the type int, where Integer would not match.
        Class<?>[] parameterTypes = getObjectTypes(method.getParameterTypes(), args);
        Object[] realArgs = getRealArgs(args);
        // The method is looked up again on the real object using the argument runtime classes, so
        // it needs a public method whose parameter types accept those classes.
        Method realMethod = findMethod(realObject.getClass(), method.getName(), parameterTypes);

        // The call element opened here is closed either by logInvokeMethodError or by
        // logInvokeMethodAfter, never both; a failed method lookup above throws before anything is
        // written.
        if (getLog() != null) {
            Long[] argIds = extractObjIds(args);
            logInvokeMethodBefore(method, realObject, objId, realArgs, argIds, parameterTypes,
                    getLog());
        }

        Object returnArg = null;
        Long returnObjId = null;
        try {
            returnArg = realMethod.invoke(realObject, realArgs);
        } catch (Throwable e) {
            Throwable e1 = e;
            Throwable targetError = null;
            // The raw exception is logged; logInvokeMethodError itself skips the
            // InvocationTargetException wrapper.
            if (getLog() != null) {
                logInvokeMethodError(e1, getLog());
            }

            // The reflective wrapper is removed so callers see the real object's exception; one
            // with an implied interface is replaced by an InvocationException carrying its proxy.
            // Other reflective failures, such as access errors, are rethrown unchanged.
            if (e1 instanceof InvocationTargetException) {
                targetError = ((InvocationTargetException)e1).getTargetException();
                if (initProxyInterfaces(targetError.getClass())[0] != null) {
                    e1 = new InvocationException(createProxy(targetError));
                } else {
                    e1 = targetError;
                }
            }

            throw e1;
        }

        // The unwrapped value is kept for the log entry, while the caller receives a proxy when
        // the returned class has an implied interface.
        Object realReturnArg = returnArg;
        if (returnArg != null) {
            if (initProxyInterfaces(returnArg.getClass())[0] != null) {
                returnArg = createProxy(returnArg);
                LogInvocationHandler logProxyHandler = (LogInvocationHandler)Proxy
                        .getInvocationHandler(returnArg);
                // The child proxy writes to this handler's writer, so a chain of calls lands in
                // one log; log was already filled by the getLog call above whenever a writer
                // exists.
                logProxyHandler.setOutputLog(this.log);
                returnObjId = logProxyHandler.getObjId();
            }
        }
        if (getLog() != null) {
            logInvokeMethodAfter(realReturnArg, returnObjId, getLog());
        }
        return returnArg;
    }

    /**
     * Returns an array parallel to args, holding each proxy argument's handler id and null
     * elsewhere, or null for a null array.
     */
    private static Long[] extractObjIds(Object[] args) {

        if (args == null) {
            return null;
        }

        Long[] argIds = new Long[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null element gets no id, and any proxy is assumed to carry a LogInvocationHandler.
            if (args[i] != null && Proxy.isProxyClass(args[i].getClass())) {
                LogInvocationHandler logProxyHandler = (LogInvocationHandler)Proxy
                        .getInvocationHandler(args[i]);
                argIds[i] = logProxyHandler.getObjId();
            } else {
                argIds[i] = null;
            }
        }

        return argIds;
    }

    /**
     * Writes a self-closing new element when the argument array is null, otherwise one arg child
     * per argument: proxied arguments by class and id, null as an empty obj attribute, enums by
     * constant name, anything else by toString. argIds must be at least as long as the argument
     * array.
     */
    public static void logCreateObject(Object[] classConstructorArgs, Long[] argIds,
            Object createdObj, Long createdObjId, OutputStreamWriter outputLog) {
        try {

            outputLog.write("\t<new obj=\"" + createdObj.getClass().getName() + OID_ATTR //$NON-NLS-1$
                    + createdObjId + "\""); //$NON-NLS-1$
            if (classConstructorArgs != null) {
                outputLog.write(">\n"); //$NON-NLS-1$
                for (int iArg = 0; iArg < classConstructorArgs.length; iArg++) {
                    Object argObj = classConstructorArgs[iArg];
                    if (argIds[iArg] != null) {
                        outputLog.write(ARG_PREFIX + argObj.getClass().getName() + OID_ATTR //$NON-NLS-1$
                                + argIds[iArg] + ELEMENT_POSTFIX);
                    } else if (argObj == null) {
                        outputLog.write(ARG_PREFIX + ELEMENT_POSTFIX);
                    } else if (argObj.getClass().isEnum()) {
                        outputLog.write(ARG_PREFIX + argObj.getClass().getName() + VALUE_ATTR
                                + ((Enum<?>)argObj).name() + ELEMENT_POSTFIX);

                    } else {
                        outputLog.write(ARG_PREFIX + argObj.getClass().getName() + VALUE_ATTR
                                + argObj.toString() + ELEMENT_POSTFIX);
                    }
                }
                outputLog.write("\t</new>\n"); //$NON-NLS-1$
            } else {
                outputLog.write("/>\n"); //$NON-NLS-1$
            }
            outputLog.flush();
        } catch (IOException e) {
            mErrorLogger.log(e);
        }
    }

    /**
     * Writes a return element only for a non-null result, by id when the result was proxied, then
     * closes the call element; a null result leaves the call with its arg children only.
     */
    public static void logInvokeMethodAfter(Object returnObj, Long returnObjId, OutputStreamWriter outputLog) throws IOException {
        if (returnObj != null) {
            if (returnObjId != null) {
                outputLog.write(RETURN_PREFIX + returnObj.getClass().getName()
                        + OID_ATTR + returnObjId + ELEMENT_POSTFIX);
            } else if (( returnObj).getClass().isEnum()) {
                outputLog.write(RETURN_PREFIX + returnObj.getClass().getName()
                        + VALUE_ATTR + ((Enum<?>)returnObj).name() + ELEMENT_POSTFIX);
            } else {
                outputLog.write(RETURN_PREFIX + returnObj.getClass().getName()
                        + VALUE_ATTR + returnObj.toString() + ELEMENT_POSTFIX);
            }
        }
        try {
            outputLog.write(CALL_PREFIX);
            outputLog.flush();
        } catch (IOException e) {
            mErrorLogger.log(e);
        }
    }

    /**
     * Writes the error element for a failed call, listing the exception and its causes,
     * and closes the call element.
     */
    public static void logInvokeMethodError(Throwable e, OutputStreamWriter outputLog) throws IOException {
        
        outputLog.write("\t\t<error>\n"); //$NON-NLS-1$
        Throwable eInStack = null;
        // Walks the cause chain, replacing each InvocationTargetException by its target so the
        // wrapper is never listed; e.g. a wrapper around an IllegalStateException caused by an
        // IOException gives two lines, one per real exception.
        for (eInStack = e; eInStack != null; eInStack = eInStack.getCause()) {
            if (eInStack instanceof InvocationTargetException) {
                eInStack = ((InvocationTargetException)eInStack).getTargetException();
            }
            outputLog.write("\t\t\t[" + eInStack.getClass().getName() + "] "); //$NON-NLS-1$//$NON-NLS-2$
            if (eInStack.getLocalizedMessage() != null) {
                outputLog.write(eInStack.getLocalizedMessage());
            }
            outputLog.write("\n"); //$NON-NLS-1$
        }

        outputLog.write("\t\t</error>\n"); //$NON-NLS-1$
        outputLog.write(CALL_PREFIX);
        outputLog.flush();
    }

    /**
     * Opens a call element with the target's class, id and method name and writes one arg per
     * argument, leaving the element open. Unlike logCreateObject, a null argument is named by its
     * declared parameter type, and other arguments use the lookup types from getObjectTypes.
     */
    public static void logInvokeMethodBefore(Method method, Object obj, Long objId, Object[] args,
            Long[] argIds, Class<?>[] parameterTypes, OutputStreamWriter outputLog) {
        try {

            outputLog.write("\t<call obj=\"" + obj.getClass().getName() + OID_ATTR //$NON-NLS-1$
                    + objId + "\" method=\"" //$NON-NLS-1$
                    + method.getName() + "\">\n"); //$NON-NLS-1$

            if (args != null) {
                for (int iArg = 0; iArg < args.length; iArg++) {
                    Object argObj = args[iArg];
                    if (argIds[iArg] != null) {
                        outputLog.write(ARG_PREFIX + argObj.getClass().getName() + OID_ATTR //$NON-NLS-1$
                                + argIds[iArg] + ELEMENT_POSTFIX);
                    } else if (argObj == null) {
                        outputLog.write(ARG_PREFIX + method.getParameterTypes()[iArg].getName()
                                + ELEMENT_POSTFIX);
                    } else if (parameterTypes[iArg].isEnum()) {
                        outputLog.write(ARG_PREFIX + parameterTypes[iArg].getName() + VALUE_ATTR
                                + ((Enum<?>)argObj).name() + ELEMENT_POSTFIX);
                    } else {
                        outputLog.write(ARG_PREFIX + parameterTypes[iArg].getName() + VALUE_ATTR
                                + argObj.toString() + ELEMENT_POSTFIX);

                    }
                }
            }
            outputLog.flush();
        } catch (IOException e) {
            mErrorLogger.log(e);
        }
    }

    /**
     * Converts any proxy objects in args to real objects
     * @param args An array of arguments
     * @return A new array of arguments
     */
    private static Object[] getRealArgs(Object[] args) {
        if (args == null) {
            return null;
        }

        Object[] realArgs = new Object[args.length];
        for (int iParam = 0; iParam < args.length; iParam++) {
            if (args[iParam] != null && Proxy.isProxyClass(args[iParam].getClass())) {
                Proxy proxy = (Proxy)args[iParam];
                InvocationHandler handler = Proxy.getInvocationHandler(proxy);
                // Only proxies handled by this class are unwrapped; others reach the real method
                // as they are.
                if (handler.getClass() == LogInvocationHandler.class) {
                    LogInvocationHandler loggingHandler = (LogInvocationHandler)handler;
                    realArgs[iParam] = loggingHandler.getRealObject();
                } else {
                    realArgs[iParam] = args[iParam];
                }
            } else {
                realArgs[iParam] = args[iParam];
            }
        }

        return realArgs;
    }

    /**
     * Determines the types of parameters for finding a constructor/method with the correct signature
     * @param parameterClasses The statically declared parameter types of the method
     * @param args The arguments of the method
     * @return A new array of parameter types, one for each parameter
     */
    private static Class<?>[] getObjectTypes(Class<?>[] parameterClasses, Object[] args) {
        if (args == null) {
            return null;
        }

        Class<?>[] parameterTypes = new Class<?>[args.length];
        for (int iParam = 0; iParam < parameterTypes.length; iParam++) {

            // parameterClasses is null for constructor lookups, so there every type is the
            // argument's runtime class.
            if (parameterClasses != null && parameterClasses[iParam].isPrimitive()) {
                parameterTypes[iParam] = parameterClasses[iParam];
            } else if (args[iParam] == null) {
                parameterTypes[iParam] = null;
            } else if (Proxy.isProxyClass(args[iParam].getClass())) {
                Proxy proxy = (Proxy)args[iParam];
                InvocationHandler handler = Proxy.getInvocationHandler(proxy);
                if (handler.getClass() == LogInvocationHandler.class) {
                    LogInvocationHandler loggingHandler = (LogInvocationHandler)handler;
                    parameterTypes[iParam] = loggingHandler.getRealObject().getClass();
                } else {
                    parameterTypes[iParam] = args[iParam].getClass();
                }
            } else {
                parameterTypes[iParam] = args[iParam].getClass();
            }
        }

        return parameterTypes;
    }

    // A null actual type stands for a null argument and accepts any non-primitive parameter.
    private static boolean isCompatible(Class<?>[] declared, Class<?>[] actual) {
        if (actual == null) {
            return declared.length == 0;
        }
        if (declared.length != actual.length) {
            return false;
        }
        // Declared (Object, String) accepts actual (Integer, null): Object is assignable from
        // Integer and the null slot meets a non-primitive parameter. A boxed Integer never matches
        // a declared int.
        for (int i = 0; i < declared.length; i++) {
            if (actual[i] == null ? declared[i].isPrimitive()
                    : !(declared[i] == actual[i] || declared[i].isAssignableFrom(actual[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>[] types)
            throws NoSuchMethodException {
        try {
            // The exact signature is tried first; only on failure are all public methods scanned,
            // the first compatible one in getMethods order wins, and the original exception is
            // rethrown when none fits.
            return cls.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(name) && isCompatible(m.getParameterTypes(), types)) {
                    return m;
                }
            }
            throw e;
        }
    }

    private static Constructor<?> findConstructor(Class<?> cls, Class<?>[] types)
            throws NoSuchMethodException {
        try {
            // Same two-step lookup as findMethod, over public constructors.
            return cls.getConstructor(types);
        } catch (NoSuchMethodException e) {
            for (Constructor<?> c : cls.getConstructors()) {
                if (isCompatible(c.getParameterTypes(), types)) {
                    return c;
                }
            }
            throw e;
        }
    }

    /**
     * Used by getNextLogFile when it is called with a null prefix.
     */
    private static String                globalLogFileNamePrefix = "ts";//$NON-NLS-1$
    private static final String XML_FILE_EXTENSION       = ".xml";//$NON-NLS-1$

    public static void setLogFileNamePrefix(String fLogFileNamePrefix) {
        LogInvocationHandler.globalLogFileNamePrefix = fLogFileNamePrefix;
    }

    /**
     * Relative to the working directory; it must already exist, or no log file is opened.
     */
    private static String logsFolder = "../logs/analytics";//$NON-NLS-1$

    public static void setLogsFolder(String fLogsFolder) {
        logsFolder = fLogsFolder;

    }

    /**
     * Returns null when the logs folder does not exist; otherwise it probes prefix plus 0, 1, 2
     * and so on with .xml and returns the first name not on disk. E.g. with ts0.xml and ts1.xml
     * present it returns ts2.xml in that folder, without creating it.
     */
    public static File getNextLogFile(String logFileNamePrefix) {
        String xqeLogsFolder = logsFolder;
        File logFolder = new File(xqeLogsFolder);

        if (!logFolder.exists()) {
            return null;
        }

        File logFile = null;
        StringBuilder strBuf = null;
        int idx = 0;

        if (logFileNamePrefix == null) {
            logFileNamePrefix = globalLogFileNamePrefix;
        }

        do {
            strBuf = new StringBuilder();
            strBuf.append(xqeLogsFolder).append(File.separator).append((logFileNamePrefix));
            strBuf.append(idx++);
            strBuf.append(XML_FILE_EXTENSION);

            String fileName = strBuf.toString();
            logFile = new File(fileName);
        } while (logFile.exists());

        return logFile;
    }

    /**
     * Synchronized so two callers cannot pick the same free name, since the FileOutputStream
     * creates the file before the lock is released. Null means no logs folder or an IO error,
     * which is logged.
     */
    public static synchronized OutputStreamWriter getNextLogOutputStream(String logFileNamePrefix) {
        OutputStreamWriter writer;
        try {
            File logFile = getNextLogFile(logFileNamePrefix);

            if (logFile == null) {
                return null;
            }

            OutputStream fos = new FileOutputStream(logFile);
            writer = new OutputStreamWriter(fos, "UTF-8");//$NON-NLS-1$
            writer.write("<log>\n"); //$NON-NLS-1$
            writer.flush();
            return writer;

        } catch (IOException e) {
            mErrorLogger.log(e);
        }
        return null;
    }
}
