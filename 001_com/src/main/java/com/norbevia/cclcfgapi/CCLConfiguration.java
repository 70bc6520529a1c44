package com.norbevia.cclcfgapi;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The configuration read from the installation's XML file. Each parameter is an element named
 * after it, anywhere in the document; a parameter group is an element whose children are
 * <code>&lt;parameter name="..."&gt;&lt;value&gt;...&lt;/value&gt;&lt;/parameter&gt;</code>.
 * Values that the file does not set come, when asked for, from the defaults file of the same form.
 * <p>
 * The binary folder that relative paths start from is the system property
 * <code>ccl.bin.dir</code> (the working folder when unset). The file is the system property
 * <code>ccl.config.file</code>, else <code>../configuration/startup.xml</code> (none: no parameter
 * is set), unless the configuration is given as an element; the defaults are
 * <code>ccl.defaults.file</code>, else <code>../configuration/defaults.xml</code>.
 * The locale lists are the groups <code>contentLocales</code> and <code>productLocales</code>
 * (child elements whose text is a locale); without them every locale the JVM knows is a content
 * locale and English is the product locale.
 */
class CCLConfiguration implements ICCLConfiguration
{
    /**
     * Last resort of mapContentLocale, when nothing matches and no contentLocale parameter is set.
     */
    private static final String DEFAULT_CONTENT_LOCALE = "en-us";

    private Document config;
    private Document defaults;
    /** The file config was read from and its time stamp. */
    private File loadedFile;
    private long loadedStamp;
    /**
     * Once set, init() stops reading the file; only another init(Element) replaces the
     * configuration.
     */
    private boolean fromElement;

    /**
     * Reads the file; calling it again re-reads it only when it has changed since. A
     * configuration given as an element keeps it.
     */
    public synchronized void init() throws CCLConfigurationException
    {
        if (fromElement)
        {
            return;
        }
        File file = new File(resolveEffectivePath(System.getProperty("ccl.config.file", "../configuration/startup.xml")));
        // Reload only when the resolved path or its time stamp differs. A missing file has stamp
        // 0, so a file that stays missing is not re-checked on every call.
        if (config != null && file.equals(loadedFile) && file.lastModified() == loadedStamp)
        {
            return;
        }
        // A missing file gives null here. A file that fails to parse raises before the assignment,
        // so the previous config stays in place.
        config = load(file.getPath(), false);
        if (config == null)
        {
            // an installation without the file sets no parameter
            config = DocumentHelper.createDocument(DocumentHelper.createElement("configuration"));
        }
        loadedFile = file;
        loadedStamp = file.lastModified();
        // Defaults are re-read only together with the main file; a change to the defaults file
        // alone is not noticed.
        defaults = load(System.getProperty("ccl.defaults.file", "../configuration/defaults.xml"), false);
    }

    public synchronized void init(Element configuration) throws CCLConfigurationException
    {
        if (configuration == null)
        {
            throw new CCLConfigurationException("No configuration element");
        }
        // Copied so later changes to the caller's element do not reach this configuration.
        config = DocumentHelper.createDocument(configuration.createCopy());
        fromElement = true;
        defaults = load(System.getProperty("ccl.defaults.file", "../configuration/defaults.xml"), false);
    }

    private Document load(String path, boolean required) throws CCLConfigurationException
    {
        File file = new File(resolveEffectivePath(path));
        if (!file.isFile())
        {
            if (required)
            {
                throw new CCLConfigurationException("Configuration file not found: " + file);
            }
            return null;
        }
        try
        {
            return new SAXReader().read(file);
        }
        catch (DocumentException e)
        {
            throw new CCLConfigurationException("Cannot read configuration file " + file, e);
        }
    }

    private Document document() throws CCLConfigurationException
    {
        // Loads on first read. After init(Element), config is already set and the file is never
        // read.
        if (config == null)
        {
            init();
        }
        return config;
    }

    /**
     * A direct child wins first. Otherwise each child's subtree is searched in document order, so
     * an earlier branch's match wins even when it is nested deeper.
     */
    private static Element find(Element parent, String name)
    {
        for (Iterator it = parent.elementIterator(); it.hasNext();)
        {
            Element child = (Element) it.next();
            if (name.equals(child.getName()))
            {
                return child;
            }
        }
        for (Iterator it = parent.elementIterator(); it.hasNext();)
        {
            Element found = find((Element) it.next(), name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public Element getValueElement(String name, boolean useDefault) throws CCLConfigurationException
    {
        Element element = find(document().getRootElement(), name);
        // Defaults are consulted only when the file has no such element at all; an element that is
        // present but empty is returned as it is.
        if (element == null && useDefault && defaults != null)
        {
            element = find(defaults.getRootElement(), name);
        }
        return element;
    }

    /**
     * The value of the parameter; a parameter that neither file sets is null, or, when the
     * defaults are asked for, its default: empty (the callers take an empty value as unset).
     */
    public String getValue(String name, boolean useDefault) throws CCLConfigurationException
    {
        String value = lookup(name, useDefault);
        // With useDefault this never returns null: an unset parameter becomes "".
        return value == null && useDefault ? "" : value;
    }

    private String lookup(String name, boolean useDefault) throws CCLConfigurationException
    {
        Element element = getValueElement(name, useDefault);
        if (element == null)
        {
            return null;
        }
        Element value = element.element("value");
        // A value with child elements is returned as its XML, untrimmed. Otherwise the text of
        // value, or of the element itself when it has no value, is returned trimmed.
        if (value != null && !value.elements().isEmpty())
        {
            // A structured value (an array of the content manager's objects) is given as its XML.
            return value.asXML();
        }
        return (value != null ? value.getText() : element.getText()).trim();
    }

    public String getValue(String name, boolean useDefault, boolean strict) throws CCLConfigurationException
    {
        String value = lookup(name, useDefault);
        // Throws only on null, which lookup gives even with useDefault. When not strict, an unset
        // parameter is null here, not "" as in the two-argument form.
        if (value == null && strict)
        {
            throw new CCLConfigurationException("Configuration parameter not set: " + name);
        }
        return value;
    }

    public String resolveEffectivePath(String path)
    {
        File file = new File(path);
        if (!file.isAbsolute())
        {
            // Relative paths are joined to ccl.bin.dir, else user.dir, read anew on each call.
            file = new File(System.getProperty("ccl.bin.dir", System.getProperty("user.dir")), path);
        }
        try
        {
            // The canonical form resolves ".." and links, so the same file gives the same path
            // across calls. If it cannot be built, the unresolved absolute path is used.
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return file.getAbsolutePath();
        }
    }

    public String normalizeLocale(String locale) throws CCLConfigurationException
    {
        if (locale == null)
        {
            return null;
        }
        // Example: " en_US " becomes "en-us".
        String normalized = locale.trim().replace('_', '-').toLowerCase(Locale.ENGLISH);
        // A language of 2 or 3 letters, then any alphanumeric subtags. "zh-hant-tw" passes;
        // "english" and "e" raise.
        if (normalized.isEmpty() || !normalized.matches("[a-z]{2,3}(-[a-z0-9]+)*"))
        {
            throw new CCLConfigurationException("Not a locale: " + locale);
        }
        return normalized;
    }

    private Map<String, String> localeList(String group, boolean content) throws CCLConfigurationException
    {
        // Insertion-ordered, so the prefix search in mapContentLocale follows the file's order.
        // Key and value are the same name, and duplicates collapse into one entry.
        Map<String, String> locales = new LinkedHashMap<String, String>();
        Element element = getValueElement(group, true);
        if (element != null)
        {
            for (Iterator it = element.elementIterator(); it.hasNext();)
            {
                String text = ((Element) it.next()).getTextTrim();
                // Blank entries are skipped. One entry that is not a locale raises and fails the
                // whole list.
                if (!text.isEmpty())
                {
                    String locale = normalizeLocale(text);
                    locales.put(locale, locale);
                }
            }
        }
        else if (content)
        {
            for (Locale l : Locale.getAvailableLocales())
            {
                // The root locale has no language and would fail normalizeLocale.
                if (!l.getLanguage().isEmpty())
                {
                    // Extensions are dropped, so only language, script, region and variant make up
                    // the name.
                    String locale = normalizeLocale(l.stripExtensions().toLanguageTag());
                    locales.put(locale, locale);
                }
            }
        }
        else
        {
            // Without a productLocales group, only English is offered.
            locales.put("en", "en");
        }
        return locales;
    }

    public boolean validateContentLocale(String locale) throws CCLConfigurationException
    {
        // null gives false. A malformed locale raises instead of giving false.
        return locale != null && localeList("contentLocales", true).containsKey(normalizeLocale(locale));
    }

    public String mapContentLocale(String locale, boolean strict) throws CCLConfigurationException
    {
        Map<String, String> locales = localeList("contentLocales", true);
        String normalized = normalizeLocale(locale);
        if (locales.containsKey(normalized))
        {
            return normalized;
        }
        if (strict)
        {
            // Strict mode accepts only an exact match.
            return null;
        }
        // Fallback order: exact match, then the bare language ("fr-ch" to "fr"), then the first
        // listed locale of that language ("fr-ch" to "fr-ca"), then the contentLocale parameter,
        // then en-us.
        String language = normalized.split("-")[0];
        if (locales.containsKey(language))
        {
            return language;
        }
        for (String candidate : locales.keySet())
        {
            if (candidate.startsWith(language + "-"))
            {
                return candidate;
            }
        }
        String fallback = lookup("contentLocale", true);
        // The fallback is not checked against the list of content locales.
        return fallback != null ? normalizeLocale(fallback) : DEFAULT_CONTENT_LOCALE;
    }

    public Map getProductLocaleList(String component) throws CCLConfigurationException
    {
        // The component is not looked at, so every component gets the same list.
        return localeList("productLocales", false);
    }
}
