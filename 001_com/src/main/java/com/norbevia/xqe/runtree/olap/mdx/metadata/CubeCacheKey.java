/*
 * Value key for a cube cache. buildCubeCacheKey copies into a new instance the string form of a
 * member storage, the cube, catalog, model and data source identifiers, an optional context id and
 * extra context, the storage's run locale and a suppress flag. equals and hashCode compare those
 * same fields, so equal requests find the same cached entry. Five identifier fields are required;
 * the three optional ones match only when both are null or both are equal.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;

final class CubeCacheKey {

    /**
     * Multiplier for the rolling hash. hashCode starts at 1, so after two fields the hash is 961 +
     * 31*h1 + h2, where h1 and h2 are the hashes of the first two fields.
     */
    private final static int NUMBER_31 = 31;

    private String memberStoreTS;

    private String cubeName;
 
    private String catalogName;

    private String modelName;

    private String dataSourceType;

    private String contextId;

    private String additionalContext;

    private String runLocale;

    /**
     * Boxed flag, but buildCubeCacheKey fills it from a primitive argument, so it is never null.
     */
    private Boolean checkQueryHintSuppress;

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof CubeCacheKey)) {
            return false;
        }

        CubeCacheKey key = (CubeCacheKey) o;
        // The five identifier fields are dereferenced without null checks, so buildCubeCacheKey
        // must receive non-null values for them.
        boolean ret = memberStoreTS.equals(key.memberStoreTS)
                && cubeName.equals(key.cubeName)
                && catalogName.equals(key.catalogName)
                && modelName.equals(key.modelName)
                && dataSourceType.equals(key.dataSourceType)
                && checkQueryHintSuppress == key.checkQueryHintSuppress;

        if (!ret) {
            return false;
        }
        // contextId, additionalContext and runLocale may be null, and a null field matches only a
        // null field on the other key.
        if (contextId != null) {
            ret = contextId.equals(key.contextId);
        } else {
            ret = (null == key.contextId);
        }
        if (!ret) {
            return false;
        }
        if (additionalContext != null) {
            ret = additionalContext.equals(key.additionalContext);
        } else {
            ret = (null == key.additionalContext);
        }
        if (!ret) {
            return false;
        }
        if (runLocale != null) {
            ret = runLocale.equals(key.runLocale);
        } else {
            ret = (null == key.runLocale);
        }
        if (!ret) {
            return false;
        }
        return ret;
    }

    @Override
    public int hashCode() {

        int hash = 1;
        hash = hash * NUMBER_31 + memberStoreTS.hashCode();
        hash = hash * NUMBER_31 + cubeName.hashCode();
        hash = hash * NUMBER_31 + catalogName.hashCode();
        hash = hash * NUMBER_31 + modelName.hashCode();
        hash = hash * NUMBER_31 + dataSourceType.hashCode();
       
        // A null optional field adds no term. This stays consistent with equals, because equal
        // keys have the same null fields.
        if (contextId != null) {
            hash = hash * NUMBER_31 + contextId.hashCode();
        }

        if (additionalContext != null) {
            hash = hash * NUMBER_31 + additionalContext.hashCode();
        }
        
        if (runLocale != null) {
            hash = hash * NUMBER_31 + runLocale.hashCode();
        }
        hash = hash * NUMBER_31 + new Boolean(checkQueryHintSuppress).hashCode();

        return hash;
    }

    static CubeCacheKey buildCubeCacheKey(MemberStorage memberStorage, String cubeName,
            String catalogName, String modelName, String dataSourceType, String contextId,
            String additionalContext, boolean checkQueryHintSuppress) {
        CubeCacheKey key = new CubeCacheKey();

        // The member storage takes part in the key only through its toString result. The run
        // locale below also comes from that storage, not from an argument.
        key.memberStoreTS = memberStorage.toString();
        key.cubeName = cubeName;
        key.catalogName = catalogName;
        key.modelName = modelName;
        key.dataSourceType = dataSourceType;

        key.contextId = contextId;
        key.additionalContext = additionalContext;

        key.runLocale = memberStorage.getMemberStorageId().getRunLocaleName();
        key.checkQueryHintSuppress = checkQueryHintSuppress;

        return key;
    }
}
