/*
 * Models a cube inside a cube model and derives its measures, hierarchies, dimensions, aggregates
 * and cube-level settings from child metadata objects and element attributes. Many getters work
 * lazily: the first call resolves children or reads an attribute and caches the result in a field,
 * and later calls return new arrays built from the cached list. captureContents forces the
 * attribute reads and picks up security views and named sets before the DOM node is cleared, so
 * those values have to be captured first. The static nodesEqual compares two metadata trees
 * recursively while ignoring security-related children.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.exception.XQEMessageKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ROLAPMetaCube extends ROLAPMetaObject
{
    /**
     * Cached value of the "type" attribute; it stays null when the attribute is absent, so in that
     * case getType reads the attribute again on each call.
     */
    private String type = null;

    private static final int TWELVE = 12;
    private static final int MAX_MEMBER_CACHE_SIZE = 100000;
    private static final String TRUE = "true"; //$NON-NLS-1$

    /**
     * Set once at construction, in epoch milliseconds, and exposed by getCreated.
     */
    private long createDate = System.currentTimeMillis();
    private List<ROLAPMetaMeasure> measures = null;
    private List<ROLAPMetaHierarchy> hierarchies = null;
    private List<ROLAPMetaAggregateCube> aggregateCubes = null;
    private List<ROLAPMetaAggregateCube> userDefinedInMemoryAggregates = null;
    private String cubingServicesCompatibility = null;
    /**
     * Each captured flag records that its attribute has been read, so a null attribute value is
     * cached instead of being read again.
     */
    private boolean capturedCubingServicesCompatibility = false;
    private boolean removeNonExistentTuples = true;
    private boolean capturedRemoveNonExistentTuples = false;
    private String dbContainsDirtyData = null;
    private boolean capturedDbContainsDirtyData = false;
    private Map<String, ROLAPMetaView> securityViews = null;
    private List<ROLAPMetaNamedSet> namedSets = null;

    public ROLAPMetaCube()
    {
        super();
    }

    public long getCreated()
    {
        return createDate;
    }

    public ROLAPMetaMeasure[] getMeasures()
    {
        // Built once from the cube's facts child, which must exist. Every measure item, including
        // those inside folders, is resolved in order, and default-measure entries are left out.
        if( measures == null )
        {
            boolean hasVisibleMeasure = false;
            measures = new ArrayList<ROLAPMetaMeasure>();
            final ROLAPMetaCubeFacts facts = (ROLAPMetaCubeFacts) getFirstChildByType( ROLAPMetaCubeFacts.class );
            final List<ROLAPMetaObject> metaMeasures = facts.getAllNonFolderMetaMeasureItems();
            for( final ROLAPMetaObject obj : metaMeasures )
            {
                // Checked before the other branches so default-measure entries are skipped even if
                // they also match a later type.
                if( obj instanceof ROLAPMetaDefaultMeasureRef )
                {
                    continue;
                }
                else if( obj instanceof ROLAPMetaMeasureRef )
                {
                    // The reference is resolved against the first facts child of the parent cube
                    // model. A reference that resolves to nothing fails validation, and the error
                    // names both the reference and the cube.
                    final ROLAPMetaObject parent = getMeasureParent();
                    final ROLAPMetaMeasure meas = ((ROLAPMetaMeasureRef) obj).getMeasure( parent );
                    if( meas == null )
                    {
                        throw new ROLAPModelValidationException( XQEMessageKeys.ROL_InvalidMeasureReferenceInCube,
                                obj.getName(), getName() );
                    }
                    // Latches to true at the first visible measure, and later invisible measures
                    // cannot reset it.
                    if( !hasVisibleMeasure )
                    {
                        hasVisibleMeasure = meas.isVisible();
                    }
                    measures.add( meas );
                } // for a calc measure, we have no corresponding model object (no model measure with same name)
                else if( obj instanceof ROLAPMetaMeasure )
                {
                    if( !hasVisibleMeasure )
                    {
                        hasVisibleMeasure = ((ROLAPMetaMeasure) obj).isVisible();
                    }
                    measures.add( (ROLAPMetaMeasure) obj );
                }
            }
            // A cube whose measures are all hidden, or that has no measure items at all, is
            // rejected here.
            if( !hasVisibleMeasure )
            {
                throw new ROLAPModelValidationException( XQEMessageKeys.ROL_NoVisibleMeasuresInCube, getName() );
            }
        }
        return measures.toArray( new ROLAPMetaMeasure[0] );
    }

    public ROLAPMetaHierarchy[] getHierarchies()
    {
        if( hierarchies == null )
        {
            // Uses the inherited getHierarchies(ROLAPMetaObject) with this cube as the root and
            // caches the resulting list.
            hierarchies = getHierarchies( this );
        }
        return hierarchies.toArray( new ROLAPMetaHierarchy[0] );
    }

    // returns the in-database aggregates ordered by ascending ordinal
    public ROLAPMetaAggregateCube[] getAggregateCubes()
    {
        // Only in-database aggregate children are kept here; in-memory ones are served by
        // getUserDefinedInMemoryAggregates.
        if( aggregateCubes == null )
        {
            List<ROLAPMetaAggregateCube> aggCubes = new ArrayList<ROLAPMetaAggregateCube>();
            int ct = getChildCount();
            for( int i = 0; i < ct; i++ )
            {
                ROLAPMetaObject obj = getChild( i );
                if( obj instanceof ROLAPMetaAggregateCube )
                {
                    ROLAPMetaAggregateCube aggregateCube = (ROLAPMetaAggregateCube) obj;
                    if( aggregateCube.isInDatabaseAggregate() )
                    {
                        aggCubes.add( aggregateCube );
                    }
                }
            }
            List<ROLAPMetaAggregateCube> orderedAggregateCubes = new ArrayList<ROLAPMetaAggregateCube>();
            // Selection sort: each pass moves the lowest-ordinal cube to the ordered list. Because
            // the comparison is strict, ties keep child order, so ordinals 3, 1, 3 come out as 1,
            // then the first 3, then the second 3.
            while( aggCubes.size() > 0 )
            {
                ROLAPMetaAggregateCube lowerOrdinalAggrCube = aggCubes.get( 0 );
                for( ROLAPMetaAggregateCube aggregateCube : aggCubes )
                {
                    int ordinal = aggregateCube.getOrdinal();
                    if( ordinal < lowerOrdinalAggrCube.getOrdinal() )
                    {
                        lowerOrdinalAggrCube = aggregateCube;
                    }
                }
                aggCubes.remove( lowerOrdinalAggrCube );
                orderedAggregateCubes.add( lowerOrdinalAggrCube );
            }
            aggregateCubes = orderedAggregateCubes;
        }
        return aggregateCubes.toArray( new ROLAPMetaAggregateCube[0] );
    }

    public ROLAPMetaAggregateCube[] getUserDefinedInMemoryAggregates()
    {
        if( userDefinedInMemoryAggregates == null )
        {
            // Unlike getAggregateCubes, this list keeps the children's order and is not sorted by
            // ordinal.
            userDefinedInMemoryAggregates = new ArrayList<ROLAPMetaAggregateCube>();
            int ct = getChildCount();
            for( int i = 0; i < ct; i++ )
            {
                ROLAPMetaObject obj = getChild( i );
                if( obj instanceof ROLAPMetaAggregateCube )
                {
                    ROLAPMetaAggregateCube aggregateCube = (ROLAPMetaAggregateCube) obj;
                    if( aggregateCube.isInMemoryAggregate() )
                    {
                        userDefinedInMemoryAggregates.add( aggregateCube );
                    }
                }
            }
        }
        return userDefinedInMemoryAggregates.toArray( new ROLAPMetaAggregateCube[0] );
    }

    public void removeAggregateCubes( List<ROLAPMetaAggregateCube> invalidCubesToRemove )
    {
        // Acts only on the cached list, so it has an effect only after getAggregateCubes has run.
        // Later calls to getAggregateCubes then return the reduced list.
        if( aggregateCubes == null )
        {
            return;
        }
        aggregateCubes.removeAll( invalidCubesToRemove );
    }

    public String getDefaultMeasureName()
    {
        // Returns null when the facts child has no default-measure reference; the facts child
        // itself must exist.
        final ROLAPMetaCubeFacts facts = (ROLAPMetaCubeFacts) getFirstChildByType( ROLAPMetaCubeFacts.class );
        final String name = facts.getDefaultMeasureName();
        return name;
    }

    public ROLAPMetaObject getMeasureParent()
    {
        // The parent must be a ROLAPMetaCubeModel, otherwise the cast throws ClassCastException.
        // The first ROLAPMetaFacts child in child order wins, and the result is null when there is
        // none.
        final ROLAPMetaCubeModel cubeModel = (ROLAPMetaCubeModel) getParent(); // this is the cube model
        int childCount = cubeModel.getChildCount();

        for( int i = 0; i < childCount; i++ )
        {
            ROLAPMetaObject child = cubeModel.getChild( i );
            if( child instanceof ROLAPMetaFacts )
            {
                ROLAPMetaFacts facts = (ROLAPMetaFacts) child;
                return facts;
            }
        }
        return null;
    }

    @Override
    public void captureContents()
    {
        // The lazy getters below are called only for their side effect of caching attribute values
        // before clearDOMNode runs.
        super.captureContents();
        collectNames();
        collectDescriptions();
        collectComplete();
        getType();
        getCubingServicesCompatibility();
        getDbContainsDirtyData();
        isRemoveNonExistentTuplesEnabled();
        clearDOMNode();
        // Security views and named sets are looked up as children named after the simple class
        // name. When they are absent, their fields stay null and their getters return null.
        ROLAPMetaObject obj = getChild( ROLAPMetaSecurity.class.getSimpleName() );
        if( obj != null && obj instanceof ROLAPMetaSecurity )
        {
            securityViews = ((ROLAPMetaSecurity) obj).getSecurityViews();
        }
        ROLAPMetaObject metaNamedSets = getChild( ROLAPMetaNamedSets.class.getSimpleName() );
        if( metaNamedSets != null && metaNamedSets instanceof ROLAPMetaNamedSets )
        {
            namedSets = ((ROLAPMetaNamedSets) metaNamedSets).getNamedSets();
        }
    }

    /**
     * Returns null when no dimension reference matches both the name and the category of dim, or
     * when the matching reference has no default hierarchy. The name and category of dim must not
     * be null.
     */
    public ROLAPMetaHierarchy getDefaultHierarchy( ROLAPMetaDimension dim )
    {
        ROLAPMetaCubeDimensionRef foundDimensionRef = null;
        for( ROLAPMetaObject obj : getChildren() )
        {
            if( !(obj instanceof ROLAPMetaCubeDimensionRef) )
            {
                continue;
            }
            String dimName = dim.getName();
            String dimCatagory = dim.getCategory();
            final ROLAPMetaCubeDimensionRef dimRef = (ROLAPMetaCubeDimensionRef) obj;
            if( dimName.equals( dimRef.getName() ) && dimCatagory.equals( dimRef.getDimensionCategory() ) )
            {
                foundDimensionRef = dimRef;
                break;
            }
        }
        ROLAPMetaHierarchy defaultHierarchy = null;
        if( foundDimensionRef != null )
        {
            defaultHierarchy = foundDimensionRef.getDefaultHierarchy();
        }
        return defaultHierarchy;
    }

    /**
     * Not cached: each call walks the children and resolves every cube dimension reference, in
     * child order.
     */
    public ROLAPMetaDimension[] getDimensions()
    {
        List<ROLAPMetaDimension> dimList = new ArrayList<ROLAPMetaDimension>();
        for( ROLAPMetaObject obj : getChildren() )
        {
            if( (obj instanceof ROLAPMetaCubeDimensionRef) )
            {
                ROLAPMetaCubeDimensionRef dimRef = (ROLAPMetaCubeDimensionRef) obj;
                ROLAPMetaDimension dim = dimRef.getDimension();
                dimList.add( dim );
            }
        }
        return dimList.toArray( new ROLAPMetaDimension[dimList.size()] );
    }

    public ROLAPMetaHierarchy[] getHierarchies( ROLAPMetaDimension dim )
    {
        List<ROLAPMetaHierarchy> hier = new ArrayList<ROLAPMetaHierarchy>();
        String dimName = dim.getName();
        String dimCategory = dim.getCategory();
        for( ROLAPMetaObject obj : getChildren() )
        {
            if( (obj instanceof ROLAPMetaCubeDimensionRef) )
            {
                ROLAPMetaCubeDimensionRef dimRef = (ROLAPMetaCubeDimensionRef) obj;
                // Unlike getDefaultHierarchy, every matching reference contributes its
                // hierarchies, so duplicate references add their hierarchies more than once.
                if( dimName.equals( dimRef.getName() ) && dimCategory.equals( dimRef.getDimensionCategory() ) )
                {
                    hier.addAll( getHierarchies( dimRef ) );
                }

            }
        }
        return hier.toArray( new ROLAPMetaHierarchy[hier.size()] );
    }

    public boolean isCubingServicesCompatible()
    {
        // The comparison ignores case, and a missing attribute yields null and therefore false;
        // isDbContainsDirtyData works the same way.
        final String comp = getCubingServicesCompatibility();
        return TRUE.equalsIgnoreCase( comp );
    }

    public String getCubingServicesCompatibility()
    {
        if( !capturedCubingServicesCompatibility )
        {
            cubingServicesCompatibility = captureAttribute( "cubingServicesCompatibility" ); //$NON-NLS-1$
            capturedCubingServicesCompatibility = true;
        }
        return cubingServicesCompatibility;
    }

    public boolean isRemoveNonExistentTuplesEnabled()
    {
        if( !capturedRemoveNonExistentTuples )
        {
            final String removeNonExistentTuplesStr = captureAttribute( "removeNonExistentTuples" ); //$NON-NLS-1$
            // An absent attribute means enabled. Any present value other than "true" in any case,
            // such as "yes", gives false through Boolean.valueOf.
            if( removeNonExistentTuplesStr == null )
            {
                removeNonExistentTuples = true;
            }
            else
            {
                removeNonExistentTuples = Boolean.valueOf( removeNonExistentTuplesStr );
            }
            capturedRemoveNonExistentTuples = true;
        }
        return removeNonExistentTuples;
    }

    public Map<String, ROLAPMetaView> getSecurityViews()
    {
        return securityViews;
    }

    public List<ROLAPMetaNamedSet> getNamedSets()
    {
        return namedSets;
    }

    public boolean isDbContainsDirtyData()
    {
        final String comp = getDbContainsDirtyData();
        return TRUE.equalsIgnoreCase( comp );
    }

    public String getDbContainsDirtyData()
    {
        if( !capturedDbContainsDirtyData )
        {
            dbContainsDirtyData = captureAttribute( "dbContainsDirtyData" ); //$NON-NLS-1$
            capturedDbContainsDirtyData = true;
        }
        return dbContainsDirtyData;
    }

    public String getFactTransactionIDQueryItem()
    {
        String queryItem = null;
        // Returns null when the cube has no fact transaction ID child.
        final ROLAPMetaFactTransactionId factTIDElement = (ROLAPMetaFactTransactionId) this
                .getFirstChildByType( ROLAPMetaFactTransactionId.class );
        if( factTIDElement != null )
        {
            queryItem = factTIDElement.getQueryItem();
        }
        return queryItem;
    }

    public boolean isNearRealTimeCube()
    {
        final String factTransactionIDQueryItem = getFactTransactionIDQueryItem();
        // A query item that is present but empty does not make the cube near real time.
        return factTransactionIDQueryItem != null && factTransactionIDQueryItem.length() > 0;
    }

    /**
     * Compares two metadata trees by class, name, type/locales and children, ignoring security elements.
     */
    public static boolean nodesEqual( ROLAPMetaObject left, ROLAPMetaObject right )
    {
        // Classes are compared by name, so once the types match, the casts of right below cannot
        // fail.
        if( !left.getClass().getName().equals( right.getClass().getName() ) )
        {
            return false;
        }
        // Names match when both are null or when they are equal by equals; the reference test
        // first covers the case where both are null.
        if( left.getName() != right.getName() )
        {
            if( left.getName() == null || !left.getName().equals( right.getName() ) )
            {
                return false;
            }
        }
        // Dimension types, attribute locales and level types use the same null-tolerant comparison
        // as names.
        if( left instanceof ROLAPMetaDimension )
        {
            if( ((ROLAPMetaDimension) left).getType() != ((ROLAPMetaDimension) right).getType() )
            {
                if( ((ROLAPMetaDimension) left).getType() == null
                        || !((ROLAPMetaDimension) left).getType().equals( ((ROLAPMetaDimension) right).getType() ) )
                {
                    return false;
                }
            }
        }
        if( left instanceof ROLAPMetaAttribute )
        {
            if( ((ROLAPMetaAttribute) left).getLocales() != ((ROLAPMetaAttribute) right).getLocales() )
            {
                if( ((ROLAPMetaAttribute) left).getLocales() == null
                        || !((ROLAPMetaAttribute) left).getLocales().equals(
                                ((ROLAPMetaAttribute) right).getLocales() ) )
                {
                    return false;
                }
            }
        }
        if( left instanceof ROLAPMetaLevel )
        {
            if( ((ROLAPMetaLevel) left).getType() != ((ROLAPMetaLevel) right).getType() )
            {
                if( ((ROLAPMetaLevel) left).getType() == null
                        || !((ROLAPMetaLevel) left).getType().equals( ((ROLAPMetaLevel) right).getType() ) )
                {
                    return false;
                }
            }
        }
        // using the child count to check for children equality would be wrong due to security elements and the like.
        List<ROLAPMetaObject> childListL = sanitizeChildList( left.getChildren() );
        // Both lists are fresh copies with security elements removed and child order kept, so the
        // walk below compares children by position.
        List<ROLAPMetaObject> childListR = sanitizeChildList( right.getChildren() );
        if( childListL.size() != childListR.size() )
        {
            return false;
        }
        final Iterator<ROLAPMetaObject> leftIt = childListL.iterator();
        final Iterator<ROLAPMetaObject> rightIt = childListR.iterator();
        while( leftIt.hasNext() && rightIt.hasNext() )
        {
            // Recursion depth follows the depth of the tree, and the first pair that differs ends
            // the comparison.
            if( !nodesEqual( leftIt.next(), rightIt.next() ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list in the original order; a null child list yields an empty list.
     */
    private static List<ROLAPMetaObject> sanitizeChildList( List<ROLAPMetaObject> origChildren )
    {
        List<ROLAPMetaObject> children = new ArrayList<ROLAPMetaObject>();
        if( origChildren != null )
        {
            for( ROLAPMetaObject child : origChildren )
            {
                if( child instanceof ROLAPMetaSecurity || child instanceof ROLAPMetaSecurityRules
                        || child instanceof ROLAPMetaViews || child instanceof ROLAPMetaView
                        || child instanceof ROLAPMetaSecurityDimensionRef || child instanceof ROLAPMetaRuleRef )
                {
                    // security elements are skipped
                }
                else
                {
                    children.add( child );
                }
            }
        }
        return children;
    }

    public String getType()
    {
        if( type == null )
        {
            type = captureAttribute( "type" ); //$NON-NLS-1$
        }
        return type;
    }

    public boolean isValidateCube()
    {
        boolean bIsValidateCube = false;

        // Reads the field directly rather than calling getType, so it answers false until getType
        // has run, as captureContents does. The match ignores case.
        if( type != null && type.equalsIgnoreCase( "validate" ) ) //$NON-NLS-1$
        {
            bIsValidateCube = true;
        }
        return bIsValidateCube;
    }

}
