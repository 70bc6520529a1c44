/*
 * Collects resource URLs that are listed in the JAR manifests a class loader can see.
 * getMatchingURLs reads each META-INF/MANIFEST.MF returned by the loader and looks up the
 * configured section and header. It splits that header's value on commas and resolves each trimmed
 * entry back through the same loader. The loader, section and header are fixed at construction and
 * shared by every call.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * This ResourceMatcher finds resources by looking at the entries of JAR manifest file of a class loader which
 * match a particular section and header of that manifest file.
 */
public class JarManifestResourceMatcher implements ResourceLocator.IResourceMatcher {

    private static final Logger LOG = Logger.getLogger(JarManifestResourceMatcher.class.getName());

    private ClassLoader loader;
    /**
     * Section name passed to Manifest.getAttributes; a manifest without this section adds nothing.
     */
    private String section;
    /**
     * Header read inside that section; its value is taken as a comma-separated list of resource
     * names for the loader.
     */
    private String header;

    public JarManifestResourceMatcher(ClassLoader theLoader, String theSection,
                                      String theHeader) {
        section = theSection;
        header = theHeader;
        loader  = theLoader;
    }

    public boolean contains(String resourceName) {
        throw new NotImplementedException("JarManifestResourceMatcher.contains");
    }

    public URL getURL(String resourceName) {
        throw new NotImplementedException("JarManifestResourceMatcher.getURL");
    }

    public Iterator<URL> getMatchingURLs(String resourceName) {
        // A set, so a name listed by several manifests is returned once; the iteration order does
        // not follow manifest order.
        Collection<URL> answer = new HashSet<URL>();
        try {
            // getResources yields one URL for each manifest on the loader's search path, not just
            // the first one.
            Enumeration<URL> enumeration = loader.getResources("META-INF/MANIFEST.MF"); //$NON-NLS-1$
            while(enumeration.hasMoreElements()) {
                URL url = enumeration.nextElement();
                Manifest manifest;
                InputStream in = url.openStream();
                // The stream is closed even when parsing fails; a parse IOException then reaches
                // the outer catch, and everything gathered so far is dropped.
                try {
                    manifest = new Manifest(in);
                } finally {
                    in.close();
                }
                Attributes attributes = manifest.getAttributes(section);
                if(attributes == null) {
                    continue;
                }
                String value = attributes.getValue(header);
                if(value == null) {
                    continue;
                }
                // Example: "a.xml, b/c.xml" splits into "a.xml" and " b/c.xml", which strip turns
                // into "b/c.xml"; split treats adjacent commas as one, so ",," yields no empty
                // names.
                for(String v: StringUtils.split(value, ",")) { //$NON-NLS-1$
                    String v2 = StringUtils.strip(v);
                    URL u = loader.getResource(v2);
                    if (LOG.isLoggable(Level.CONFIG)) LOG.config(String.format("%s", u));
                    answer.add(u);
                }
            }
            return answer.iterator();
        } catch (IOException e) {
            // Any I/O failure is printed to the debug log and ends in an empty iterator instead of
            // an exception.
            XQEDebugLog.out.printStackTrace(e);
            return IteratorUtils.emptyIterator();
        }
    }
}
