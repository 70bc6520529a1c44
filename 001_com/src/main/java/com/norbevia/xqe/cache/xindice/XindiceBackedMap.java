package com.norbevia.xqe.cache.xindice;

import com.norbevia.xqe.cache.transformer.Transformer;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.data.RecordSet;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTreeFiler;
import org.apache.xindice.core.filer.Filer;
import org.apache.xindice.util.Configuration;
import org.apache.xindice.util.XindiceException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Provides a Map-based facade over an Xindice file. The key and values are
 * serialized into the file by the supplied transformer.
 * 
 * If the caller has specified autoflush, then the Xindice file is flushed to
 * disk when put, putAll, and remove are called.
 * 
 * In general, the flush method can be called to ensure serialized data is
 * actually stored in the file.
 * 
 * In general, the close method can be called to end the connection to Xindice
 * when use of the Map is done.
 * 
 * Once close has been called, Xindice will be reopened when a Map method call
 * is invoked.
 * 
 * @see org.apache.xindice.core.data.Key
 * @see org.apache.xindice.core.data.Record
 * @see org.apache.xindice.core.data.RecordSet
 * @see org.apache.xindice.core.data.Value
 * @see org.apache.xindice.core.filer.BTreeFiler
 * @see org.apache.xindice.util.Configuration
 * @see java.util.Map
 * @see java.util.Map.Entry
 */
public class XindiceBackedMap<K, V> implements Map<K, V>
{

    /**
     * Use this transformer so that keys and values can be serialized to and
     * deserialized from Xindice DBRecords.
     */
    private final Transformer<K, V> transformer;

    /**
     * When set to true, the Xindice file is flushed to disk after put,
     * putAll, and remove actions are performed.
     */
    private final boolean autoFlushEnabled;

    /**
     * When set to true, the map records are compressed.
     */
    private final boolean useCompression;

    /**
     * When set to true, record data is encrypted.
     */
    private final boolean useEncryption;

    private static final String TBL_EXTENSION = ".tbl";

    private static final String XINDICE_CONFIG_ROOT_COLLECTION =
        "root-collection";

    private static final String XINDICE_CONFIG_DBNAME = "name";

    private static final String XINDICE_CONFIG_DBROOT = "dbroot";

    /**
     * Property that indicates the root folder for cache files. If it
     * isn't set then the "java.io.tmpdir" property is used.
     */
    public static final String CACHE_ROOT_DIR = "CacheRootDir";

    private static final boolean TESTING_MODE = false;

    private Filer filer;

    private final File cacheFile;

    private long lastModTime;

    /**
     * Creates a map backed by the given Xindice file.
     * 
     * @param name
     *            path of the cache file
     * @param theTransformer
     *            to use for serializing and deserializing the keys and
     *            values
     * @param reuse
     *            the file should be reused, as opposed to getting dropped
     * @param autoFlush
     *            automatically syncs when the file is changed via put,
     *            putAll, or remove
     * @param compressed
     *            if true then map records are compressed
     * @param encrypted
     *            if true then map records are encrypted
     * @see java.io.File#File(String)
     */
    public XindiceBackedMap(String name,
        Transformer<K, V> theTransformer,
        boolean reuse,
        boolean autoFlush,
        boolean compressed,
        boolean encrypted)
    {
        this(new File(name),
            theTransformer,
            reuse,
            autoFlush,
            compressed,
            encrypted);
    }

    /**
     * Creates a map backed by the given Xindice file.
     * 
     * @param theCacheFile
     *            the cache file
     * @param theTransformer
     *            to use for serializing and deserializing the keys and
     *            values
     * @param reuse
     *            the file should be reused, as opposed to getting dropped
     * @param autoFlush
     *            automatically syncs when the file is changed via put,
     *            putAll, or remove
     * @param compressed
     *            if true then map records are compressed
     * @param encrypted
     *            if true then map records are encrypted
     * @see org.apache.xindice.core.filer.Filer#setLocation
     */
    public XindiceBackedMap(File theCacheFile,
        Transformer<K, V> theTransformer,
        boolean reuse,
        boolean autoFlush,
        boolean compressed,
        boolean encrypted)
    {
        // The cache file must be a non-directory path ending in ".tbl". Xindice stores the name
        // without that suffix, so the extension has to be there to strip.
        if (theCacheFile.isDirectory())
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_CacheFileNameWasDir,
                                          theCacheFile.getPath());
        }
        if (theCacheFile.getName().equals(""))
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_CacheFileNameEmpty);
        }
        if (!theCacheFile.getName().endsWith(TBL_EXTENSION))
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_CacheFileNameMissingTBL);
        }
        cacheFile = theCacheFile;
        // This starts as the file's current time, so the first getFiler call does not treat the
        // existing file as modified.
        lastModTime = cacheFile.lastModified();
        autoFlushEnabled = autoFlush;
        useCompression = compressed;
        useEncryption = encrypted;
        try
        {
            filer = getFiler(reuse);
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(e);
        }
        transformer = theTransformer;
    }

    /**
     * Gets the filer, opening and creating it, as needed.
     */
    private Filer getOrCreateFiler()
        throws XindiceException
    {
        return getFiler(true);
    }

    /**
     * Gets the filer, opening it as needed. If the filer is open and the
     * cache file has been modified since it was last opened or written, then
     * the filer instance is recreated.
     */
    private synchronized Filer getFiler(boolean reuse)
        throws XindiceException
    {
        if (filer == null)
        {
            filer = new BTreeFiler();
        }
        if (!filer.isOpened())
        {
            // Configuration and location are set only once per filer instance. A reopen of the
            // same filer keeps its original directory and name.
            if (filer.getConfig() == null)
            {
                Configuration config = getXindiceConfiguration();
                filer.setConfig(config);
                setFilerLocation(filer);
            }
            openFiler(filer, reuse);
            // The timestamp is taken after opening, so the open itself never counts as an outside
            // modification on the next check.
            lastModTime = cacheFile.lastModified();
        }
        else if (cacheFile.lastModified() > lastModTime)
        {
            // The stale filer is kept in temp so that it can be closed only after the replacement
            // opens. If reopening throws, the finally block puts temp back and the map keeps a
            // usable filer.
            Filer temp = filer;
            filer = null;
            try
            {
                // filer was set to null just above. The recursive call therefore builds a fresh
                // BTreeFiler, configures it and opens it with reuse, so the existing data is kept.
                filer = getFiler(true);
                temp.close();
            }
            finally
            {
                if (null == filer)
                {
                    filer = temp;
                }
            }
        }
        return filer;
    }

    private String getFilerDirectory()
    {
        String dir = System.getProperty(CACHE_ROOT_DIR);

        if (dir == null)
        {
            dir = System.getProperty("java.io.tmpdir");
        }
        return dir;
    }

    /**
     * Attempts to open the Xindice file.<br>
     * <b>Note</b>: If the Xindice file exists and reuse is false, it is
     * dropped and recreated. An existing empty file is recreated as well.
     * 
     * @param reuse
     *            if true then Xindice file is not dropped
     */
    private void openFiler(Filer theFiler,
        boolean reuse)
        throws XindiceException
    {
        if (theFiler.isOpened())
        {
            return;
        }
        createFilerDirectory(theFiler);
        boolean needsCreating = false;
        if (theFiler.exists())
        {
            // With reuse false, an existing file is dropped and recreated empty. A zero-length
            // file is also recreated even under reuse, since it cannot be opened as a B-tree.
            if (!reuse)
            {
                if (!theFiler.drop())
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceFilerDropFailed,
                                                  cacheFile.getAbsolutePath());
                }
                needsCreating = true;
            }
            else
            {
                Configuration rootConfig =
                    theFiler.getConfig().getChild(XINDICE_CONFIG_ROOT_COLLECTION);
                File storedFile =
                    new File(rootConfig.getAttribute(XINDICE_CONFIG_DBROOT),
                             rootConfig.getAttribute(XINDICE_CONFIG_DBNAME) + TBL_EXTENSION);
                if (storedFile.length() == 0L)
                {
                    needsCreating = true;
                }
            }
        }
        else
        {
            needsCreating = true;
        }
        if (needsCreating)
        {
            if (!theFiler.create())
            {
                throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceFilerCreateFailed,
                                              cacheFile.getAbsolutePath());
            }
        }
        if (!theFiler.open())
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceFilerOpenFailed,
                                          cacheFile.getAbsolutePath());
        }
    }

    /*
     * Creates the configured database root directory if it does not exist
     * yet.
     */
    private void createFilerDirectory(Filer theFiler)
    {
        Configuration config = theFiler.getConfig();
        if (config == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceConfigMissing);
        }
        config = config.getChild(XINDICE_CONFIG_ROOT_COLLECTION);
        String dbroot = config.getAttribute(XINDICE_CONFIG_DBROOT);
        File cacheDir = new File(dbroot);
        if (!cacheDir.exists())
        {
            // The mkdirs result is ignored. If creation fails, the problem shows up as an error
            // from create or open.
            cacheDir.mkdirs();
        }
    }

    private Configuration getXindiceConfiguration()
    {

        Document document = null;
        try
        {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            InputSource src = new InputSource(new StringReader("<xindice>" +
                "    <root-collection dbroot='./db/' name='db'>" +
                "        <queryengine>" +
                "            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" +
                "            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" +
                "        </queryengine>" +
                "    </root-collection>" +
                "    <xml-rpc>" +
                "        <driver name='xerces'/>" +
                "    </xml-rpc>" +
                "</xindice>"));
            document = parser.parse(src);
        }
        catch (Exception e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceConfigError,
                                          e);
        }
        Configuration config = new Configuration(document, false);
        String filerDirectory = getFilerDirectory();
        // If the cache file has a parent path, its canonical form becomes dbroot. Only bare names
        // fall back to CacheRootDir or java.io.tmpdir.
        if (null != cacheFile.getParent() && !cacheFile.isDirectory())
        {
            try
            {
                filerDirectory = cacheFile.getParentFile().getCanonicalPath();
            }
            catch (IOException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceConfigError,
                                              e);
            }
        }
        try
        {
            // The trailing ".tbl" is stripped for the database name, for example "query.tbl"
            // becomes "query". The replaceAll pattern is anchored so that only the final suffix is
            // removed.
            String fileName =
                cacheFile.getName().replaceAll("\\" + TBL_EXTENSION + "$", "");
            config.getChild(XINDICE_CONFIG_ROOT_COLLECTION)
                .setAttribute(XINDICE_CONFIG_DBROOT,
                              filerDirectory);
            config.getChild(XINDICE_CONFIG_ROOT_COLLECTION)
                .setAttribute(XINDICE_CONFIG_DBNAME, fileName);

            config.setAttribute("maxkeysize", 8);
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceConfigError,
                                          e);
        }
        return config;
    }

    private void setFilerLocation(Filer theFiler)
    {
        Configuration config = theFiler.getConfig();
        if (config == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceConfigMissing);
        }
        config = config.getChild(XINDICE_CONFIG_ROOT_COLLECTION);
        String dbroot = config.getAttribute(XINDICE_CONFIG_DBROOT);
        String dbname = config.getAttribute(XINDICE_CONFIG_DBNAME);
        theFiler.setLocation(new File(dbroot), dbname);
    }

    /**
     * Returns true if the Xindice file is automatically flushed to disk in
     * the put, putAll, and remove methods.
     */
    public boolean isAutoFlushEnabled()
    {
        return autoFlushEnabled;
    }

    /**
     * Returns true if the Xindice file is using compression.
     */
    public boolean isCompressed()
    {
        return useCompression;
    }

    /**
     * Returns true if the Xindice file is encrypted.
     */
    public boolean isEncrypted()
    {
        return useEncryption;
    }

    /**
     * Flushes the data to the Xindice file.
     * 
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public synchronized void flush()
    {
        try
        {
            if (null != filer)
            {
                filer.flush();
            }
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
    }

    /**
     * Closes the map. The Xindice file is no longer available until one of
     * the get methods is called.
     * 
     * @return <code>false</code> if the map was already closed, otherwise
     *         the result of closing the Xindice file
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public synchronized boolean close()
    {
        try
        {
            if (null == filer)
            {
                return false;
            }
            else
            {
                return filer.close();
            }
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        finally
        {
            // The finally block nulls the filer even if close throws. The next map call then
            // builds a new filer and reopens the file.
            filer = null;
        }
    }

    /**
     * Removes all entries from the map by closing the open Xindice file and
     * reopening it without reuse.
     * 
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public synchronized void clear()
    {
        try
        {
            // The file is emptied by reopening with reuse=false, which drops and recreates it.
            // If the filer is null, for example after close(), it is reopened without reuse.
            if (null != filer)
            {
                filer.close();
            }
            filer = null;
            filer = getFiler(false);
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
    }

    /**
     * Returns true if the map has the specified key.
     * 
     * @exception NullPointerException
     *                if <code>key</code> is null
     */
    public boolean containsKey(Object key)
    {
        if (key == null)
        {
            throw new NullPointerException();
        }
        return getRecord(key) != null;
    }

    private Record getRecord(Object key)
    {
        Record answer = null;
        try
        {
            @SuppressWarnings("unchecked")
            K genericKey = (K) key;
            answer = getOrCreateFiler().readRecord(createKey(genericKey));
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        return answer;
    }

    /**
     * Returns true if the map has the specified value.
     * 
     * @exception NullPointerException
     *                if <code>value</code> is null
     */
    public boolean containsValue(Object value)
    {
        if (value == null)
        {
            throw new NullPointerException();
        }
        // This scans every record and deserializes each value, so its cost grows linearly with the
        // map size.
        return values().contains(value);
    }

    /**
     * Returns a <code>Set</code> of the mappings contained in this map.
     */
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new EntrySet();
    }

    /**
     * Returns the value to which the specified key is mapped in this map, or
     * <code>null</code> if the map contains no mapping for this key or the
     * retrieved mapping is null
     * 
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public V get(Object key)
    {
        Record record = getRecord(key);
        if (record == null)
        {
            return null;
        }
        Value v = record.getValue();
        ObjectInputStream stream = getObjectInputStream(v);
        V returnedValue = null;
        try
        {
            returnedValue = transformer.inflateValue(stream);
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                // A close failure is raised only when a value was produced. If inflation itself
                // threw, that original exception is not masked.
                if (returnedValue != null)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_ValueInflationError,
                                                  ex);
                }

            }
        }
        return returnedValue;
    }

    private ObjectInputStream getObjectInputStream(Value v)
    {
        InputStream is = new ByteArrayInputStream(v.getData());
        ObjectInputStream answer = null;
        try
        {
            // This order must mirror getObjectOutputStream. Bytes are decrypted first and then
            // gunzipped, because writing compresses first and then encrypts.
            if (isEncrypted())
            {
                try
                {
                    is = CryptoProvider.createDecryptingInputStream(is);
                }
                catch (Exception ex)
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,
                                                  ex);
                }
            }
            if (isCompressed())
            {
                is = new GZIPInputStream(is);
            }
            answer = new ObjectInputStream(is);
        }
        catch (IOException ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,
                                          ex);
        }
        return answer;
    }

    private ObjectOutputStream getObjectOutputStream(ByteArrayOutputStream bos)
    {
        OutputStream os = bos;
        ObjectOutputStream answer = null;
        try
        {
            if (isEncrypted())
            {
                try
                {
                    os = CryptoProvider.createEncryptingOutputStream(os);
                }
                catch (Exception ex)
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,
                                                  ex);
                }
            }
            // GZIP wraps inside the encrypting stream, so data is compressed before it is
            // encrypted.
            if (isCompressed())
            {
                os = new GZIPOutputStream(os);
            }
            answer = new ObjectOutputStream(os);
        }
        catch (IOException ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,
                                          ex);
        }
        return answer;
    }

    /**
     * Returns true if this map contains no key-value mappings.
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Returns a <code>Set</code> of the keys in this map.
     */
    public Set<K> keySet()
    {
        return new KeySet();
    }

    /**
     * Associates the specified value with the specified key in this map.
     * 
     * @return previous value or <code>null</code>
     * @throws NullPointerException
     *             if the specified key or value is null
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public V put(K key,
        V value)
    {

        if (key == null || value == null)
        {
            throw new NullPointerException();
        }
        Key k = createKey(key);
        V answer = null;
        try
        {
            Record record = getOrCreateFiler().readRecord(k);
            if (null != record)
            {
                ObjectInputStream stream = getObjectInputStream(record.getValue());
                try
                {
                    answer = transformer.inflateValue(stream);
                }
                finally
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ex)
                    {
                        if (answer != null)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.CSH_ValueInflationError,
                                                          ex);
                        }
                    }
                }
            }
            getOrCreateFiler().writeRecord(k, createValue(value));
            if (isAutoFlushEnabled())
            {
                getOrCreateFiler().flush();
            }
            // The wall clock is recorded rather than the file time. This keeps our own writes from
            // triggering the reopen in getFiler, and it makes any open iterator fail fast.
            lastModTime = System.currentTimeMillis();
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        return answer;

    }

    /*
     * The main difference between this and put is that it doesn't deserialize
     * the existing value.  It just sets the value without looking at existing
     * value.
     */
    public void putFast(K key,
        V value)
    {

        if (key == null || value == null)
        {
            throw new NullPointerException();
        }
        try
        {
            getOrCreateFiler().writeRecord(createKey(key), createValue(value));
            if (isAutoFlushEnabled())
            {
                getOrCreateFiler().flush();
            }
            lastModTime = System.currentTimeMillis();
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }

    }

    private Value createValue(V value)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream stream = getObjectOutputStream(bos);
        boolean success = false;
        try
        {
            transformer.serializeValue(value, stream);
            success = true;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                // A close failure is reported only after a successful serialize, so a serializer
                // exception is not hidden by it.
                if (success)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_ValueDeflationError,
                                                  ex);
                }
            }
        }
        // The bytes are read only after stream.close(), which flushes the object, GZIP and cipher
        // layers. Reading earlier would yield truncated data.
        return new Value(bos.toByteArray());
    }

    private Key createKey(K key)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream stream = getObjectOutputStream(bos);
        boolean success = false;
        try
        {
            transformer.serializeKey(key, stream);
            success = true;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                if (success)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_KeyDeflationError,
                                                  ex);
                }
            }
        }
        // Keys go through the same compression and encryption as values. The same key must
        // therefore serialize to identical bytes every time, or lookups miss.
        return new Key(bos.toByteArray());
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * 
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public void putAll(Map<? extends K, ? extends V> map)
    {
        try
        {
            Filer theFiler = getOrCreateFiler();
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
            {
                K key = entry.getKey();
                V value = entry.getValue();
                // Only null keys are rejected here. Unlike put, a null value is handed to the
                // transformer as is.
                if (key == null)
                {
                    throw new NullPointerException("Null key is not supported");
                }
                // Entries written before a failing one stay in the file. putAll is not atomic.
                theFiler.writeRecord(createKey(key), createValue(value));
                // The stamp is updated per record, so an iterator started before putAll fails even
                // if a later entry throws.
                lastModTime = System.currentTimeMillis();
            }
            // With autoFlush, putAll flushes once after the loop, not once per entry.
            if (isAutoFlushEnabled())
            {
                theFiler.flush();
            }
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
    }

    /**
     * Removes the mapping for this key from this map if present.
     * 
     * @return previous value or <code>null</code>
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public V remove(Object key)
    {
        // The old value is inflated before the delete, so an inflation failure leaves the record
        // in place.
        Record record = getRecord(key);
        if (record == null)
        {
            return null;
        }
        Value value = record.getValue();
        ObjectInputStream stream = getObjectInputStream(value);
        V answer = null;
        try
        {
            answer = transformer.inflateValue(stream);
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                if (answer != null)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_ValueInflationError,
                                                  ex);
                }
            }
        }
        try
        {
            @SuppressWarnings("unchecked")
            K genericKey = (K) key;
            getOrCreateFiler().deleteRecord(createKey(genericKey));
            if (isAutoFlushEnabled())
            {
                getOrCreateFiler().flush();
            }
            lastModTime = System.currentTimeMillis();
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        return answer;
    }

    public boolean removeFast(K key)
    {
        try
        {
            // putFast and removeFast skip inflating the old value. A missing key returns false and
            // leaves lastModTime unchanged, so open iterators continue.
            if (!getOrCreateFiler().deleteRecord(createKey(key)))
            {
                return false;
            }
            if (isAutoFlushEnabled())
            {
                getOrCreateFiler().flush();
            }
            lastModTime = System.currentTimeMillis();
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        return true;
    }

    /**
     * Returns the number of mappings in this map.
     * 
     * @throws XQERuntimeException
     *             If Xindice code throws an XindiceException.
     */
    public int size()
    {
        int answer = 0;
        try
        {
            long recordCount = getOrCreateFiler().getRecordCount();
            // The Map contract counts in int, so record counts of Integer.MAX_VALUE or more are
            // reported as Integer.MAX_VALUE.
            if (recordCount < Integer.MAX_VALUE)
            {
                answer = (int) recordCount;
            }
            else
            {
                answer = Integer.MAX_VALUE;
            }
        }
        catch (XindiceException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                          e);
        }
        return answer;
    }

    /**
     * Returns a <code>Collection</code> of the values in this map
     */
    public Collection<V> values()
    {
        return new ValueSet();
    }

    private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
    {

        public Iterator<Map.Entry<K, V>> iterator()
        {
            return new Iter();
        }

        public int size()
        {
            return XindiceBackedMap.this.size();
        }

        /**
         * Iterator to return entries from the Xindice RecordSet. Removal is
         * not supported.
         */
        private class Iter implements java.util.Iterator<Map.Entry<K, V>>
        {

            private final RecordSet recordSet;

            private final long modTime;

            Iter()
            {
                modTime = lastModTime;
                try
                {
                    recordSet =
                        XindiceBackedMap.this.getOrCreateFiler().getRecordSet();
                }
                catch (XindiceException e)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                                  e);
                }
            }

            public boolean hasNext()
            {
                // Any write through this map after the iterator was created changes lastModTime.
                // In that case iteration stops with ConcurrentModificationException instead of
                // reading a shifting record set.
                if (modTime != lastModTime)
                {
                    throw new ConcurrentModificationException();
                }
                try
                {
                    return recordSet.hasMoreRecords();
                }
                catch (XindiceException e)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                                  e);
                }
            }

            public Map.Entry<K, V> next()
            {
                if (modTime != lastModTime)
                {
                    throw new ConcurrentModificationException();
                }
                try
                {
                    // Past the end this returns null rather than throwing NoSuchElementException.
                    // The key and value iterators pass that null through.
                    if (!recordSet.hasMoreRecords())
                    {
                        return null;
                    }
                    Record rec = recordSet.getNextRecord();
                    if (null == rec)
                    {
                        return null;
                    }
                    return new XindiceBackedMapEntry(rec);
                }
                catch (XindiceException e)
                {
                    throw new XQERuntimeException(XQEMessageKeys.CSH_XindiceError,
                                                  e);
                }
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

        }

    }

    private class XindiceBackedMapEntry implements Map.Entry<K, V>
    {

        Record record;

        /**
         * Constructs a map entry for the record
         * 
         * @param theRecord
         */
        XindiceBackedMapEntry(Record theRecord)
        {
            record = theRecord;
        }

        public K getKey()
        {
            Key k = record.getKey();
            ObjectInputStream stream = getObjectInputStream(k);
            K answer = null;
            try
            {
                answer = transformer.inflateKey(stream);
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    if (answer != null)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.CSH_KeyInflationError,
                                                      ex);
                    }
                }
            }
            return answer;
        }

        public V getValue()
        {
            Value v = record.getValue();
            ObjectInputStream stream = getObjectInputStream(v);
            V answer = null;
            try
            {
                answer = transformer.inflateValue(stream);
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    if (answer != null)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.CSH_ValueInflationError,
                                                      ex);
                    }
                }
            }
            return answer;
        }

        public V setValue(V value)
        {
            throw new UnsupportedOperationException();
        }

    }

    private final class KeySet extends AbstractSet<K>
    {

        public Iterator<K> iterator()
        {
            return new Iter();
        }

        public int size()
        {
            return XindiceBackedMap.this.size();
        }

        private class Iter implements Iterator<K>
        {

            private final Iterator<Map.Entry<K, V>> entryIter;

            Iter()
            {
                entryIter = XindiceBackedMap.this.entrySet().iterator();
            }

            public boolean hasNext()
            {
                return entryIter.hasNext();
            }

            public K next()
            {
                Map.Entry<K, V> entry = entryIter.next();
                if (null == entry)
                {
                    return null;
                }
                return entry.getKey();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

        }

    }

    private final class ValueSet extends AbstractSet<V>
    {

        public Iterator<V> iterator()
        {
            return new Iter();
        }

        public int size()
        {
            return XindiceBackedMap.this.size();
        }

        private class Iter implements Iterator<V>
        {

            private final Iterator<Map.Entry<K, V>> entryIter;

            Iter()
            {
                entryIter = XindiceBackedMap.this.entrySet().iterator();
            }

            public boolean hasNext()
            {
                return entryIter.hasNext();
            }

            public V next()
            {
                Map.Entry<K, V> entry = entryIter.next();
                if (null == entry)
                {
                    return null;
                }
                return entry.getValue();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

        }

    }

}
