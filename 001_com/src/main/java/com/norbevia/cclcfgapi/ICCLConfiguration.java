package com.norbevia.cclcfgapi;

import java.util.Map;

import org.dom4j.Element;

/**
 * Read access to the installation's shared configuration: named parameters, nested parameter
 * groups, locale lists and paths relative to the installation.
 */
public interface ICCLConfiguration
{
    /**
     * Loads the configuration; call it before reading values.
     */
    public void init() throws CCLConfigurationException;

    /**
     * Loads the configuration from the given element (a configuration sent by the content
     * manager, say) instead of the installation's file; the element is copied.
     */
    public void init(Element configuration) throws CCLConfigurationException;

    /**
     * Text of the named parameter, or null when it is not set and useDefault is false.
     */
    public String getValue(String name, boolean useDefault) throws CCLConfigurationException;

    /**
     * As {@link #getValue(String, boolean)}; when strict, a parameter that is neither set nor
     * defaulted raises a CCLConfigurationException.
     */
    public String getValue(String name, boolean useDefault, boolean strict) throws CCLConfigurationException;

    /**
     * The element that holds the named parameter group, or null when there is none.
     */
    public Element getValueElement(String name, boolean useDefault) throws CCLConfigurationException;

    /**
     * Resolves a path given relative to the installation's binary folder into an absolute one.
     */
    public String resolveEffectivePath(String path);

    /**
     * Locale in the configuration's form: lower case, language and region joined by '-'.
     */
    public String normalizeLocale(String locale) throws CCLConfigurationException;

    /**
     * True when the locale is one of the configured content locales.
     */
    public boolean validateContentLocale(String locale) throws CCLConfigurationException;

    /**
     * Configured content locale that serves the given one; when not strict, falls back to the
     * language alone and then to the default content locale.
     */
    public String mapContentLocale(String locale, boolean strict) throws CCLConfigurationException;

    /**
     * The product (user interface) locales, keyed by locale.
     */
    public Map getProductLocaleList(String component) throws CCLConfigurationException;
}
