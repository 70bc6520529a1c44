/*
 * Models a scope relationship between two model objects, read by id and bound through the
 * connection, with ids, bound ends, cardinalities and the non-measure dimension each fetched once
 * and cached. Each end must resolve, directly or through one shortcut, to a dimension: one is the
 * measures dimension and the other the regular dimension. getLowestLevel uses that split to ask
 * the gateway for the lowest levels a measure reaches in the regular dimension, then picks the one
 * in a given level's hierarchy. The inner Scope and MeasureScope classes map measures to their
 * exclusion flags for a level scope.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MFWScopeRelationship extends MFWMetadata implements IScopeRelationship {
   
    private String id = null;

    /**
     * Cache for getNonMeasureDimension; a null result is not remembered, so when neither end
     * yields a regular dimension the lookup repeats on every call.
     */
    private IDimension nonMeasureDimension = null;
    /**
     * Cardinality caches, filled by getLeftCardinality and getRightCardinality from the min and
     * max attributes.
     */
    private Enum<IRelationship.Cardinality> leftCard = null;
    private Enum<IRelationship.Cardinality> rightCard = null;    
    /**
     * Bound end objects and their ids, each read once and then reused.
     */
    private IMetadata leftRefObj = null;
    private IMetadata rightRefObj = null;
    private String leftRefObjId = null;
    private String rightRefObjId = null;
    
    static final long serialVersionUID = 7647274105530911872L;

    MFWScopeRelationship(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    public MetadataType getObjectType()
    {
        return MetadataType.SCOPE_RELATIONSHIP;
    }

    /**
     * Unlike the ID, the name is queried on every call.
     */
    public String getName()
    {
        return queryValue(MFWModelRes.getInstance().RID_name);
    }

    public String getID()
    {
        if (id == null)
        {
            id = queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }

    public String getUniqueID()
    {        
        return getID();
    }
    
    public String getLeftRefObjectId()
    {
        if(leftRefObjId == null)
        {
            leftRefObjId = queryValue(MFWModelRes.getInstance().RID_leftrefobj);
        }
        return leftRefObjId;
    }
    
    public String getRightRefObjectId()
    {
        if(rightRefObjId == null)
        {
            rightRefObjId = queryValue(MFWModelRes.getInstance().RID_rightrefobj);
        }
        return rightRefObjId;
    }
    
    /**
     * The bound end may be a shortcut; callers such as getNonMeasureDimension resolve it
     * themselves.
     */
    public IMetadata getLeftRefObject()
    {
        if(leftRefObj == null)
        {
            String left = getLeftRefObjectId();
            leftRefObj = getConnection().bindMetadataReference(left);
        }
        return leftRefObj;
    }
    
    public IMetadata getRightRefObject()
    {
        if(rightRefObj == null)
        {
            String right = getRightRefObjectId();
            rightRefObj = getConnection().bindMetadataReference(right);
        }
        return rightRefObj;
    }
    
    /**
     * Reads both attributes only on the first call, then returns the cached enum; e.g. min "zero"
     * and max "many" give ZERO_MANY.
     */
    public Enum<IRelationship.Cardinality> getLeftCardinality()
    {
        if(leftCard == null)
        {
            String leftMin = queryValue(MFWModelRes.getInstance().RID_leftmincard);
            String leftMax = queryValue(MFWModelRes.getInstance().RID_leftmaxcard);
            leftCard = getCardinality(leftMin, leftMax);
        }
        return leftCard;
    }
    
    public Enum<IRelationship.Cardinality> getRightCardinality()
    {
        if(rightCard == null)
        {
            String rightMin = queryValue(MFWModelRes.getInstance().RID_rightmincard);
            String rightMax = queryValue(MFWModelRes.getInstance().RID_rightmaxcard);
            rightCard = getCardinality(rightMin, rightMax);
        }        
        return rightCard;
    }
    
    /**
     * Maps the four min/max pairs over "zero"/"one" and "one"/"many" to a Cardinality with exact,
     * case-sensitive matching. A null min, or a null max once min has matched, raises a
     * NullPointerException from equals.
     */
    protected Enum<IRelationship.Cardinality> getCardinality(String min, String max)
    {
        if (min.equals("zero"))
        {
            if (max.equals("one"))
            {
                return IRelationship.Cardinality.ZERO_ONE;
            }
            else if (max.equals("many"))
            {
                return IRelationship.Cardinality.ZERO_MANY;
            }
        }
        else if (min.equals("one"))
        {
            if (max.equals("one"))
            {
                return IRelationship.Cardinality.ONE_ONE;
            }
            else if (max.equals("many"))
            {
                return IRelationship.Cardinality.ONE_MANY;
            }
        }
        {
            // Reached by every pair not matched above, such as min "many" or max "zero", so an
            // unexpected value throws instead of returning null.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "getCardinality():  Unexpected cardinality.");
        }        
    }
    
    /**
     * Checks the right end first and falls back to the left one; each check throws if that end
     * does not resolve to a dimension.
     */
    public IDimension getNonMeasureDimension()
    {        
        if(nonMeasureDimension == null)
        {
            IDimension nonMeasureDim = getNonMeasureDimension(getRightRefObject());
            if(nonMeasureDim == null)
            {
                nonMeasureDim = getNonMeasureDimension(getLeftRefObject());
            }
            nonMeasureDimension = nonMeasureDim;
        }
        return nonMeasureDimension;
    }
    
    /**
     * Returns null when the gateway reports no levels, or when none shares the hierarchy name of
     * levelOfDimension.
     */
    public ILevel getLowestLevel(IMeasure measureItem, ILevel levelOfDimension)
    {
       
        IMetadata left = getLeftRefObject();
        IMetadata right = getRightRefObject();
        
        MFWMultiRequestHandle hRegularDim;
        MFWMultiRequestHandle hMeasureDim;
        // If the left end is the measures dimension, its lookup gives null and the right end
        // becomes the regular one; otherwise the left end is regular. The handles are taken from
        // the ends as bound, without resolving shortcuts, and the casts require both ends to be
        // MFWMetadata instances.
        IMetadata temp = getNonMeasureDimension(left);
        if(temp == null)
        {
            hRegularDim = ((MFWMetadata)right).getHandle();
            hMeasureDim = ((MFWMetadata)left).getHandle();
        }
        else
        {
            hRegularDim = ((MFWMetadata)left).getHandle();
            hMeasureDim = ((MFWMetadata)right).getHandle();
        }        
        
        // The measure must be an MFWMeasure so that its handle can be passed to the gateway.
        MFWMultiRequestHandle hMeasureItem = ((MFWMeasure)measureItem).getHandle();
        
        MFWMultiRequestGateway gw = ((MFWMetadataConnection)getConnection()).getGateway();
        MFWMultiRequestHandle[] handles = gw.getLowestLevelsInScope(hMeasureItem, hMeasureDim, hRegularDim);
        
        if(handles != null && handles.length > 0)
        {
            List<ILevel> lowestLevelsInScope = new ArrayList<ILevel>();
            for(MFWMultiRequestHandle handle:handles)
            {
                // Each returned handle is wrapped in a new MFWLevel on every call; nothing is
                // cached.
                MFWLevel mfwLevel = new MFWLevel(((MFWMetadataConnection)getConnection()), new MFWMultiRequestHandle[]{handle});
                lowestLevelsInScope.add(mfwLevel);
            }
        
            // The first level in gateway order whose hierarchy name equals that of the given level
            // wins; e.g. if the gateway returns levels in hierarchies A and B and the given level
            // is in B, the second level is returned.
            String hierarchyName = levelOfDimension.getHierarchy().getName();
            for(ILevel scopeLevel:lowestLevelsInScope)
            {
                String scopeHierarchyName = scopeLevel.getHierarchy().getName();
                if(hierarchyName.equals(scopeHierarchyName))
                {                    
                    return scopeLevel;
                }
            }
        }
        
        return null;
    }

    /**
     * Resolves one layer of shortcut: getTargetWithShortcut for an MFWShortcut, so the target
     * keeps its link to the shortcut, and getTarget for any other shortcut type. The resolved
     * object must be a dimension or an internal error is thrown; a measures dimension yields null,
     * and any other dimension is returned.
     */
    private IDimension getNonMeasureDimension(IMetadata metadata)
    {
        IDimension dimension = null;
        if(metadata instanceof MFWShortcut)
        {
            MFWShortcut shortCut = (MFWShortcut)metadata;
            metadata = shortCut.getTargetWithShortcut();
        }
        else if(metadata.getObjectType() == MetadataType.SHORTCUT)
        {
            IShortcut shortCut = (IShortcut) metadata;
            metadata = shortCut.getTarget();            
        }
        if(metadata.getObjectType() != MetadataType.DIMENSION)
        {
           throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Ref object should be a dimension");
        }
        
        dimension = (IDimension)metadata;
        if(dimension.isMeasuresDimension())
        {
            return null;
        }
        
        return dimension;
    }
    
    /**
     * When the right end is regular, the left end is returned as bound and cast without resolving
     * a shortcut. Otherwise the right end is unwrapped only when it is an MFWShortcut.
     */
    public IDimension getMeasureDimension()
    {
        // We assume that scopeRelationship has only two operands
        // We can assume that on the right is a measure dimension. Therefore,
        // the right variable must reference a measure dimension
        // The possibility for users to reference the non-measure dimension
        // as the right operand is not considered.
        if(getNonMeasureDimension(getRightRefObject()) != null)
        {
            // The right end, resolved through any shortcut, is the regular dimension.
            return (IDimension)getLeftRefObject();
        }
        
        IMetadata rightRefObject = getRightRefObject();
        if(rightRefObject instanceof MFWShortcut)
        {
            rightRefObject = ((MFWShortcut)rightRefObject).getTargetWithShortcut();
        }
        return (IDimension)rightRefObject;
    }
       
    /**
     * This inner class defines the scope of a dimension
     */    
    class Scope extends MFWMetadata
    {
        /**
         * Bound lazily from the levelRef attribute by getLevelRef.
         */
        private IMetadata levelRef;
        /**
         * Filled once in the constructor; measures with no MeasureScope entry count as not
         * excluded.
         */
        final Map<IMeasure, MeasureScope> measureToMeasureScope; // restricted measures
        /**
         * Captured from the first handle at construction and returned by toString.
         */
        final String toString;
        
        /**
         * Reads the measureScope children of the first handle and keys each by its resolved
         * measure. Entries whose measure cannot be bound, or that refer to a dimension, are
         * dropped, and when two entries resolve to equal measures the later one replaces the
         * earlier.
         */
        Scope(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles)
        {
           super(mfwConnection, mfwHandles);
           MFWMultiRequestHandle[] measureScopeHandles = 
               queryHandles(mfwHandles[0], MFWModelRes.getInstance().RID_measureScope);
           
           toString = mfwHandles[0].toString();
           
           measureToMeasureScope = new HashMap<IMeasure, MeasureScope>(measureScopeHandles.length);
           for (MFWMultiRequestHandle handle: measureScopeHandles)
           {
               MeasureScope ms = new MeasureScope(getConnection(), new MFWMultiRequestHandle[] { handle });
               IMeasure measure = ms.getMeasure();
               if(measure != null)
               {
                   measureToMeasureScope.put(measure, ms);
               }
           }
        }

        IMetadata getLevelRef()
        {
            if(levelRef == null)
            {
                String levelId = queryValue(MFWModelRes.getInstance().RID_levelRef);
                levelRef = getConnection().bindMetadataReference(levelId);
            }
            return levelRef;
        }
        
        /**
         * The exclusion flag is read from the model on each call, which throws if the 'excluded'
         * attribute is missing.
         */
        boolean isMeasureInScopeExcluded(IMeasure measure)
        {
            if (measureToMeasureScope.containsKey(measure) == false)
            {
               return false;
            }
            return measureToMeasureScope.get(measure).isMeasureExcluded();
        }
        
        public String toString()
        {
            return toString;
        }
    }
    
    private class MeasureScope extends MFWMetadata
    {
        private IMeasure measure;
        MeasureScope(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles)
        {
           super(mfwConnection, mfwHandles);
        }
        
        /**
         * Caches only a successful lookup. When binding fails or the reference is a dimension,
         * null is returned and not stored, so a later call binds and logs again.
         */
        IMeasure getMeasure()
        {
            if (measure == null)
            {
                XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "3rdParty", LogLevel.WARN);   
                
                String measureId = queryValue(MFWModelRes.getInstance().RID_refobj);
                IMetadata metadata = null;
                try
                {
                    metadata = getConnection().bindMetadataReference(measureId);
                }
                catch(XQERuntimeException e)
                {
                    // Only a binding failure, matched by identity of the message key, is
                    // tolerated; any other runtime error propagates.
                    if(e.getMessageKey() ==  XQEMessageKeys.MD_MetadataBindingFailed)
                    {
                        logger.log("The model MeasureScope should refer to a valid measure");
                        return null;
                    }
                    else
                    {
                        throw e;
                    }
                }
                
                // A measure scope referring to a dimension is skipped
                if(metadata instanceof IDimension)
                {
                    logger.log("The model MeasureScope should refer to a measure, not a dimension");
                    return null;
                }
                
                measure = (IMeasure)metadata;
                // A null binding result is treated as an internal error rather than skipped.
                if (measure == null)
                {
                    throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                        "MeasureScope must have a 'refObj'");
                }                
            }
            return measure;
        }
        
        /**
         * Parsed with Boolean.parseBoolean, so only "true" in any letter case gives true, and any
         * other present value, such as "yes", gives false.
         */
        boolean isMeasureExcluded()
        {
            String isExcluded = queryValue(MFWModelRes.getInstance().RID_excluded);
            if(isExcluded == null)
            {
                throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                    "MeasureScope must have an 'excluded' attribute."); 
            }
            return Boolean.parseBoolean(isExcluded);
        }
        
        public String toString()
        {
            return getHandle().toString();
        }
    }
}
