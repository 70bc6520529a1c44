/*
 * Caches dimension members for DMR data sources, one storage per identifier built from model name,
 * run locale, the sorted data source/catalog/cube triples, the stale flag and the security
 * context. getMemberStorage finds or creates a storage under the shared map lock, then retries
 * until the storage accepts a usage increment, waiting for a flush to finish when the storage is
 * stale. The static flush and dump methods select DMR entries by package or data source name, with
 * "*" selecting every DMR entry. Flushing removes the selected entries from the shared map under
 * the lock and flushes them after releasing it, while dumping writes an XML file and returns its
 * path. Each storage creates per-level storages lazily, keyed by level id, hands out member ids
 * from one atomic counter, and closes all level storages in closeOthers.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Container for cached dimension members for DMR datasources.
 */
@SuppressWarnings("deprecation")
public final class DMRMemberStorage extends MemberStorage
{

    /**
     * Written after every field in the toString methods, so their output always ends with a comma.
     */
    private final static String STRING_COMMA = ","; //$NON-NLS-1$
    /**
     * Element name used for each level's count in dumpDimensionInfo.
     */
    private final static String MEMBER_COUNT = "memberCount"; //$NON-NLS-1$

    /**
     * Compared by getDMRMemberStorageEntriesForPackage when the requested package id contains no
     * "[@" marker.
     */
    private final String packageName;
    /**
     * One fixed key for every request and miss counted by this storage, so statistics are not
     * split per dimension or level.
     */
    private final DimContextKey dmrDimContextKey;

    /**
     * Returns a DMRMemberStorage using the specified parameters for the given datasource and modelName.
     *
     * @param ds
     * @param runLocale
     * @param modName
     * @param packName
     * @param sContext
     */
    public DMRMemberStorage(List<IModelDataSource> ds, String runLocale, String modName, String packName, SecurityContext sContext)
    {
        super();
        try
        {
            // All construction happens under the map lock so the duplicate check below sees a
            // stable map. getMemberStorage already holds this lock when it calls here, so this
            // relies on the lock letting the same thread take it again. An interrupt while waiting
            // becomes RequestCanceledException.
            storageMapLock.lockInterruptibly();
            // Built from the same arguments getMemberStorage uses, and sorted inside, so the order
            // of ds does not change the identifier.
            DMRMemberStorageIdentifier memStorageIdentifier = new DMRMemberStorageIdentifier(modName, runLocale, ds, sContext);
            packageName = packName;
            memberStorageIdentifier = memStorageIdentifier;
            // we do not want multiple storages using same identifier.
            if (memberStorageMap.containsKey(memStorageIdentifier))
                throw new XQERuntimeException();
            // The cache name is the identifier's hash in decimal, for example a hash of -12345
            // gives "-12345". Two different identifiers with the same hash would get the same
            // name.
            uniqueCacheName = new StringBuilder().append(memStorageIdentifier.hashCode()).toString();
            // Only the first triple after sorting chooses the configuration, which is the
            // case-insensitively smallest data source name. ds must not be empty, or get(0) throws
            // IndexOutOfBoundsException.
            DataSourceInfo dsInfo = memStorageIdentifier.datasourceInfos.get(0);
            storageConfig = SecureCacheConfigurationManager.getInstance().getMemberStorageConfiguration(memStorageIdentifier.getDataSourceType(), dsInfo.dataSourceName, dsInfo.catalogName, dsInfo.cubeName);
            staticCache = super.isStaticallyCached();
            dmrDimContextKey = new DimContextKey("DMR", "DMR"); //$NON-NLS-1$ //$NON-NLS-2$
            // Runs last, once the identifier, cache name, configuration and context key are all
            // set.
            initialize();
        }
        catch (InterruptedException e)
        {
            throw new RequestCanceledException();
        }
        finally
        {
            storageMapLock.unlock();
        }
    }

    /**
     * Returns the identifier's own list, not a copy. The list feeds the identifier's hashCode
     * while it is a map key, so callers must not change it.
     */
    public ArrayList<DataSourceInfo> getDMRDataSources()
    {
        return ((DMRMemberStorageIdentifier) memberStorageIdentifier).getDataSourceInfos();

    }

    /**
     * @return String get the name of the package
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * One data source/catalog/cube triple. equals and hashCode are case-sensitive but compareTo
     * ignores case, so "Sales" and "sales" sort as equal yet are not equal.
     */
    static class DataSourceInfo implements Comparable<DataSourceInfo>
    {
        String dataSourceName;
        String catalogName;
        String cubeName;

        DataSourceInfo(String ds, String catalog, String cube)
        {
            dataSourceName = ds;
            catalogName = catalog;
            cubeName = cube;
        }

        @Override
        public int hashCode()
        {
            // Each field is dereferenced, so all three must be non-null. The IModelDataSource
            // constructor path stores "" for a missing catalog or cube.
            int hash = 1;
            hash = hash * 31 + dataSourceName.hashCode();
            hash = hash * 31 + catalogName.hashCode();
            hash = hash * 31 + cubeName.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof DataSourceInfo))
            {
                return false;
            }

            DataSourceInfo other = (DataSourceInfo) o;
            // Compares all three names exactly, with case.
            return other.catalogName.equals(this.catalogName) && other.cubeName.equals(this.cubeName) && other.dataSourceName.equals(this.dataSourceName);
        }

        // Sorting the dsInfo so that stable memory location is identified.

        @Override
        public int compareTo(DataSourceInfo dsInfo)
        {
            int comp;
            // Orders by data source, then catalog, then cube, each ignoring case. For example
            // ("a","x","c") sorts before ("B","a","a") because "a" comes before "b".
            comp = this.dataSourceName.compareToIgnoreCase(dsInfo.dataSourceName);
            if (comp != 0)
                return comp;
            comp = this.catalogName.compareToIgnoreCase(dsInfo.catalogName);
            if (comp != 0)
                return comp;
            comp = this.cubeName.compareToIgnoreCase(dsInfo.cubeName);
            if (comp != 0)
                return comp;
            return 0;
        }

        @Override
        public String toString()
        {
            // Skips null fields and puts a comma after each field it writes, for example
            // "ds1,cat,cube,".
            StringBuilder sb = new StringBuilder();
            if (dataSourceName != null)
            {
                sb.append(dataSourceName);
                sb.append(STRING_COMMA);
            }
            if (catalogName != null)
            {
                sb.append(catalogName);
                sb.append(STRING_COMMA);
            }
            if (cubeName != null)
            {
                sb.append(cubeName);
                sb.append(STRING_COMMA);
            }
            return sb.toString();
        }
    }

    /**
     * The identifier of the DMR DataSource connection for the given model.
     *
     */
    public static class DMRMemberStorageIdentifier extends MemberStorageIdentifier
    {
        /**
         * Sorted by the first constructor. equals compares this list by position, so sorting is
         * what makes the same triples in a different order equal.
         */
        private final ArrayList<DataSourceInfo> datasourceInfos;
        private final String runLocale;
        private final SecurityContext securityContext;
        /**
         * Two characters long, which is why the name getters delete exactly two trailing
         * characters.
         */
        private static final String SEPARATOR = "; ";

        public DMRMemberStorageIdentifier(String modelName, String rLocale, List<IModelDataSource> ds, SecurityContext sContext)
        {
            super("DMR", modelName);
            runLocale = rLocale;
            datasourceInfos = new ArrayList<DataSourceInfo>();

            // A missing catalog or cube becomes "" rather than null, so the hashCode and equals of
            // DataSourceInfo can dereference them.
            for (IModelDataSource datasource : ds)
            {
                ICatalog catalog = datasource.getCatalog();
                ICube cube = datasource.getCube();
                String catalogName = ""; //$NON-NLS-1$
                if (catalog != null)
                {
                    catalogName = catalog.getName();
                }
                String cubeName = ""; //$NON-NLS-1$
                if (cube != null)
                {
                    cubeName = cube.getName();
                }
                DataSourceInfo dsInfo = new DataSourceInfo(datasource.getName(), catalogName, cubeName);
                datasourceInfos.add(dsInfo);
            }

            // Sorting makes identifiers built from the same triples in any order equal, with equal
            // hashes.
            Collections.sort(datasourceInfos);
            securityContext = sContext;
        }


        /**
         * Clones the list shallowly and does not sort it. The caller must pass a sorted list for
         * the result to equal one built by the other constructor.
         */
        public DMRMemberStorageIdentifier(String modelName, String rLocale, ArrayList<DataSourceInfo> dsInfo, SecurityContext sContext)
        {
            super("DMR", modelName); //$NON-NLS-1$
            runLocale = rLocale;
            datasourceInfos = (ArrayList<DataSourceInfo>) dsInfo.clone();
            securityContext = sContext;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof DMRMemberStorageIdentifier))
            {
                return false;
            }
            boolean equalsFlag;

            DMRMemberStorageIdentifier key = (DMRMemberStorageIdentifier) o;
            // Compares type, model, locale and stale flag first, then the triples in order, then
            // the security context. Because staleness is included, a stale identifier never equals
            // a fresh one built from the same arguments.
            equalsFlag = this.getDataSourceType().equals(key.getDataSourceType());
            equalsFlag = equalsFlag && this.getModelName().equals(key.getModelName());
            equalsFlag = equalsFlag && this.runLocale.equals(key.runLocale);
            equalsFlag = equalsFlag && this.isStale() == key.isStale();
            if (!equalsFlag)
            {
                return false;
            }

            // Walks by this identifier's list size and compares entries at the same position.
            for (int i = 0; i < datasourceInfos.size(); i++)
            {
                if (!datasourceInfos.get(i).equals(key.datasourceInfos.get(i)))
                {
                    return false;
                }
            }
            return securityContext.equals(key.securityContext);
        }

        @Override
        public int hashCode()
        {
            int hash = 1;
            // Folds in the same fields equals uses, in a different order, so equal identifiers
            // hash alike. Staleness enters as the hash of !isStale(), so the hash changes when the
            // identifier goes stale.
            hash = hash * 31 + getDataSourceType().hashCode();
            for (DataSourceInfo dsInfo : datasourceInfos)
            {
                hash = hash * 31 + dsInfo.hashCode();
            }
            hash = hash * 31 + getModelName().hashCode();
            hash = hash * 31 + runLocale.hashCode();
            hash = hash * 31 + new Boolean(!isStale()).hashCode();
            hash = hash * 31 + securityContext.hashCode();
            return hash;
        }

        @Override
        public String getDataSourceName()
        {
            // Joins the data source names and cuts the last separator, for example ["a","b"] gives
            // "a; b; " and then "a; b".
            StringBuilder sb = new StringBuilder();
            for (DataSourceInfo dsInfo : datasourceInfos)
            {
                sb.append(dsInfo.dataSourceName);
                sb.append(SEPARATOR);
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        @Override
        public String getCatalogName()
        {
            // Same join as getDataSourceName, over catalog names.
            StringBuilder sb = new StringBuilder();
            for (DataSourceInfo dsInfo : datasourceInfos)
            {
                sb.append(dsInfo.catalogName);
                sb.append(SEPARATOR);
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        @Override
        public String getCubeName()
        {
            // Same join as getDataSourceName, over cube names.
            StringBuilder sb = new StringBuilder();
            for (DataSourceInfo dsInfo : datasourceInfos)
            {
                sb.append(dsInfo.cubeName);
                sb.append(SEPARATOR);
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        /**
         * @return the datasource infos
         */
        public ArrayList<DataSourceInfo> getDataSourceInfos()
        {
            return datasourceInfos;
        }

        /**
         * Returns true if this identifier's datasource, catalog, and cube contain the parameters.
         *
         * @param dataSourceName
         * @param catalogName
         * @param cubeName
         *
         * @return boolean to indicate the qualification of MemberStorage against dataSourceName,
         *         catalogName, and cubeName.
         */
        @Override
        protected boolean qualifies(String dataSourceName, String catalogName, String cubeName)
        {
            // Returns true as soon as any one triple matches all three arguments. "*" matches any
            // value, and other values must match exactly, with case.
            for (DataSourceInfo dsInfo : datasourceInfos)
            {

                // A triple with a null field is skipped for that argument unless the argument is
                // null too. A null argument never matches, because "*".equals(null) is false and
                // the stored value must be non-null to be compared.
                String dsname = dsInfo.dataSourceName;
                boolean datasrcMatched;
                // For DMR datasources if in some case there is no catalog/cube we shouldn't fail
                if (dsname == null && dataSourceName != null)
                    continue;
                String catname = dsInfo.catalogName;
                if (catname == null && catalogName != null)
                    continue;
                String cname = dsInfo.cubeName;
                if (cname == null && cubeName != null)
                    continue;

                // For example, the triple ("ds1","","") matches ("ds1","*","*") but not
                // ("DS1","*","*").
                datasrcMatched = "*".equals(dataSourceName) || (dsname != null && dsname.equals(dataSourceName)); //$NON-NLS-1$

                boolean catMatched;
                {
                    catMatched = "*".equals(catalogName) || (catname != null && catname.equals(catalogName)); //$NON-NLS-1$

                    if (datasrcMatched && catMatched)
                    {
                        boolean cubeMatched;
                        {
                            cubeMatched = "*".equals(cubeName) || (cname != null && cname.equals(cubeName)); //$NON-NLS-1$
                            // All conditions matched, return true.
                            if (cubeMatched)
                                return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public int compareTo(MemberStorageIdentifier other)
        {
            // This identifier sorts before any identifier that is not a DMR one.
            if (!(other instanceof DMRMemberStorageIdentifier))
            {
                return -1;
            }
            int comp;
            // Orders by type and model name ignoring case, then compares the triples pair by pair.
            // Locale and security context are not compared, so distinct identifiers can compare as
            // 0.
            comp = getDataSourceType().compareToIgnoreCase(other.getDataSourceType());
            if (comp != 0)
                return comp;
            comp = getModelName().compareToIgnoreCase(other.getModelName());
            if (comp != 0)
                return comp;
            DMRMemberStorageIdentifier memberStorageId = (DMRMemberStorageIdentifier) other;
            int otherDsSize = memberStorageId.datasourceInfos.size();
            for (int i = 0; i < datasourceInfos.size(); i++)
            {
                // When one list is a prefix of the other, the longer list sorts first. For [a,b]
                // against [a] the loop reaches i == 1 and returns -1, and for [a] against [a,b]
                // the check after the loop returns 1.
                if (otherDsSize == i)
                    return -1;
                comp = datasourceInfos.get(i).compareTo(memberStorageId.datasourceInfos.get(i));
                if (comp != 0)
                    return comp;
            }
            if (otherDsSize > datasourceInfos.size())
                return 1;
            return 0;
        }

        @Override
        public String toString()
        {
            // Produces output such as "M,en,[ds,cat,cube,]". A null locale is left out.
            StringBuilder sb = new StringBuilder(getModelName());
            sb.append(STRING_COMMA);
            if (runLocale != null)
            {
                sb.append(runLocale);
                sb.append(STRING_COMMA);
            }
            if (datasourceInfos != null)
                sb.append(datasourceInfos.toString());
            return sb.toString();

        }
    }

    /**
     * Finds or creates the storage while holding the map lock, but increments its usage outside
     * the lock. When the increment is refused because the storage is stale and being flushed, it
     * waits for the flush and then looks up again. Any other refusal retries at once, and the loop
     * ends only when an increment succeeds.
     */
    protected static MemberStorage getMemberStorage(List<IModelDataSource> modelDatasources, String runLocale, String modelName, String packageName, SecurityContext securityContext)
    {
        MemberStorage store = null;
        // Built once, before the loop, and reused as the lookup key on every retry.
        DMRMemberStorageIdentifier memberStorageIdentifier = new DMRMemberStorageIdentifier(modelName, runLocale, modelDatasources, securityContext);
        while (true)
        {
            storageMapLock.lock();
            try
            {
                store = memberStorageMap.get(memberStorageIdentifier);
                if (store == null)
                {
                    // The constructor takes the map lock again and rebuilds an equal identifier
                    // from the same arguments.
                    store = new DMRMemberStorage(modelDatasources, runLocale, modelName, packageName, securityContext);

                    infoLogger.log("Created MemberStorage " + store); //$NON-NLS-1$
                    // Stored under the caller's identifier, which equals the storage's own
                    // identifier.
                    memberStorageMap.put(memberStorageIdentifier, store);
                }
            }
            finally
            {
                storageMapLock.unlock();
            }
            // Runs after the lock is released, so waiting on a flush does not block other lookups.
            if (store.incrementUsageCount())
                break;
            if (store.isStale() && store.isBeingFlushed())
            {
                store.awaitFlush();
            }
        }
        return store;
    }

    // *********** Public static methods for flushing and dumping storages
    /**
     * @param packageId
     *            the package identifier
     *
     * @return boolean
     */
    public static boolean flushStorageForPackage(String packageId)
    {
        // The entries are selected under the lock, removed under it again, and flushed only after
        // it is released. A CacheException stops the loop, leaving later entries removed from the
        // map but not flushed. Returns true whenever it returns normally.
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> entries = getDMRMemberStorageEntriesForPackage(packageId);

        try {
            storageMapLock.lockInterruptibly();
            for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry: entries) {
                memberStorageMap.remove(entry.getKey());
            }
        } catch (InterruptedException e) {
            throw new XQERuntimeException(e);
        } finally {
            storageMapLock.unlock();
        }

        for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry: entries) {
            try
            {
                entry.getValue().flush();
            }
            catch (CacheException e)
            {
                throw new XQERuntimeException(e);
            }
        }
        return true;

    }

    /**
     * @param packageId
     * @return the complete path to the file to which the storage information for the specified package is dumped
     */
    public static String dumpStorageStateForPackage(String packageId)
    {
        // The file name comes from the package id. If writing fails, the error is logged and the
        // path is still returned.
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> memberStorageSorted = getDMRMemberStorageEntriesForPackage(packageId);

        String dumpFilePath=getDumpFilePath(getDumpFileNameForPackage(packageId));

        try
        {
            // The factory is borrowed from the shared pool and returned only after the writer has
            // been closed.
            XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();

            FileOutputStream opStream = new FileOutputStream(dumpFilePath);

            XMLStreamWriter writer = factory.createXMLStreamWriter(opStream, "UTF-8");
            writer.writeStartDocument();
            writer.writeStartElement("xqeCacheMetric"); //$NON-NLS-1$
            // With nothing selected, the root element holds one text message naming the package,
            // and the document is ended here.
            if(memberStorageSorted.isEmpty())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("No cached cube found matching the criteria:"); //$NON-NLS-1$
                sb.append(" "); //$NON-NLS-1$
                sb.append("package"); //$NON-NLS-1$
                sb.append(" "); //$NON-NLS-1$
                sb.append("name = "); //$NON-NLS-1$
                sb.append(packageId);
                writer.writeCharacters(sb.toString());
                writer.writeEndElement();
                writer.writeEndDocument();
                writer.flush();
                writer.close();

                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
                opStream.close();


                return dumpFilePath;
            }

            // In the non-empty case, writeStorageState writes the selected storages in sorted
            // order after the root start tag.
            writeStorageState(memberStorageSorted, writer);
            writer.flush();
            writer.close();
            XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
            opStream.close();
        }
        catch (FileNotFoundException e)
        {
            errorLogger.log(e);
        }
        catch (XMLStreamException e)
        {
            errorLogger.log(e);
        }
        catch (Exception e)
        {
            errorLogger.log(e);
        }
        // Reached both after a successful write and after a logged failure.
        return dumpFilePath;
    }

    protected static List<Map.Entry<MemberStorageIdentifier, MemberStorage>> getDMRMemberStorageEntriesForPackage(String packageId)
    {
        // A null id is treated as "", which selects only storages whose package name equals "".
        String packageIdentifier = packageId;
        if (packageIdentifier == null)
        {
            packageIdentifier = "";
        }

        // "*" selects every DMR entry. An id containing "[@" is compared with the model name. Any
        // other id is compared with the storage's package name, exactly and with case.
        boolean allDMRMemberStorages = "*".equals(packageIdentifier);

        boolean matchPackageUsingModelPath = packageIdentifier.contains("[@");

        // The entry-set view is taken before the lock but is only iterated after the lock is held.
        Set<Map.Entry<MemberStorageIdentifier, MemberStorage>> entries = memberStorageMap.entrySet();
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> toReturn = new ArrayList<Map.Entry<MemberStorageIdentifier, MemberStorage>>();
        try
        {
            storageMapLock.lockInterruptibly();
            for (Map.Entry<MemberStorageIdentifier, MemberStorage> entry : entries)
            {
                if (entry.getKey().getDataSourceType().equals("DMR")) //$NON-NLS-1$
                {
                    if (allDMRMemberStorages)
                    {
                        toReturn.add(entry);
                    }
                    else if(matchPackageUsingModelPath)
                    {
                        if(entry.getKey().getModelName().equals(packageIdentifier))
                        {
                            toReturn.add(entry);
                        }
                    }
                    else if (((DMRMemberStorage) entry.getValue()).getPackageName().equals(packageIdentifier))
                    {
                        toReturn.add(entry);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new XQERuntimeException(e);
        }
        finally
        {
            storageMapLock.unlock();
        }

        // Sorted outside the lock by the identifier's compareTo, so dumps list storages in a
        // stable order.
        Collections.sort(toReturn, new Comparator<Map.Entry<MemberStorageIdentifier, MemberStorage>>()
        {
            @Override
            public int compare(Map.Entry<MemberStorageIdentifier, MemberStorage> o1, Map.Entry<MemberStorageIdentifier, MemberStorage> o2)
            {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        return toReturn;
    }

    /**
     * Builds "SALDump_DMR_PKG_" followed by a name derived from the package id.
     */
    private static StringBuilder getDumpFileNameForPackage(String packageId)
    {
        // We CANNOT use packageIdentifier as is, since it may have characters that cannot be used in
        // file names.
        String packageIdentifier = packageId;
        if (packageIdentifier == null)
        {
            packageIdentifier = "";
        }
        boolean matchPackageUsingModelPath = packageIdentifier.contains("[@");

        if (matchPackageUsingModelPath)
        {
            // Starts after "package[@name=" and its opening quote and drops the last character
            // of the whole id; without that marker the text starts at index 1.
            int nameStart = packageIdentifier.lastIndexOf("package[@name=");
            String tempStr = packageIdentifier.substring(nameStart < 0 ? 1 : nameStart + "package[@name=".length() + 1, packageIdentifier.length()-1);
            /*
             * Keep only the leading run of alphanumeric and "_" characters, so that the file name
             * contains no characters that might cause trouble on the OS.
             */
            StringBuilder sb = new StringBuilder();
            // For example, "/content/package[@name='Sales']/model[@name='m']" gives tempStr
            // "Sales']/model[@name='m'", and the loop keeps "Sales", so the file becomes
            // "SALDump_DMR_PKG_Sales".
            char[] chars = tempStr.toCharArray();
            int i = 0;
            while (i < chars.length && "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".indexOf(chars[i]) >= 0)
            {
                sb.append(chars[i]);
                i++;
            }
            packageIdentifier = sb.toString();
        }

        StringBuilder filename = new StringBuilder("SALDump"); //$NON-NLS-1$
        filename.append("_"); //$NON-NLS-1$
        filename.append("DMR"); //$NON-NLS-1$
        filename.append("_");//$NON-NLS-1$
        filename.append("PKG"); //$NON-NLS-1$

        // "*" maps to "all". Any other id has path and control characters replaced.
        if (packageIdentifier.equals("*")) //$NON-NLS-1$
        {
            filename.append("_").append("all");//$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            filename.append("_").append(toFileNamePart(packageIdentifier));//$NON-NLS-1$

        }
        return filename;
    }

    /**
     * Replaces '/', '\\', ':' and control characters below 0x20 with '_', so "a/b:c" becomes
     * "a_b_c". Other characters pass through unchanged.
     */
    private static String toFileNamePart(String name)
    {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '/' || c == '\\' || c == ':' || c < 0x20)
            {
                sb.append('_');
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same remove-then-flush order as flushStorageForPackage, but the entries are selected by data
     * source name.
     */
    public static boolean flushStorageForDS(String dataSourceName)
    {
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> entries = getDMRMemberStorageEntriesForDS(dataSourceName);

        try {
            storageMapLock.lockInterruptibly();
            for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry: entries) {
                memberStorageMap.remove(entry.getKey());
            }
        } catch (InterruptedException e) {
            throw new XQERuntimeException(e);
        } finally {
            storageMapLock.unlock();
        }

        for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry: entries) {
            try
            {
                entry.getValue().flush();
            }
            catch (CacheException e)
            {
                throw new XQERuntimeException(e);
            }
        }

        return true;
    }

    /**
     * Same as dumpStorageStateForPackage, but selects by data source name and names the file with
     * a DS prefix.
     */
    public static String dumpStorageStateForDS(String dataSourceName)
    {
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> memberStorageSorted = getDMRMemberStorageEntriesForDS(dataSourceName);

        // getDumpFileNameForDS calls equals on dataSourceName, so it must not be null.
        String dumpFilePath=getDumpFilePath(getDumpFileNameForDS(dataSourceName));

        try
        {
            XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();

            FileOutputStream opStream = new FileOutputStream(dumpFilePath);

            XMLStreamWriter writer = factory.createXMLStreamWriter(opStream, "UTF-8");
            writer.writeStartDocument();
            writer.writeStartElement("xqeCacheMetric"); //$NON-NLS-1$
            if(memberStorageSorted.isEmpty())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("No cached cube found matching the criteria:"); //$NON-NLS-1$
                sb.append(" "); //$NON-NLS-1$
                sb.append("dataSource"); //$NON-NLS-1$
                sb.append(" "); //$NON-NLS-1$
                sb.append("name = "); //$NON-NLS-1$
                sb.append(dataSourceName);
                writer.writeCharacters(sb.toString());
                writer.writeEndElement();
                writer.writeEndDocument();
                writer.flush();
                writer.close();

                XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
                opStream.close();


                return dumpFilePath;
            }

            writeStorageState(memberStorageSorted, writer);
            writer.flush();
            writer.close();
            XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
            opStream.close();
        }
        catch (FileNotFoundException e)
        {
            errorLogger.log(e);
        }
        catch (XMLStreamException e)
        {
            errorLogger.log(e);
        }
        catch (Exception e)
        {
            errorLogger.log(e);
        }
        return dumpFilePath;
    }

    protected static List<Map.Entry<MemberStorageIdentifier, MemberStorage>> getDMRMemberStorageEntriesForDS(String dataSourceName)
    {
        // "*" selects every DMR entry. Otherwise an entry is kept when any of its triples has
        // exactly this data source name, with catalog and cube wildcarded.
        boolean allDMRMemberStorages = "*".equals(dataSourceName);

        Set<Map.Entry<MemberStorageIdentifier, MemberStorage>> entries = memberStorageMap.entrySet();
        List<Map.Entry<MemberStorageIdentifier, MemberStorage>> toReturn = new ArrayList<Map.Entry<MemberStorageIdentifier, MemberStorage>>();
        try
        {
            storageMapLock.lockInterruptibly();
            for (Map.Entry<MemberStorageIdentifier, MemberStorage> entry : entries)
            {
                if (entry.getKey().getDataSourceType().equals("DMR")) //$NON-NLS-1$
                {
                    if (allDMRMemberStorages)
                    {
                        toReturn.add(entry);
                    }
                    else if (entry.getKey().qualifies(dataSourceName, "*", "*"))
                    {
                        toReturn.add(entry);
                    }

                }
            }
        }
        catch (InterruptedException e)
        {
            throw new XQERuntimeException(e);
        }
        finally
        {
            storageMapLock.unlock();
        }

        Collections.sort(toReturn, new Comparator<Map.Entry<MemberStorageIdentifier, MemberStorage>>()
        {
            @Override
            public int compare(Map.Entry<MemberStorageIdentifier, MemberStorage> o1, Map.Entry<MemberStorageIdentifier, MemberStorage> o2)
            {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        return toReturn;
    }

    /**
     * For example, "ds/1" gives "SALDump_DMR_DS_ds_1", and "*" gives "SALDump_DMR_DS_all".
     */
    private static StringBuilder getDumpFileNameForDS(String dataSourceName)
    {
        StringBuilder filename = new StringBuilder("SALDump"); //$NON-NLS-1$
        filename.append("_"); //$NON-NLS-1$
        filename.append("DMR"); //$NON-NLS-1$
        filename.append("_");//$NON-NLS-1$
        filename.append("DS"); //$NON-NLS-1$

        if (dataSourceName.equals("*")) //$NON-NLS-1$
        {
            filename.append("_").append("all");//$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            filename.append("_").append(toFileNamePart(dataSourceName));//$NON-NLS-1$

        }
        return filename;
    }

    /*
     * Methods to update statistics for dimensional requests.
     */
    public void recordNewMemberRequest()
    {
        // Counts a request under the single DMR context key.
        recordNewRequest(dmrDimContextKey);
    }

    public void recordMemberCacheMiss()
    {
        // Counts a miss under the same key as recordNewMemberRequest, so the two can be compared.
        recordCacheMiss(dmrDimContextKey);
    }

    /**
     * List of levelStorages containing the members for a given OLAP Dimension level.<br/>
     */
    private ConcurrentMap<Integer, DMRMemberStoragePerLevel> levelStorages = new ConcurrentHashMap<Integer, DMRMemberStoragePerLevel>();

    /**
     * Member ids start at 0 and are shared across every level of this storage, so ids are unique
     * within the storage, not within a level.
     */
    private AtomicInteger uniqueKey = new AtomicInteger(0);

    public List<DMRMemberStoragePerLevel> getDMRMemberStoragePerLevels()
    {
        // Copies the current values into a new list, in the map's iteration order. Level storages
        // added later are not in the copy.
        List<DMRMemberStoragePerLevel> r = new ArrayList<DMRMemberStoragePerLevel>();
        for (DMRMemberStoragePerLevel s : levelStorages.values())
        {
            r.add(s);
        }
        return r;
    }

    /**
     * First reads the map without locking. On a miss it reads again inside the monitor and creates
     * the level only if it is still absent, so concurrent callers for one level id share a single
     * DMRMemberStoragePerLevel.
     */
    public DMRMemberStoragePerLevel getLevelStorage(String levelUniqueName)
    {
        int levelId = getId(levelUniqueName);
        DMRMemberStoragePerLevel levelStorage = levelStorages.get(levelId);

        if (levelStorage != null)
        {
            return levelStorage;
        }
        synchronized (this)
        {
            levelStorage = levelStorages.get(levelId);
            if (levelStorage != null)
            {
                return levelStorage;
            }

            levelStorage = new DMRMemberStoragePerLevel(this, levelId, levelUniqueName);
            levelStorages.put(levelId, levelStorage);
            return levelStorage;
        }
    }

    /**
     * @return the next member ID value
     */
    protected int getNewMemberID()
    {
        // Returns 0 on the first call, then 1, 2 and so on, and is safe to call from several
        // threads.
        return uniqueKey.getAndIncrement();
    }

    @Override
    protected void closeOthers()
    {
        // Closes each level storage in turn. A CacheException stops the loop and leaves the
        // remaining level storages open.
        for (DMRMemberStoragePerLevel levelStorage : levelStorages.values())
        {
            try
            {
                levelStorage.close();
            }
            catch (CacheException e)
            {
                throw new XQERuntimeException(e);
            }
        }
        // After this, levelStorages is null, so getLevelStorage, getDMRMemberStoragePerLevels and
        // dumpDimensionInfo can no longer be used.
        levelStorages = null;
    }

    public DMRMemberStorageIdentifier getIdentifier()
    {
        return (DMRMemberStorageIdentifier) memberStorageIdentifier;
    }

    @Override
    public void dumpDimensionInfo(XMLStreamWriter writer) throws XMLStreamException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("List of memberCount in each level in the cube."); //$NON-NLS-1$
        writer.writeComment(sb.toString());

        // The TreeMap writes levels sorted by unique name. If two level storages share a name, the
        // one iterated later replaces the earlier count.
        TreeMap<String, Integer> levelName2MemberCount = new TreeMap<String, Integer>();
        for (DMRMemberStoragePerLevel levelStorage : levelStorages.values())
        {
            levelName2MemberCount.put(levelStorage.getLevelUniqueName(), levelStorage.getNumberOfMembers());
        }

        for (Map.Entry<String, Integer> entry : levelName2MemberCount.entrySet())
        {
            // For each level, writes a level element holding its name and its member count.
            writer.writeStartElement("level"); //$NON-NLS-1$
            writer.writeStartElement("name"); //$NON-NLS-1$
            writer.writeCharacters(entry.getKey());
            writer.writeEndElement();
            writer.writeStartElement(MEMBER_COUNT);
            writer.writeCharacters(Integer.toString(entry.getValue()));
            writer.writeEndElement();
            writer.writeEndElement();
        }
    }

}
