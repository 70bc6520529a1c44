package com.ibm.cognos.aurora.qls.model.physical;

import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.core.util.Pair;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation for a physical model builder. This class
 * supports base properties of all physical models.
 *
 */
public abstract class AbstractPhysicalModelBuilder
{
    private IQueryLogicalStorage mQLS;
    private IDataSource mDataSource;
    /**
     * Default locale for built models unless setLocale is called.
     */
    private ULocale mLocale = new ULocale("en_US@calendar=gregorian");
    
    // contains all substitutions to use to change the internal name of generated metadata.
    // Map structure:
    // Pair(MetadataType,OriginalName) --> NewName
    private final Map<Pair<EPhysicalMetadataType, String>, String> 
        mInternalNameSubstitutionMap = new HashMap<Pair<EPhysicalMetadataType, String>, String>();
    
    
    
    /**
     * Create a builder.
     */
    public AbstractPhysicalModelBuilder()
    {
    }
    
    
    
    /**
     * @return The QLS associated with the physical model to make.
     */
    public final IQueryLogicalStorage getQLS()
    {
        return mQLS;
    }
    
    
    
    /**
     * @param qls QLS associated with the physical model to make.
     */
    public final void setQLS(IQueryLogicalStorage qls)
    {
        mQLS = qls;
    }
    
    
    
    /**
     * @return The data source associated with the physical model to make.
     */
    public final IDataSource getDataSource()
    {
        return mDataSource;
    }
    
    
    
    /**
     * Sets the data source associated with the physical model to make.
     * @param dataSource IDataSource;
     * Data source associated with the physical model to make.
     */
    public final void setDataSource(IDataSource dataSource)
    {
        mDataSource = dataSource;
    }
    
    
    
    /**
     * @return The locale; default is US English locale and gregorian calendar.
     */
    public final ULocale getLocale()
    {
        return mLocale;
    }
    
    
    
    /**
     * Sets the default locale to use when creating values or returning values from a query.
     * @param locale
     */
    public final void setLocale(ULocale locale)
    {
        mLocale = locale;
    }
    
    
    
    /**
     * Add a new internal name substitution for the given type.
     * 
     * @param mdType type of metadata
     * @param internalName internal name used after the broker query (original one)
     * @param substitution new internal name to use instead of the given internal name.
     */
    public final void addInternalNameSubstitution(EPhysicalMetadataType mdType, 
        String internalName, String substitution)
    {
        // Keyed by both type and original name, so the same name can map differently for different
        // types; a repeated key replaces the previous substitution.
        mInternalNameSubstitutionMap.put(new Pair<EPhysicalMetadataType, String>(mdType, 
            internalName), substitution);
    }
    
    
    
    /**
     * Performs internal name substitution of the given metadata only if
     * there is a substitution for the used internal name.
     * 
     * @param metadata metadata for which to redo internal name.
     */
    protected final void substituteInternalName(AbstractPhysicalMetadata metadata)
    {
        // Uses the metadata's current name, so this must run before anything caches its unique
        // name, which would otherwise keep the old name.
        String substitution = mInternalNameSubstitutionMap.get(new Pair<EPhysicalMetadataType,
            String>(metadata.getType(), metadata.getInternalName()));
        
        if (null != substitution)
        {
            metadata.setInternalName(substitution);
        }
    }
    
    
    
    /**
     * Build the physical model using properties currently defined by the builder.
     * 
     * @return IPhysicalModel;
     * Built physical model.
     */
    public abstract IPhysicalModel build();
}
