package com.norbevia.xqe.trace.config;

import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.appender.Parameters;
import com.norbevia.xqe.trace.appender.XQEFileAppender;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.appender.XQEMultiAppender;
import com.norbevia.xqe.trace.logger.XQELoggerStub;
import com.norbevia.xqe.trace.logger.XQELoggerStubKey;
import com.norbevia.xqe.util.xml.serializer.XMLElementMap;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.apache.commons.configuration.AbstractFileConfiguration;

/**
 * Common logging config
 */
public class CommonsConfig implements ILoggingConfig, CommonsConfigMBean,
        XQEConfigurationListener {
    private static final String NULL_STR = "NULL";

    private static final String CONST_STRING_TRUE = "true";

    private static final String ELEMENT_NAME = "[@name]";

    private static final String ELEMENT_CLASS = "[@class]";

    private static final String ELEMENT_LEVEL = "[@level]";

    private static final String ELEMENT_LOGGER = "[@appender]";

    private static final String ELEMENT_VALUE = "[@value]";

    private static final String ELEMENT_PARAM = "param";

    private static final String EVENT_GROUP_ELEMENT = "eventGroup";

    private static final String DEFAULT_APPENDER = "file";

    // state variables
    private volatile boolean isEnabled = false;

    private volatile String defaultAppender = "";

    private volatile LogLevel defaultLevel = LogLevel.ERROR;

    private volatile XQEConfiguration configuration;

    private final ServiceEnumeration serviceEnum;

    private AtomicBoolean isRegistered = new AtomicBoolean(false);

    /**
     * This map is static, so appenders are shared by every CommonsConfig instance and keyed only
     * by name. release() may remove entries that other services still use, unless isActive keeps
     * them.
     */
    private static volatile Map<String, XQELogAppender> appendersMap = new ConcurrentHashMap<String, XQELogAppender>();

    @XMLElementMap(name = "LoggerStubs", itemName = "LoggerStubEntry", keyName = "LoggerKey", valName = "LoggerStub")
    private volatile Map<XQELoggerStubKey, XQELoggerStub> loggersMap = new ConcurrentHashMap<XQELoggerStubKey, XQELoggerStub>();

    /**
     * Constructor
     * 
     */
    public CommonsConfig(ServiceEnumeration svc) {
        // The service must be set before load(), because every phase reads serviceEnum.
        serviceEnum = svc;
        load();

        XQEConfiguration config = XQEConfigurationManager.getInstance().
                                getConfiguration(ServiceEnumeration.XQE);

        // Only register the MBean in standalone mode.
        if (config.inStandaloneMode())
            registerMBean();
    }

    /**
     * A registration failure, such as a duplicate name, is only reported. Logging keeps working
     * without JMX.
     */
    private void registerMBean() {
        try {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName("com.norbevia.xqe:type="
                + "Logging" + ",name=" + serviceEnum.name());
            mbs.registerMBean(this, name);
        } catch (Throwable ex) {
            XQEDebugLog.err.println(
                "JMX for XQE logging is disabled: " + ex.getLocalizedMessage());
        }
    }


    @Override
    public XQELogAppender getDefaultAppender() {
        // The fallback order is the configured default, then an existing "file" appender, then a
        // new file appender. The last case also resets defaultAppender to "file".
        XQELogAppender appender = getAppender(defaultAppender);
        if (appender == null) {
            appender = getAppender(DEFAULT_APPENDER);
            if (appender == null) {
                defaultAppender = DEFAULT_APPENDER;
                // this is a good time to do this, we have
                // access to the service enum
                Parameters param = new Parameters();
                param.addParameter("includeTimestamp", CONST_STRING_TRUE);
                param.addParameter("name", defaultAppender);
                appender = new XQEFileAppender(param);
                appender.registerService(serviceEnum);
                appendersMap.put(DEFAULT_APPENDER, appender);
            }
        }
        return appender;
    }

    /*
     * get an appender from appenderMap given the name of the appender. If we
     * can't find an appender in appenderMap and the name contains ";", create a
     * multi appender on the fly.
     */
    private XQELogAppender getAppender(String appenderName) {
        XQELogAppender appender = appendersMap.get(appenderName);
        if (null == appender) {
            // A name with no ";" gives a single-element array, so an unknown plain name returns
            // null.
            String[] appenderNames = appenderName.split(";");
            if (appenderNames.length > 1) {
                // appenderName is a list of appender names separated by ";"
                // create a multiappender
                appender = createMultiAppender(appenderNames);
            }
        }
        return appender;
    }

    /*
     * Create a multiappender instance given list of appender names. If any of
     * the appendernames is not found in the appender list, skip it. If the
     * appenderNames are "a1;a2;a3" and appenderList is a3,a1 and a2 is not
     * found, this function will create a multiappender a1 - a3.
     */
    private XQELogAppender createMultiAppender(String[] appenderNames) {
        List<XQELogAppender> appenderList = new ArrayList<XQELogAppender>(appenderNames.length);
        for (String appenderName : appenderNames) {
            XQELogAppender appender = appendersMap.get(appenderName.trim());
            if (null != appender) {
                appenderList.add(appender);
            } else {
                // the appender in the appender list is not found, ignore.
                XQEDebugLog.err.println("Failed to create XQEMultiAppender - unknown appender name: "
                                      + appenderName);
            }
        }
        if (appenderList.isEmpty()) {
            return null;
        } else {
            Parameters param = new Parameters();
            // The display name is the array form of the input, for example "[a1, a2]". A new multi
            // appender is built on every call and is not cached.
            param.addParameter("name", Arrays.toString(appenderNames));
            
            return new XQEMultiAppender(appenderList, param);
        }
    }

    /*
     * Commits all registered appenders
     */
    @Override
    public void commit() {
        for (XQELogAppender appender : appendersMap.values()) {
            appender.commit();
        }
    }

    @Override
    public XQELoggerStub getLoggerStub(XQELoggerStubKey key) {
        XQELoggerStub stub = null;
        // A disabled config hands out no stubs, even if loggersMap still holds entries from an
        // earlier load.
        if (isEnabled) stub = loggersMap.get(key);  
        return stub;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /*
     * Disables logging
     */
    private void disable() {
        isEnabled = false;
    }

    /*
     * This method should be used for cleanup purposes.
     */
    @Override
    public void release() {
        // Disabling first makes getLoggerStub return null while appenders are being closed.
        disable();

        // perform a commit before releasing handles to the appender
        commit();

        for (XQELogAppender appender : appendersMap.values()) {
            appender.deregisterService(serviceEnum);
            // Only appenders that no service still uses are closed and removed. They are removed
            // under getName(), so this assumes that name equals the map key.
            if (!appender.isActive()) {
                appender.close();
                appendersMap.remove(appender.getName());
            }
        }
    }

    /*
     * Re-reads the configuration
     */
    @Override
    public void reload() {
        // perform a commit before reloading the logging configuration
        disable();
        commit();
        // Stubs from the previous load stay in loggersMap. They are only overwritten for keys that
        // the new configuration defines again.
        load();
    }

    /*
     * Loads the configuration and creates the loggers, if necessary
     */
    @Override
    public void load() {
        // The phases must run in order. Phase1 needs the configuration, and Phase3 needs the
        // appenders that Phase2 registered.
        try {
            initConfiguration(); // Phase0
            initDefaultProperty(); // Phase1
            if (isEnabled) { // check that the configiration is enabled
                initAppenders(); // Phase2
                initComponents(); // Phase3
            }
        } catch (Throwable e) {
            // release handles
            release();

            System.err.println(
                    "Following error occurred when loading logging configuration: ");
            e.printStackTrace();
            System.err.println("XQE diagnostic logging is disabled.");
        }
    }

    /**
     * Phase0: look up or create the service configuration and register for
     * its logging changes.
     */
    private void initConfiguration() {
        configuration = XQEConfigurationManager.getInstance().getConfiguration(serviceEnum);
        if (configuration == null) {
            try {
                configuration = XQECCLConfigurationAdapter.createDefaultConfigurationForService(serviceEnum);
                XQEConfigurationManager.getInstance().add(serviceEnum, configuration);
                configuration.loadParameterAccessCoordinator();
            } catch (ConfigException ce) {
                if (XQEMessageKeys.CFG_FileExistError == ce.getMessageKey()
                        && serviceEnum == ServiceEnumeration.XQEODP) {
                    // Leaves configuration null for XQEODP, so Phase1 falls back to the built-in
                    // defaults, which are enabled, ERROR and "file".
                    return; // only allow XQEODP to skip this
                }
                throw ce;
            }
        }

        // The listener is registered once per instance, even across reloads.
        if (isRegistered.compareAndSet(false, true)) {
            configuration.registerXQEConfigurationListener(this,
                    XQEConfiguration.ConfigEnum.XQE_DIAGNOSTIC_LOGGING_CONFIG);

        }
    }

    /**
     * Phase1: initialize default values for logging configuration
     */
    private void initDefaultProperty() {
        if (configuration != null) {
            // Throws IllegalArgumentException for an unknown level name, and load() treats that as
            // a failed load.
            defaultLevel = LogLevel.valueOf(configuration.getDefaultLoggingLevel().toUpperCase()); 
            defaultAppender = configuration.getDefaultLoggingAppender();
            isEnabled = configuration.getLoggingEnabled();
        } else {
            defaultLevel = LogLevel.ERROR;
            defaultAppender = DEFAULT_APPENDER;
            isEnabled = true;
        }
    }

    /**
     * Phase2: process appenders
     */
    private void initAppenders() {
        if (configuration != null) {
            XQESubConfiguration subConfiguration = configuration.getLoggingAppenders();

            // no <Appender> element present
            if (subConfiguration == null) return;

            // process <Appender> elements
            while (subConfiguration.hasNext()) {
                subConfiguration.next();
                XQELogAppender appender = null;

                String appenderName = subConfiguration.getString(ELEMENT_NAME, "");
                String appenderClass = subConfiguration.getString(ELEMENT_CLASS, "");

                // skip the ones having no name and class attribute
                if (appenderName.equals("") && appenderClass.equals("")) {
                    continue;
                }

                XQESubConfiguration paramConfig = subConfiguration.getChildren(ELEMENT_PARAM);
                Parameters param = new Parameters();
                param.addParameter("name", appenderName);
                while (paramConfig.hasNext()) {
                    paramConfig.next();
                    String name = paramConfig.getString(ELEMENT_NAME, "");
                    if (!name.equals("")) {
                        String value = paramConfig.getString(ELEMENT_VALUE, "");
                        param.addParameter(name, value);
                    }
                }

                // try to find out appender
                appender = appendersMap.get(appenderName);

                // create the appender if necessary and put it into appenderMap
                if (appender == null) {
                    try {
                        appender = createAppender(appenderClass, param);
                        appendersMap.put(appenderName, appender);
                    } catch (Exception e) {
                        System.err.println("Skip appender " + appenderName + " due to initialization error.");
                        e.printStackTrace();
                        appender = null;
                    }
                }

                // register the service - only register if an appender was
                // actually found
                if (appender != null) appender.registerService(serviceEnum);
            }
        }
    }

    /**
     * Phase3: process components stubs
     */
    private void initComponents() {
        // create loggerstub for default appender
        addLoggerStub(defaultAppender, "UNSPECIFIED", "Unspecified",
                      defaultLevel);
        if (configuration != null) {
            XQESubConfiguration compConfiguration = configuration.getLoggingComponents();
            
            if (compConfiguration == null) return; // no <Component> element present

            // process <Component> elements
            while (compConfiguration.hasNext()) {
                compConfiguration.next();

                String compName = compConfiguration.getString(ELEMENT_NAME, "UNSPECIFIED");

                // Values cascade: group settings default to the component's, and component
                // settings default to the global defaults.
                String compLevel = compConfiguration.getString(ELEMENT_LEVEL, defaultLevel.name());
                String compAppender = compConfiguration.getString(ELEMENT_LOGGER, defaultAppender);
                
                addLoggerStub(compAppender, compName, "Unspecified", compLevel);

                // process <eventGroup> elements
                XQESubConfiguration groupConfiguration = compConfiguration.getChildren(EVENT_GROUP_ELEMENT);
                if (groupConfiguration == null) continue; // no eventGroup element present
                
                while (groupConfiguration.hasNext()) {
                    groupConfiguration.next();
                    String groupName = groupConfiguration.getString(ELEMENT_NAME, "Unspecified");
                    String groupLevel = groupConfiguration.getString(ELEMENT_LEVEL, compLevel);
                    String groupAppender = groupConfiguration.getString(ELEMENT_LOGGER, compAppender);

                    // create logger stub and save to map
                    addLoggerStub(groupAppender, compName, groupName, groupLevel);
                }
            }
        }
    }

    /** Create an appender from its class name and parameters
     * 
     * @param className
     *            a string that corresponds to the class name
     * @param param
     *            parameters used for display name and filename
     * @return XQELogAppender an class extended from XQELogAppender
     * @throws Exception
     *             failed to create appender because corresponding class not
     *             loaded
     */
    @SuppressWarnings(value = "unchecked")
    private XQELogAppender createAppender(final String className,
            final Parameters param) throws Exception {
        XQELogAppender appender = null;
        // The class must have a constructor that takes only Parameters. It may be non-public, but
        // getDeclaredConstructor does not change its accessibility.
        Class clazz = Class.forName(className);
        Class[] paramList = { Parameters.class };
        Object[] argList = { param };
        Constructor<XQELogAppender> constructor = clazz
                .getDeclaredConstructor(paramList);
        appender = constructor.newInstance(argList);
        return appender;
    }

    /*
     * create logger stub delegate the generation of the logger stub from the
     * xml parsing to here.
     */
    private XQELogAppender addLoggerStub(String appenderName,
            String compName, String groupName, LogLevel logLevel) {
        XQELogAppender appender = getAppender(appenderName);

        // When the appender name cannot be resolved, no stub is created and the key keeps whatever
        // stub it had.
        if (appender != null) {
            XQELoggerStubKey key = new XQELoggerStubKey(compName, groupName);
            XQELoggerStub value = new XQELoggerStub(appender, compName,
                    groupName, logLevel);
            loggersMap.put(key, value);
        }
        return appender;
    }

    /*
     * create logger stub delegate the generation of the logger stub from the
     * xml parsing to here.
     */
    private XQELogAppender addLoggerStub(String appenderName,
            String compName, String groupName, String logLevel) {
        LogLevel level = null;
        try {
            // A null or unknown level becomes NONE instead of failing the whole load.
            if (null == logLevel) throw new Exception();
            level = LogLevel.valueOf(logLevel.toUpperCase());
        } catch (Throwable e) {
            System.out.println("LogLevel " + logLevel + " is invalid.");
            level = LogLevel.NONE;
        }
        return addLoggerStub(appenderName, compName, groupName, level);
    }

    /**
     * Internal method for monitoring changes to the XQE diagnostic logging
     * configuration.
     * 
     * @param evt
     *            The configuration event object.
     */
    @Override
    public void configurationChanged(XQEConfigurationEvent evt) {
        // We only want to handle this event once it is in the committed state
        if (evt.isBeforeUpdate()) return;

        int event = evt.getType();
        switch (event) {
        // Event type 20 is the committed mutation of the diagnostic logging config. Every other
        // type is ignored.
        case AbstractFileConfiguration.EVENT_RELOAD: {
            // The XQE diagnostic logging config has been changed by a mutation
            // object.
            XQELog.reload(serviceEnum);
            break;
        }
        default:
            // In current release do nothing.
            break;
        }
    }

    @Override
    public ServiceEnumeration getService() {
        return serviceEnum;
    }

    /*
     * Following methods are used to support CommonsConfigMBean
     */
    @Override
    public void setAppender(String component, String eventGroup,
            String appender) {
        if (null == component || null == eventGroup || null == appender) return;
        // it needs to use "Unspecified" instead of "" for eventgroup by default
        eventGroup = eventGroup.length() == 0 ? "Unspecified" : eventGroup;
        XQELoggerStubKey key = new XQELoggerStubKey(component, eventGroup);
        XQELoggerStub stub = loggersMap.get(key); // find the stub

        XQELogAppender logAppender = appendersMap.get(appender); // find the
        // appender
        logAppender = logAppender == null ? appendersMap.get(defaultAppender)
                : logAppender;
        if (null == stub) { // no stub yet, create one
            stub = new XQELoggerStub(logAppender, component, eventGroup,
                    defaultLevel);
            loggersMap.put(key, stub);
        } else { // update the existing stub
            stub.setAppender(logAppender);
        }
    }

    @Override
    public void setLogLevel(String component, String eventGroup, String level) {
        if (null == component || null == eventGroup || null == level) return;
        // it needs to use "Unspecified" instead of "" for eventgroup by default
        eventGroup = eventGroup.length() == 0 ? "Unspecified" : eventGroup;
        XQELoggerStubKey key = new XQELoggerStubKey(component, eventGroup);
        XQELoggerStub stub = loggersMap.get(key); // find the stub
        // An unknown level throws IllegalArgumentException back to the JMX caller, and no stub is
        // changed.
        LogLevel logLevel = LogLevel.valueOf(level.toUpperCase());
        if (null == stub) { // no stub yet, create one
            stub = new XQELoggerStub(appendersMap.get(defaultAppender),
                    component, eventGroup, logLevel);
            loggersMap.put(key, stub);
        } else { // update the existing stub
            stub.setLogLevel(logLevel);
        }
    }

    @Override
    public void reloadConfig() {
        XQELog.reloadLoggers(serviceEnum);
    }

    @Override
    public String getAppender(String component, String eventGroup) {
        if (null == component || null == eventGroup) return NULL_STR;
        // it needs to use "Unspecified" instead of "" for eventgroup by default
        eventGroup = eventGroup.length() == 0 ? "Unspecified" : eventGroup;
        // This reads the level and appender through XQELog instead of loggersMap, so it reflects
        // the logger that callers actually resolve.
        XQELogger logger = XQELog.getLogger(serviceEnum, component, eventGroup,
                LogLevel.NONE);
        return logger.getAppender() != null ? logger.getAppender().getName()
                : NULL_STR;
    }

    @Override
    public String getLogLevel(String component, String eventGroup) {
        if (null == component || null == eventGroup) return NULL_STR;
        // it needs to use "Unspecified" instead of "" for eventgroup by default
        eventGroup = eventGroup.length() == 0 ? "Unspecified" : eventGroup;
        XQELogger logger = XQELog.getLogger(serviceEnum, component, eventGroup,
                LogLevel.NONE);
        return logger.getLogLevel().toString();
    }
}
