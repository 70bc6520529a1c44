package com.norbevia.xqe.util;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * A convenience class to allow piecing together an ordered collection of
 * objects that support containment of and access to sub-objects identified
 * by a name.  The most common use is to build an ordered list of locations of
 * resources that can be accessed like URLs.  IResourceMatcher and its
 * implementations can be used to support various means of association with
 * a Java ClassLoader substitutes or alternatives.
 * 
 * For example, consider this code
 * <pre>
 * List<IResourceMatcher> path = new ArrayList<IResourceMatcher>();
 * // add directory to path
 * path.add(new DirectoryResourceMatcher(file));
 * 
 * // add a set of classes to path
 * path.add(new ClassResourceMatcher(getClass()));
 * 
 * URL theResource = ResourceLocator.findURL("/xqe/prepare/resources/codewhitelist.xml", path);
 * </pre>
 * 
 */
public class ResourceLocator
{
    /**
     * Used with String.format to turn the URL into text, printing "null" when getURL returned
     * null.
     */
    private static final String STRING = "%s";

    private static final String SLASH = "/";

    static final Logger JUL = Logger.getLogger(ResourceLocator.class.getName());

    /**
     * Instances of this interface must be able to confirm existence of an
     * object and access that object (using the Resource name) using an URL.
     */
    public static interface IResourceMatcher
    {
        public boolean contains(String resourceName);

        public URL getURL(String resourceName);

        public Iterator<URL> getMatchingURLs(String resourceName);
    }

    /**
     * Wrap a Java Class object enabling the use of Class.getResource to
     * obtain URLs for resources.  Traditionally, ClassLoader.getResource
     * is used, but that method assumes complete control of resource location
     * whereas Class.getResource allows a prefix to be added to make the
     * obtaining of resources more convenient.  By adding a prefix
     * you can avoid resource conflicts with Resources belonging to other
     * classes in the application.
     * 
     */
    public static class ClassResourceMatcher implements IResourceMatcher
    {
        String root;

        Class<?> klass;

        public ClassResourceMatcher(final Class<?> theKlass)
        {
            this(theKlass, SLASH);
        }

        public ClassResourceMatcher(final Class<?> theKlass,
                final String theRoot)
        {
            klass = theKlass;
            root = theRoot;
        }

        public boolean contains(final String resourceName)
        {
            // Does a full resource lookup just to test existence, so contains followed by getURL
            // looks the resource up twice.
            return getURL(resourceName) != null; // TODO optimize this
        }

        public URL getURL(final String resourceName)
        {
            String prefix = root;
            // The root is made to end with a slash; a root starting with "/" makes
            // Class.getResource treat the name as absolute instead of relative to the class's
            // package.
            if (!prefix.endsWith(SLASH))
            {
                prefix = prefix + SLASH;
            }
            // A leading slash on resourceName is dropped so that it is not doubled after the root.
            String name = resourceName;
            if (name.startsWith(SLASH))
            {
                name = name.substring(1);
            }
            return klass.getResource(prefix + name);
        }

        public Iterator<URL> getMatchingURLs(String resourceName)
        {
            // Class resources cannot be listed, so wildcard matching never finds anything from
            // this matcher.
            return IteratorUtils.<URL>emptyIterator();
        }

    }

    /**
     * Wrap the contents of a Directory hiearchy enabling access as
     * a collection of resources with URL based access.
     * 
     */
    public static class DirectoryResourceMatcher implements IResourceMatcher
    {
        File directory;

        public DirectoryResourceMatcher(final File theDirectory)
        {
            directory = theDirectory;
        }

        public boolean contains(final String resourceName)
        {
            // Only readable files count; an unreadable file is treated as absent, not as an error.
            return new File(directory, resourceName).canRead();
        }

        public URL getURL(final String resourceName)
        {
            if (!contains(resourceName))
            {
                return null;
            }
            try
            {
                String path = FilenameUtils.concat(
                        directory.getAbsolutePath(), resourceName);
                // Normalizing removes "." and ".." segments; FilenameUtils.normalize returns null
                // when ".." climbs above the root, and that would fail in new File.
                path = FilenameUtils.normalize(path);
                return new File(path).toURI().toURL();
            }
            catch (MalformedURLException e)
            {
                XQEDebugLog.out.printStackTrace(e);
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        public Iterator<URL> getMatchingURLs(final String resourceName)
        {
            if (!directory.canRead())
            {
                return IteratorUtils.<URL>emptyIterator();
            }
            List<URL> answer = new ArrayList<URL>();
            // A null directory filter means the search is not recursive, so only direct children
            // whose names match the wildcard are returned.
            for (File file : FileUtils.listFiles(directory,
                    new WildcardFileFilter(resourceName), null))
            {
                try
                {
                    answer.add(file.toURI().toURL());
                }
                catch (MalformedURLException e)
                {
                    // A file whose URL cannot be formed is logged and skipped; the other matches
                    // are still returned.
                    XQEDebugLog.out.printStackTrace(e);
                }
            }
            return answer.iterator();
        }

    }

    /**
     * Find a URL pointing to the Resource identified by the indicated 
     * Resource Name.
     * 
     * There are various ways any particular set of resources might be
     * ordered.  For example, a given resource identifier may reference
     * multiple objects and therefore there is no "one" resource returned.
     * In this case the order of the paths, is determined by their position
     * in the passed in Array. If the first path contains a matching item,
     * it is returned.  Thus, for example, if a jar is being used
     * as an override of a particular resource then it must occur prior to
     * (have smaller index than) any other path location that may would
     * otherwise have a matching resource.
     * 
     * @param resourceName resource identifier
     * @param paths list of objects through which resources may be found.
     * @return the first such resource found in the path
     */
    public static URL findURL(final String resourceName,
            final IResourceMatcher... paths)
    {
        // First match wins, so earlier matchers override later ones for the same name; null means
        // no matcher had it.
        for (IResourceMatcher path : paths)
        {
            if (path.contains(resourceName))
            {
                URL answer = path.getURL(resourceName);
                if (JUL.isLoggable(Level.CONFIG))
                {
                    // Guarded so the string is only formatted when CONFIG logging is on.
                    JUL.config(String.format(STRING, answer));
                }
                return answer;
            }
        }
        return null;
    }

    /**
     * variable args are inefficient so a parallel implementation that
     * accepts a List is available
     * 
     * @param resourceName resource identifier
     * @param paths path objects (sorted in search order)
     * @return the URL of the resource in the first matching Matcher
     */
    public static URL findURL(final String resourceName,
            final List<IResourceMatcher> paths)
    {
        // Same search as the varargs form; list order is the search order.
        for (IResourceMatcher path : paths)
        {
            if (path.contains(resourceName))
            {
                URL answer = path.getURL(resourceName);
                if (JUL.isLoggable(Level.CONFIG))
                {
                    JUL.config(String.format(STRING, answer));
                }
                return answer;
            }
        }
        return null;
    }

    /**
     * In some use cases (e.g. Catalog xml file location) you want the union of
     * objects that match a provided resource specification.  For example,
     * in the case of wildcard resolution.  The order in which matches occur
     * is defined by the order of the IResourceMatchers in the Path.  So if
     * resources specified by: "/xqe/prepare/resources/*.xml" are required
     * the first and last matches will be found in the first and last matching
     * path objects.
     * 
     * @param resourceName
     * @param paths
     * @return the matching URLs
     */
    public static Iterable<URL> findMatchingURLs(final String resourceName,
            final List<IResourceMatcher> paths)
    {
        final List<Iterator<URL>> matcherIterators = new ArrayList<Iterator<URL>>();

        for (IResourceMatcher matcher : paths)
        {
                // Each matcher is queried once, right here, not when the Iterable is iterated.
                matcherIterators.add(matcher.getMatchingURLs(resourceName));
        }

        // Every iterator() call chains the same underlying iterators, so the returned Iterable can
        // only be walked once; a second walk is empty.
        return new Iterable<URL>()
        {

            @Override
            public Iterator<URL> iterator()
            {
                return IteratorUtils
                        .<URL>chainedIterator(matcherIterators);
            }

        };
    }
}
