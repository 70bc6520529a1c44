/*
 * Converts each tuple of one XMLA result-set axis into an engine Tuple of provider Members, one
 * tuple per nextImpl call. The constructor sorts every hierarchy's returned properties into a
 * HierarchyPropertyCache by unqualified name. convertXMLAMember then reads those slots for each
 * XMLA member and resolves its level through determineLevel and getDimension against the cube
 * metadata. Converted members are shared through the result set's member cache, keyed by unique
 * name. releaseImpl drops the property caches, so conversion only works before release.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.olap.common.MSASCommonMemberTypes;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAMember;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLATuple;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * XMLA-specific implementation of the generic axis iterator.<br>
 * <br>
 * Each tuple of the XMLA axis is converted into a tuple of provider members. The properties
 * returned for every hierarchy of the axis are cached once and then mapped onto the member
 * properties.
 */
final class XMLAAxisIterator extends ProviderIteratorBase
{

    /**
     * The Axis being intepretted by this iterator.
     */
    private final XMLADataset.Axis axis;

    /**
     * Supplies the cube used for level, dimension and rollup lookups, and owns the member cache
     * that convertXMLAMember reads and fills.
     */
    private final XMLACubeResultSet xmlaResultSet;

    /**
     * Fetched once from the connection; only getDimension consults it, to decide whether a
     * hierarchy unique name may be looked up directly as a dimension.
     */
    private final XMLACapabilities capabilities;

    /**
     * The properties of each hierarchy of the axis, indexed by hierarchy ordinal.
     */
    private final HierarchyPropertyCache[] propertyCaches;

    /**
     * Guards releaseImpl so its body runs at most once, even if release is called repeatedly or
     * from several threads at the same time.
     */
    private final AtomicBoolean released = new AtomicBoolean( false );

    /**
     * When true, every converted member gets COMPUTED rollup without any dimension lookup; the
     * constructor sets it to false.
     */
    private boolean forceRollupToComputed;

    /**
     * Constructor
     * 
     * @param theResultSet The XMLA DataProvider's ResultSet.
     * @param theDataContext The Data Context for the iterator.
     * @param theNodeId The iterator node id
     * @param theAxis The Axis to iterate over.
     */
    XMLAAxisIterator( final XMLACubeResultSet theResultSet, final XDataContext theDataContext,
        final Integer theNodeId, final XMLADataset.Axis theAxis )
    {
        // The base class supplies currentIndex, which nextImpl advances.
        super( theResultSet, theDataContext, theNodeId );
        xmlaResultSet = theResultSet;
        forceRollupToComputed = false;
        // Read once here rather than on each dimension lookup.
        capabilities = theResultSet.getConnection().getCapabilities();
        axis = theAxis;
        // Create all the XMLA specific properties.
        propertyCaches = new HierarchyPropertyCache[theAxis.getAxisInfo().numHierarchies()];
        // Must run after axis and propertyCaches are assigned, because it reads the axis info and
        // fills the array slot by slot.
        this.cacheHierarchyProperties();
    }

    @Override
    public Object nextImpl()
    {

        final ITupleSet tupleSet = axis.getTupleSet();
        // Returns null to end iteration once the next index would fall past the last tuple. For
        // example, with 3 tuples and currentIndex 2, the check 2 + 1 >= 3 ends it.
        if ( currentIndex + 1 >= tupleSet.size() )
        {
            return null;
        }

        // The pre-increment advances currentIndex before the lookup, so afterwards it holds the
        // index of the tuple being returned.
        final XMLATuple xmlaTuple = tupleSet.get( (int) ++currentIndex );
        final IMember[] members = new IMember[xmlaTuple.size()];
        for ( int i = 0; i < members.length; i++ )
        {
            // Positions are kept, so member i of the result is the conversion of XMLA member i. An
            // XMLAException from conversion aborts the whole tuple.
            members[i] = convertXMLAMember( xmlaTuple.getMember( i ) );
        }
        return new Tuple( members );
    }

    @Override
    public void releaseImpl()
    {

        // compareAndSet flips the flag and succeeds only for the first caller; every later call
        // returns here without doing anything.
        if ( !released.compareAndSet( false, true ) )
        {
            return;
        }

        if ( XMLALog.isOn( "DataQuery", LogLevel.INFO ) )
        {
            XMLALog.getLogger( "DataQuery" ).log( LogLevel.INFO,
                "Releasing XMLAAxisIterator." ); //$NON-NLS-1$
        }

        // Drops the per-hierarchy caches. Any conversion attempted after this would find a null
        // cache.
        for ( int i = 0; i < propertyCaches.length; i++ )
        {
            propertyCaches[i] = null;
        }
    }

    /**
     * Translates the XMLA representation of an XMLA Member into an XQE Member. Finds or creates the
     * Data Provider Member and then builds all the requested properties.
     * 
     * @param xmlaMember The XMLAMember object that represents the <Member> element within the Source
     *            Hierarchy.
     * @return Returns the Provider Member.
     * @throws XMLAException If there is a problem.
     */
    private IMember convertXMLAMember( final XMLAMember xmlaMember )
    {
        final XMLADataset.HierarchyInfo hierInfo = xmlaMember.getHierarchyInfo();
        // The hierarchy ordinal is used as the array index, which relies on
        // cacheHierarchyProperties having filled slot i from axis hierarchy i.
        final HierarchyPropertyCache propCache = propertyCaches[hierInfo.getOrdinal()];
        final ICube cube = xmlaResultSet.getCube();

        // MEMBER_UNIQUE_NAME is mandatory. throwMissingHierarchyProperty always throws, so the
        // lookup below never sees a missing slot.
        if ( null == propCache.getMemberUniqueNameProp() )
        {
            // No MEMBER_UNIQUE_NAME property was returned in the
            // result set
            throwMissingHierarchyProperty( hierInfo.getName(), "MEMBER_UNIQUE_NAME" );
        }

        final XMLAValue munValue = xmlaMember.getProperty( propCache.getMemberUniqueNameProp() );
        // A slot can exist while the individual member's value is null; that case fails the same
        // way as a missing property.
        if ( munValue.isNull() )
        {
            // NULL value returned for a MEMBER_UNIQUE_NAME
            throwMissingHierarchyProperty( hierInfo.getName(), "MEMBER_UNIQUE_NAME" );
        }

        // Reuse a member already converted for this unique name.
        Member member = (Member) xmlaResultSet.getCachedMember( munValue.getString() );
        // A hit returns the same Member object already produced for this unique name, even by an
        // earlier tuple, and skips all property mapping below.
        if ( null != member )
        {
            return member;
        }

        // MEMBER_UNIQUE_NAME is the absolute must have and its a true unique
        // name,
        // but we might also have other properties to set
        member = new Member();
        member.setUniqueName( munValue.getString() );
        // The connection comes from the cube, not from the iterator's data context.
        member.setConnection( xmlaResultSet.getCube().getConnection() );

        if ( null != propCache.getMemberNameProp() )
        {
            final XMLAValue memberNameValue = xmlaMember.getProperty( propCache.getMemberNameProp() );
            if ( !memberNameValue.isNull() )
            {
                member.setName( memberNameValue.getString() );
            }
        }

        if ( null != propCache.getMemberCaptionProp() )
        {
            final XMLAValue memberCaptionValue =
                xmlaMember.getProperty( propCache.getMemberCaptionProp() );
            if ( !memberCaptionValue.isNull() )
            {
                member.setCaption( memberCaptionValue.getString() );
            }
        }

        // The two fallbacks run in this order, so a member with only a caption gets name =
        // caption, and a member with only a name gets caption = name. If neither was returned,
        // both stay null.
        if ( null == member.getName() )
        {
            // Fall back to the caption.
            member.setName( member.getCaption() );
        }

        if ( null == member.getCaption() )
        {
            // Fall back to the name.
            member.setCaption( member.getName() );
        }

        if ( null != propCache.getDescriptionProp() )
        {
            final XMLAValue descriptionValue = xmlaMember.getProperty( propCache.getDescriptionProp() );
            if ( !descriptionValue.isNull() )
            {
                member.setDescription( descriptionValue.getString() );
            }
        }

        if ( null != propCache.getChildrenCardinalityProp() )
        {
            final XMLAValue childrenCardinalityValue =
                xmlaMember.getProperty( propCache.getChildrenCardinalityProp() );
            if ( !childrenCardinalityValue.isNull() )
            {
                // Cardinality is copied only when the server returned it; otherwise the member
                // keeps whatever default Member has.
                member.setChildrenCardinality( childrenCardinalityValue.getInteger() );
            }
        }

        // LEVEL_NUMBER is mandatory like MEMBER_UNIQUE_NAME. The level must be set before the
        // custom-property and business-key steps, which both call member.getLevel().
        if ( null == propCache.getLevelNumberProp() )
        {
            // No LEVEL_NUMBER property was returned in the result set
            throwMissingHierarchyProperty( hierInfo.getName(), "LEVEL_NUMBER" );
        }
        else
        {
            final XMLAValue levelNumberValue = xmlaMember.getProperty( propCache.getLevelNumberProp() );

            if ( levelNumberValue.isNull() )
            {
                throwMissingHierarchyProperty( hierInfo.getName(), "LEVEL_NUMBER" );
            }

            // The level number is a depth within the hierarchy named by hierInfo, resolved against
            // the cube metadata.
            final ILevel level =
                determineLevel( hierInfo.getName(), levelNumberValue.getInteger().intValue() );
            // An unresolved level number becomes an XMLAException carrying the number and the
            // hierarchy name.
            if ( null == level )
            {
                throw new XMLAException( XMLAMessageKeys.MET_CANNOT_RESOLVE_LEVEL_NUMBER,
                    levelNumberValue.getInteger().toString(), hierInfo.getName() );
            }
            member.setLevel( level );
        }

        if ( null != propCache.getParentUniqueNameProp() )
        {
            final XMLAValue parentUniqueNameValue =
                xmlaMember.getProperty( propCache.getParentUniqueNameProp() );
            if ( !parentUniqueNameValue.isNull() )
            {
                member.setParentUniqueName( parentUniqueNameValue.getString() );
            }
        }

        if ( null != propCache.getParentLevelProp() )
        {
            final XMLAValue parentLevelValue = xmlaMember.getProperty( propCache.getParentLevelProp() );
            if ( !parentLevelValue.isNull() )
            {
                // The parent level is stored as a raw number; unlike LEVEL_NUMBER, it is not
                // resolved to a level object.
                member.setParentLevelNumber( parentLevelValue.getInteger() );
            }
        }

        if ( null != propCache.getParentCountProp() )
        {
            final XMLAValue parentCountValue = xmlaMember.getProperty( propCache.getParentCountProp() );
            if ( !parentCountValue.isNull() )
            {
                member.setNumberOfParents( parentCountValue.getInteger() );
            }
        }

        if ( null != propCache.getMemberTypeProp() )
        {
            final XMLAValue memberTypeValue = xmlaMember.getProperty( propCache.getMemberTypeProp() );
            if ( !memberTypeValue.isNull() )
            {
                // The server's integer member-type code is mapped to MemberTypeEnum by the shared
                // MSAS mapping.
                final MemberTypeEnum memberType =
                    MSASCommonMemberTypes.convertIntToMemberType( memberTypeValue.getInteger() );
                member.setType( memberType );
            }
        }

        // The member key is stored both under MEMBER_KEY and under its full property name.
        if ( null != propCache.getMemberKeyProp() )
        {
            final XMLAValue memberKeyPropXMLAValue = xmlaMember.getProperty( propCache.getMemberKeyProp() );
            if ( !memberKeyPropXMLAValue.isNull() )
            {
                // The key uses the untyped default conversion, since no level property data type
                // is consulted here.
                final Value memberKeyPropValue = XMLAValueConverter.convert( memberKeyPropXMLAValue );
                member.setProperty( "MEMBER_KEY", memberKeyPropValue );
                member.setProperty( propCache.getMemberKeyProp().getFullName(), memberKeyPropValue );
            }
        }

        // Do the custom properties.
        for ( final XMLAPropertyInfo propInfo : propCache.getCustomProps() )
        {
            final XMLAValue value = xmlaMember.getProperty( propInfo );
            // The level's metadata is looked up by the XMLA property's full name, to find a
            // declared data type for the conversion.
            final IProperty prop = member.getLevel().getMemberProperty( propInfo.getFullName() );
            if ( !value.isNull() )
            {
                // When the level declares the property, the value is converted to its declared
                // data type; otherwise the default conversion applies. Null values are skipped, so
                // the property stays unset.
                if ( null != prop )
                {
                    member.setProperty( propInfo.getFullName(),
                        XMLAValueConverter.convert( value, prop.getDataType() ) );
                }
                else
                {
                    member.setProperty( propInfo.getFullName(), XMLAValueConverter.convert( value ) );
                }
            }
        }

        // Finds the level property whose role is the business key, then reads the XMLA property
        // with the same unique name. If the hierarchy returned no such property, the business key
        // stays unset.
        final IProperty businessKeyProp =
            MetadataUtil.getPropertyByRole( member.getLevel(), RoleTypeEnum.BUSINESS_KEY.toV5Keyword() );
        if ( null != businessKeyProp )
        {
            final XMLAPropertyInfo propInfo = hierInfo.propertyFromName( businessKeyProp.getUniqueName() );
            if ( null != propInfo )
            {
                final XMLAValue value = xmlaMember.getProperty( propInfo );
                member.setBusinessKey( XMLAValueConverter.convert( value ) );
            }
        }

        // Members of account and scenario dimensions are computed; all others roll up.
        if ( forceRollupToComputed )
            member.setRollupType( RollupTypeEnum.COMPUTED );
        else
        {
            // The rollup type depends only on the member's dimension type.
            final IHierarchy hier = cube.getHierarchy( hierInfo.getName() );
            final IDimension dim = hier.getDimension();
            final DimensionTypeEnum dimType = dim.getType();

            // For example, a member of an ACCOUNT dimension gets COMPUTED, while one of a standard
            // or time dimension gets ROLLUP.
            if ( ( dimType == DimensionTypeEnum.ACCOUNT ) || ( dimType == DimensionTypeEnum.SCENARIO ) )
            {
                member.setRollupType( RollupTypeEnum.COMPUTED );
            }
            else
                member.setRollupType( RollupTypeEnum.ROLLUP );
        }

        // The member is cached only after it is fully built. Any exception above leaves nothing
        // cached for this unique name.
        xmlaResultSet.putCachedMember( member );
        return member;
    }

    /**
     * Uses the hun of the hierarchy to find the level at the given level number.
     * 
     * @param hun The hierarchy unique name of the dimension to search in.
     * @param levelNumber The level depth.
     * @return Returns found the level (or null if not found).
     */
    private ILevel determineLevel( final String hun, final int levelNumber )
    {
        final ICube cube = xmlaResultSet.getCube();
        IHierarchy aHierarchy = null;

        // getDimension throws XMLAException when it cannot resolve the name, so failures usually
        // surface from there.
        final IDimension aDimension = getDimension( hun, cube );
        if ( aDimension == null )
        {
            return null;
        }

        // When the dimension has no hierarchy under this unique name, its default hierarchy is
        // used instead. For example, the name may have matched the dimension itself.
        aHierarchy = aDimension.getHierarchy( hun );
        if ( aHierarchy == null )
        {
            aHierarchy = aDimension.getDefaultHierarchy();
        }

        // Levels are addressed by depth number, the value taken from LEVEL_NUMBER.
        final ILevel level = aHierarchy.getLevel( levelNumber );
        // The message is built only when TRACE is enabled, so the string work costs nothing
        // otherwise.
        if ( XMLALog.isOn( "DataQuery", LogLevel.TRACE ) )
        {
            final StringBuilder logBuf = new StringBuilder();
            logBuf.append( "Level " ).append( level.getUniqueName() ).append( //$NON-NLS-1$
                " found in hierarchy " ).append( //$NON-NLS-1$
                hun ).append( " at level number " ).append( //$NON-NLS-1$
                levelNumber );
            XMLALog.getLogger( "DataQuery" ).log( LogLevel.TRACE, logBuf.toString() );
        }

        return level;
    }

    /**
     * @param hun The requested dimension's hierarchy unique name.
     * @param cube The cube to find the dimension in.
     * @return IDimension
     */
    private IDimension getDimension( final String hun, final ICube cube )
    {
        IDimension aDimension = null;
        // A direct lookup is attempted only when the server reports that it can return hierarchies
        // as dimensions; otherwise the name is parsed below.
        if ( capabilities.canReturnHierarchiesAsDimensions() )
        {
            // See if there are any dimension matches first.
            aDimension = cube.getDimension( hun );
        }

        if ( aDimension == null )
        {
            // Derive the dimension from the hierarchy unique name, or search the dimensions for
            // the hierarchy.

            try
            {
                // The hierarchy unique name is split into its parts so the dimension can be
                // derived from it.
                final String[] parts = UniqueNameParser.parse( hun, 2 );
                // For a multi-part name such as [Time].[Fiscal], the first part names the
                // dimension, and createUniqueName turns it back into a unique name for the cube
                // lookup.
                if ( parts.length > 1 )
                {
                    // The first part is the dimension's name.
                    final String dunPart = parts[0];
                    aDimension = cube.getDimension( UniqueNameGenerator.createUniqueName( dunPart ) );
                }
                else if ( parts.length == 1 )
                {
                    // A single-part name has no dimension prefix, so each dimension is scanned and
                    // the first one owning a hierarchy with that unique name wins.
                    for ( final IDimension d : cube.getDimensions() )
                    {
                        final IHierarchy aHierarchy = d.getHierarchy( hun );
                        if ( null != aHierarchy )
                        {
                            aDimension = d;
                            break;
                        }
                    }
                }
            }
            catch ( final UniqueNameParserException e )
            {
                if ( XMLALog.isOn( "DataQuery", LogLevel.ERROR ) )
                {
                    XMLALog.getLogger( "DataQuery" ).log( LogLevel.ERROR,
                        "Unable to resolve the dimension and hierarchy for HUN " + hun );
                }
                // A parse failure is rethrown as XMLAException with the parser exception as its
                // cause.
                throw new XMLAException( XMLAMessageKeys.MET_CANNOT_RESOLVE_HUN, e, hun );
            }

            // This covers a parse result with no parts, a prefix naming no dimension, and a scan
            // that found no owner.
            if ( aDimension == null )
            {
                if ( XMLALog.isOn( "DataQuery", LogLevel.ERROR ) )
                {
                    XMLALog.getLogger( "DataQuery" ).log( LogLevel.ERROR,
                        "Unable to resolve the dimension for HUN " + hun );
                }
                throw new XMLAException( XMLAMessageKeys.MET_CANNOT_RESOLVE_HUN, hun );
            }

        }
        // Returns a non-null dimension; every unresolved path above throws instead.
        return aDimension;
    }

    /**
     * Gather the properties of the hierarchies available for each dimension in this axis.
     */
    private void cacheHierarchyProperties()
    {

        // Fills propertyCaches slot i from hierarchy i of the axis, which is the ordinal-to-index
        // mapping that convertXMLAMember relies on.
        final XMLADataset.AxisInfo axisInfo = axis.getAxisInfo();
        for ( int i = 0; i < axisInfo.numHierarchies(); i++ )
        {
            final XMLADataset.HierarchyInfo hierInfo = axisInfo.getHierarchy( i );
            final XMLAPropertyInfo[] properties = hierInfo.getProperties();
            // Every hierarchy gets a cache even if it returned no properties. Its slots then stay
            // null, and conversion fails on the missing MEMBER_UNIQUE_NAME.
            propertyCaches[i] = new HierarchyPropertyCache( hierInfo );
            for ( final XMLAPropertyInfo propInfo : properties )
            {
                // Matching uses the unqualified name, so a property is recognised whatever
                // qualifier the server puts on it. If a name repeats, the last one wins its slot.
                final String unqualifiedName = propInfo.getUnqualifiedName();
                if ( "CHILDREN_CARDINALITY".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setChildrenCardinalityProp( propInfo );
                }
                else if ( "DESCRIPTION".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setDescriptionProp( propInfo );
                }
                else if ( "LEVEL_NUMBER".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setLevelNumberProp( propInfo );
                }
                else if ( "LEVEL_UNIQUE_NAME".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setLevelUniqueNameProp( propInfo );
                }
                else if ( "MEMBER_NAME".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setMemberNameProp( propInfo );
                }
                else if ( "MEMBER_CAPTION".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setMemberCaptionProp( propInfo );
                }
                else if ( "MEMBER_TYPE".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setMemberTypeProp( propInfo );
                }
                else if ( "MEMBER_UNIQUE_NAME".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setMemberUniqueNameProp( propInfo );
                }
                else if ( "PARENT_COUNT".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setParentCountProp( propInfo );
                }
                else if ( "PARENT_LEVEL".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setParentLevelProp( propInfo );
                }
                else if ( "PARENT_UNIQUE_NAME".equals( unqualifiedName ) )
                {
                    propertyCaches[i].setParentUniqueNameProp( propInfo );
                }
                else if ( "MEMBER_KEY".equals( unqualifiedName ) )
                {
                    // MEMBER_KEY gets its own slot, so it never reaches the custom list and is not
                    // converted a second time.
                    propertyCaches[i].setMemberKeyProp( propInfo );
                }
                else
                {
                    // Anything else is considered to be a Custom Property.
                    propertyCaches[i].getCustomProps().add( propInfo );
                }
            }
        }
    }

    // // Throwing methods // //

    /**
     * @param hierarchyName Name of the hierarchy missing its property.
     * @param propertyName Name of the property missing from the hierarchy.
     * @throws XMLAException Every Time.
     */
    private static void throwMissingHierarchyProperty( final String hierarchyName,
        final String propertyName ) throws XMLAException
    {
        // Always throws, naming both the missing property and the hierarchy.
        throw new XMLAException( XMLAMessageKeys.MET_MISSING_HIERARCHY_PROP, propertyName,
            hierarchyName );
    }

    /**
     * Holds, for one axis hierarchy, the XMLA property descriptor behind each standard member
     * property. A slot left null means the server did not return that property; conversion then
     * skips it, or throws for MEMBER_UNIQUE_NAME and LEVEL_NUMBER.
     */
    private static final class HierarchyPropertyCache
    {

        private final XMLADataset.HierarchyInfo hierarchy;
        /**
         * Holds, in server order, the properties that matched no standard name. The list is
         * returned by reference, and cacheHierarchyProperties appends to it directly.
         */
        private final List<XMLAPropertyInfo> customProps = new ArrayList<XMLAPropertyInfo>();

        /**
         * The standard slots start null and are filled by name in cacheHierarchyProperties.
         */
        private XMLAPropertyInfo childrenCardinalityProp = null;
        private XMLAPropertyInfo descriptionProp = null;
        private XMLAPropertyInfo levelNumberProp = null;
        private XMLAPropertyInfo lunProp = null;
        private XMLAPropertyInfo memberNameProp = null;
        private XMLAPropertyInfo memberCaptionProp = null;
        private XMLAPropertyInfo memberTypeProp = null;
        private XMLAPropertyInfo memberUniqueNameProp = null;
        private XMLAPropertyInfo memberOrdinalProp = null;
        private XMLAPropertyInfo parentCountProp = null;
        private XMLAPropertyInfo parentLevelProp = null;
        private XMLAPropertyInfo parentUniqueNameProp = null;
        private XMLAPropertyInfo memberKeyProp = null;

        /**
         * Constructor
         * 
         * @param theHierarchy The hierarchy info of which to cache the properties.
         */
        HierarchyPropertyCache( final XMLADataset.HierarchyInfo theHierarchy )
        {

            hierarchy = theHierarchy;
        }

        public XMLADataset.HierarchyInfo getHierarchy()
        {

            return hierarchy;
        }

        public List<XMLAPropertyInfo> getCustomProps()
        {

            return customProps;
        }

        public XMLAPropertyInfo getChildrenCardinalityProp()
        {

            return childrenCardinalityProp;
        }

        public XMLAPropertyInfo getDescriptionProp()
        {

            return descriptionProp;
        }

        public XMLAPropertyInfo getLevelNumberProp()
        {

            return levelNumberProp;
        }

        public XMLAPropertyInfo getLevelUniqueNameProp()
        {

            return lunProp;
        }

        public XMLAPropertyInfo getMemberNameProp()
        {

            return memberNameProp;
        }

        public XMLAPropertyInfo getMemberCaptionProp()
        {

            return memberCaptionProp;
        }

        public XMLAPropertyInfo getMemberTypeProp()
        {

            return memberTypeProp;
        }

        public XMLAPropertyInfo getMemberUniqueNameProp()
        {

            return memberUniqueNameProp;
        }

        public XMLAPropertyInfo getMemberOrdinalProp()
        {

            return memberOrdinalProp;
        }

        public XMLAPropertyInfo getParentCountProp()
        {

            return parentCountProp;
        }

        public XMLAPropertyInfo getParentLevelProp()
        {

            return parentLevelProp;
        }

        public XMLAPropertyInfo getParentUniqueNameProp()
        {

            return parentUniqueNameProp;
        }

        public XMLAPropertyInfo getMemberKeyProp()
        {

            return memberKeyProp;
        }

        public void setChildrenCardinalityProp( final XMLAPropertyInfo theChildrenCardinalityProp )
        {

            childrenCardinalityProp = theChildrenCardinalityProp;
        }

        public void setDescriptionProp( final XMLAPropertyInfo theDescriptionProp )
        {

            descriptionProp = theDescriptionProp;
        }

        public void setLevelNumberProp( final XMLAPropertyInfo theLevelNumberProp )
        {

            levelNumberProp = theLevelNumberProp;
        }

        public void setLevelUniqueNameProp( final XMLAPropertyInfo theLUNProp )
        {

            lunProp = theLUNProp;
        }

        public void setMemberNameProp( final XMLAPropertyInfo theMemberNameProp )
        {

            memberNameProp = theMemberNameProp;
        }

        public void setMemberCaptionProp( final XMLAPropertyInfo theMemberCaptionProp )
        {

            memberCaptionProp = theMemberCaptionProp;
        }

        public void setMemberTypeProp( final XMLAPropertyInfo theMemberTypeProp )
        {

            memberTypeProp = theMemberTypeProp;
        }

        public void setMemberUniqueNameProp( final XMLAPropertyInfo theMemberUniqueNameProp )
        {

            memberUniqueNameProp = theMemberUniqueNameProp;
        }

        public void setMemberOrdinalProp( final XMLAPropertyInfo theMemberOrdinalProp )
        {

            memberOrdinalProp = theMemberOrdinalProp;
        }

        public void setParentCountProp( final XMLAPropertyInfo theParentCountProp )
        {

            parentCountProp = theParentCountProp;
        }

        public void setParentLevelProp( final XMLAPropertyInfo theParentLevelProp )
        {

            parentLevelProp = theParentLevelProp;
        }

        public void setParentUniqueNameProp( final XMLAPropertyInfo theParentUniqueNameProp )
        {

            parentUniqueNameProp = theParentUniqueNameProp;
        }

        public void setMemberKeyProp( final XMLAPropertyInfo theMemberKeyProp )
        {

            memberKeyProp = theMemberKeyProp;
        }

    }
}
