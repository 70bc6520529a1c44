/*
 * Provides an ICCLConfiguration that holds no configuration data: every lookup returns null, every
 * SSL and validation check returns false, and each init overload does nothing, with none of them
 * throwing. One shared instance is offered through getInstance. XQECCLConfigurationFactoryImpl
 * hands out that instance, or new ones, through XQECCLConfigurationFactory, so code written
 * against ICCLConfiguration runs without a real configuration source. Callers that dereference a
 * returned map, list, collection or string must handle null themselves.
 */
package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * This class implements the <code>ICCLConfiguration</code> interface. It is used
 * in situations where the a constrained depednency on CCL is needed so that the
 * implementation can be provided elsewhere.
 */
public final class XQECCLConfiguration implements ICCLConfiguration
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static XQECCLConfiguration instance = new XQECCLConfiguration();

    /**
     * hides the creation of the class to single point of entry.
     * @return an instance of the class.
     */
    public static ICCLConfiguration getInstance()
    {
        // Every caller receives this same object; only createConfiguration in the factory
        // implementation builds others.
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    public String export() throws CCLConfigurationException
    {
        // No serialized form exists, so export yields null instead of an empty string.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getComponentVersion(String component) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Map getContentLocaleList(String component) throws CCLConfigurationException
    {
        // The result is null rather than an empty map, so iterating it directly throws
        // NullPointerException; the other map getters behave the same way.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Map getCurrencies(String component) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Map getFontMappings() throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getFonts(String component) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Collection getParameterNames() throws CCLConfigurationException
    {
        // Callers get null, not an empty collection, for parameter names.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getProductLocaleList(String component) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Map getTimeZones(String component) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue(String name, boolean useDefault) throws CCLConfigurationException
    {
        // The useDefault flag is ignored: no default value is supplied even when one is requested.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue(String name, boolean useDefault, boolean strict)
            throws CCLConfigurationException
    {
        // The strict flag changes nothing either.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getValueElement(String name, boolean useDefault) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Element getValueElement(String name, boolean useDefault, boolean strict)
            throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws CCLConfigurationException
    {
    }

    /**
     * {@inheritDoc}
     */
    public void init(InputStream configFile) throws CCLConfigurationException
    {
    }

    /**
     * {@inheritDoc}
     */
    public void init(Element configViewer) throws CCLConfigurationException
    {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExternalSSL() throws CCLConfigurationException
    {
        // Both SSL queries report false, so SSL appears disabled.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInternalSSL() throws CCLConfigurationException
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String mapContentLocale(String component, boolean strict) throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String mapContentLocaleStrict(String component, boolean strict)
            throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String mapFont(String component) throws CCLConfigurationException
    {
        // No font mapping is made; any font name maps to null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String mapProductLocale(String component, boolean strict)
            throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String normalizeLocale(String locale) throws CCLConfigurationException
    {
        // The locale passed in is not echoed back; the normalized result is null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveEffectivePath(String component)
    {
        // Unlike the other methods this one declares no checked exception, and it likewise returns
        // null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String serialize() throws CCLConfigurationException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateContentLocale(String component) throws CCLConfigurationException
    {
        // Every validation method answers false for any component, whatever its value.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean validateContentLocaleStrict(String component) throws CCLConfigurationException
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean validateProductLocale(String component) throws CCLConfigurationException
    {
        return false;
    }
}
