/*
 * Answers OLAP metadata requests with fixed results rather than lookups. None of its methods keep
 * state or read the restrictions argument. Most record queries throw
 * UnsupportedOperationException, and the two replacement-variable checks report false. Calculated
 * members come back as an empty list, and getMembers returns null. The one method that builds
 * something, getMetadataQueryContext, wraps the caller's user id into a SALContext, so that
 * context depends only on who asks.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;

import java.util.Collections;
import java.util.List;

public class DMRMetadataProvider implements IOLAPMetadataProvider {

    /**
     * Like most lookups here, this throws instead of returning an empty list, so callers must
     * catch the exception or avoid calling it on this provider.
     */
    public List<ActionRecord> getActions(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<AliasRecord> getAliases(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public CacheParameters getCacheParameters(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<CatalogRecord> getCatalogs(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public String getCubeDefaultMeasure(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<CubeRecord> getCubes(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<String> getDatasourceLocales(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<DimensionRecord> getDimensions(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<HierarchyRecord> getHierarchies(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<LevelRecord> getLevels(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<MacroRecord> getMacros(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<MeasureRecord> getMeasures(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null, not an empty list, so a caller that iterates the result must check for null
     * first; getHierarchyCalculatedMembers takes the other approach.
     */
    public List<MemberRecord> getMembers(IRestrictions restrictions) {
		return null;       
    }        

    /**
     * opType, securityContextMode and restrictions are not read, so two calls with the same userId
     * build contexts from the same three values.
     */
    public SALContext getMetadataQueryContext(String userId,
            MetadataOperation opType, short securityContextMode,
            IRestrictions restrictions) {
        // The user id is the whole security context, with no role or session data added.
        String securityContext = userId;
        // No key date range and no extra retrieval context are supplied, so both SALContext fields
        // receive null.
        String effectiveKeyDateRange = null;
        String additionalMetadataRetrievalContext = null;
        return new SALContext(securityContext, effectiveKeyDateRange,
                additionalMetadataRetrievalContext);
    }     

    /**
     * Fixed at false whatever the restrictions, so callers never take a replacement-variable path
     * for this provider.
     */
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {        
        return false;
    }

    public boolean isReplacementVariableSpecified() {        
        return false;
    }   

    public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<NamedSetRecord> getNamedSets(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<PropertyRecord> getProperties(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public List<VariableRecord> getVariables(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }

    public void invalidateCaches(IRestrictions restrictions) {        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Collections.emptyList gives an immutable list, so a caller that tries to add members to the
     * result gets an exception.
     */
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {        
        return Collections.emptyList();
    }  
    
     public void release() {
    // There are no resources to release.
  }

}
