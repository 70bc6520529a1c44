/*
 * Reads the tuples of one axis of a TM1 REST cell set and turns each one into a Tuple of members.
 * The constructor reads the axis ordinal and cardinality from the axis JSON, loads the first chunk
 * of tuples and asks the server for the axis hierarchies. After that, nextImpl advances
 * currentIndex, and readTuple loads another chunk whenever the index moves into a different one.
 * Each member JSON goes through readMember, which checks its hierarchy against the resolved one
 * and reuses a member cached on the result set under the same unique name; otherwise it builds the
 * member and caches it. getDimensions and the static getHierarchies resolve an already fetched
 * hierarchy set without calling the server.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataLoader;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Iterates axis positions from 0 to the cardinality minus one. nextImpl increments the inherited
 * currentIndex before each read, so the position read is always one past the previous one.
 */
public class TM1RESTAxisIterator extends ProviderIteratorBase
{
    /**
     * Holds the chunk that is currently loaded, and mChunkOrdinal names which chunk it is.
     * getTupleArray always sets the two together.
     */
    private IJsonArray mJsonTupleChunk;
    /**
     * Number of tuples on the axis as reported by the server. Once currentIndex reaches this
     * value, readTuple returns null.
     */
    private final long mCardinality;
    private final String mCellSetId;
    private final long mAxisOrdinal;
    private long mChunkOrdinal = 0;
    private final RESTClient mRestClient;
    private final ExecutionEnvironment mExecutionEnvironment;
    private final Locale mLocale;
    // tuples are fetched in chunks; the ordinal is split into chunk number and index within the chunk
    private static int chunkSize = 65536;
    /**
     * 65536 is 2^16, so the mask keeps the low 16 bits as the index within a chunk and the shift
     * gives the chunk number. For example, position 70000 maps to chunk 1, index 4464. All three
     * values must change together.
     */
    private static int chunkIndexMask = chunkSize - 1;
    private static int chunkOrdinalShift = 16;
    /**
     * The axis hierarchies in the order the server returns them. Member i of every tuple must
     * belong to mHierarchies[i].
     */
    private final IHierarchy []mHierarchies;
    
    public TM1RESTAxisIterator(TM1RESTCubeResultSet rs, IJsonObject axis, RESTClient restClient, String cellSetID, XDataContext xDataContext, Integer nodeId) throws TM1RESTODPException
    {
        super(rs, xDataContext, nodeId);
        try
        {
            // Without an ExecutionEnvironment, later REST calls receive a null environment and a
            // null locale.
            if (xDataContext.getEnvironment() != null &&
                    xDataContext.getEnvironment() instanceof ExecutionEnvironment)
            {
                mExecutionEnvironment = (ExecutionEnvironment) xDataContext.getEnvironment();
                mLocale = mExecutionEnvironment.getRequestEnvironment().getRunLocale();
            } else
            {
                mExecutionEnvironment = null;
                mLocale = null;
            }
            mRestClient = restClient;
            mAxisOrdinal = axis.getLongValue("Ordinal");
            mCardinality = axis.getLongValue("Cardinality");
            mCellSetId = cellSetID;
            // The first chunk is loaded eagerly, so a server failure surfaces here as a
            // TM1RESTODPException. Afterwards mChunkOrdinal is 0, which matches positions below
            // 65536.
            mJsonTupleChunk = getTupleArray(0);
            ICube cube = rs.getCube();
            // getHierarchies reads mCellSetId, mAxisOrdinal and mRestClient, so it must run after
            // those fields are assigned.
            mHierarchies = getHierarchies(cube);
        } catch(IOException e)
        {
            // IOExceptions and runtime exceptions are both rewrapped, but each gets its own
            // message key.
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE, e.getLocalizedMessage());
        } catch (RuntimeException e)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * Maps each entry of the JSON "value" array to the cube dimension named by the UniqueName of
     * its "Dimension" object, keeping the array order. A null or empty set gives an empty array.
     */
    public static IDimension[] getDimensions(IJsonObject jsonHierarchySet, ICube cube) throws IOException
    {
        IDimension dimensionArray[];
        if (jsonHierarchySet == null || jsonHierarchySet.isEmpty()) {
            dimensionArray = new IDimension[0];
        } else {
            IJsonArray jsonHierarchyArray = jsonHierarchySet.getArray("value");
            dimensionArray = new IDimension[jsonHierarchyArray.size()];
            int i = 0;
            for(Object jsonHierarchy:jsonHierarchyArray)
            {
                IJsonObject jsonDimension = ((IJsonObject)jsonHierarchy).getJsonObject("Dimension");
                String dimUninqueName = jsonDimension.getStringValue("UniqueName");
                dimensionArray[i++] = cube.getDimension(dimUninqueName);
            }
        }
        return dimensionArray;
    }

    /**
     * Fetches this axis's hierarchy set from the server and then maps it the same way as the
     * static overload, by each entry's UniqueName.
     */
    public IHierarchy[] getHierarchies(ICube cube) throws IOException
    {
        IHierarchy hierarchyArray[];
        String hierarchyUri = RESTUriBuilder.getHierarchyUri(mCellSetId, mAxisOrdinal, mRestClient.getUriBuilder());
        IJsonObject jsonHierarchySet = mRestClient.getJsonResource(hierarchyUri, mExecutionEnvironment);
        if (jsonHierarchySet == null || jsonHierarchySet.isEmpty()) {
            hierarchyArray = new IHierarchy[0];
        } else {
            IJsonArray jsonHierarchyArray = jsonHierarchySet.getArray("value");
            hierarchyArray = new IHierarchy[jsonHierarchyArray.size()];
            int i = 0;
            for(Object jsonHierarchy:jsonHierarchyArray)
            {
                String hierUninqueName = ((IJsonObject)jsonHierarchy).getStringValue("UniqueName");
                hierarchyArray[i++] = cube.getHierarchy(hierUninqueName);
            }
        }
        return hierarchyArray;
    }

    /**
     * Same mapping for a hierarchy set that was already fetched. A null or empty set gives an
     * empty array.
     */
    public static IHierarchy[] getHierarchies(IJsonObject jsonHierarchySet, ICube cube)
    {
        IHierarchy hierarchyArray[];
        if (jsonHierarchySet == null || jsonHierarchySet.isEmpty()) {
            hierarchyArray = new IHierarchy[0];
        } else {
            IJsonArray jsonHierarchyArray = jsonHierarchySet.getArray("value");
            hierarchyArray = new IHierarchy[jsonHierarchyArray.size()];
            int i = 0;
            for(Object jsonHierarchy:jsonHierarchyArray)
            {
                String hierUninqueName = ((IJsonObject)jsonHierarchy).getStringValue("UniqueName");
                hierarchyArray[i++] = cube.getHierarchy(hierUninqueName);
            }
        }
        return hierarchyArray;
    }
    
    @Override
    public Object nextImpl()
    {
        Object obj = null;
        // An axis with no hierarchies yields no tuples, and currentIndex is left unchanged.
        if (mHierarchies.length == 0)
        {
            return null;
        }
        try
        {
            // The index is advanced first, so readTuple sees the position to return now.
            currentIndex++;
            obj =  readTuple();
        }
        catch (IOException e)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, e.getLocalizedMessage());
        }
        return obj;
    }
    
    private ITuple readTuple() throws IOException
    {
        // Positions at or beyond the cardinality return null, which ends the iteration.
        if (currentIndex < mCardinality)
        {
            IMember[] members = new IMember[mHierarchies.length];
            long chunkOrdinal = currentIndex >> chunkOrdinalShift;
            // A new chunk is fetched only when the position falls in a different chunk, for
            // example when going from 65535 to 65536 or when restarting at 0 after releaseImpl.
            if (chunkOrdinal != mChunkOrdinal)
            {
                mJsonTupleChunk = getTupleArray(chunkOrdinal);
            }
            long index = (currentIndex & chunkIndexMask);
            IJsonObject tuple = (IJsonObject) mJsonTupleChunk.get((int) index);
            IJsonArray memberArray = tuple.getArray("Members");
            // Every tuple must carry exactly one member per axis hierarchy; otherwise the read
            // fails.
            if (memberArray.size() != mHierarchies.length)
            {
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, "memberArray.size() != dimensions.length");
            }
            for (int i = 0; i < mHierarchies.length; i++)
            {
                members[i] = readMember(i, memberArray);
            }
            return new Tuple(members);
        }
        return null;
    }

    /**
     * Requests chunkSize tuples starting at chunkOrdinal * chunkSize, so chunk 2 starts at 131072.
     * Metadata is suppressed, and the "value" array is returned.
     */
    private IJsonArray getTupleArray(long chunkOrdinal) throws IOException
    {
        mChunkOrdinal = chunkOrdinal;
        ODataUriBuilder uriBuilder = mRestClient.getUriBuilder();
        String tupleChunkUri = RESTUriBuilder.getTuplesChunkUri(mCellSetId, 
                mAxisOrdinal, 
                chunkOrdinal * chunkSize, 
                chunkSize, uriBuilder);
        IJsonObject jsonTupleChunk = mRestClient.getJsonResource(tupleChunkUri, mExecutionEnvironment, mLocale, "application/json;odata.metadata=none");
        return jsonTupleChunk.getArray("value");
    }
    
    /**
     * tupleIndex is the member's position within the tuple, and it also indexes mHierarchies.
     */
    private IMember readMember(int tupleIndex, IJsonArray memberArray)
    {
        IJsonObject jsonMember = (IJsonObject) memberArray.get(tupleIndex);
        String memberMUN = jsonMember.getStringValue("UniqueName");
        IJsonObject jsonMemberHierarchy = jsonMember.getJsonObject("Hierarchy");
        String hierarchyHUN = jsonMemberHierarchy.getStringValue("UniqueName");
        IHierarchy hierarchy = mHierarchies[tupleIndex];
        // A member whose hierarchy differs from the expected one fails the read instead of being
        // placed under the wrong hierarchy.
        if (!hierarchyHUN.equals(hierarchy.getUniqueName()))
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, hierarchyHUN);
        }
        // The cache lives on the result set and is keyed by unique name, so a member that repeats
        // is built once for everything using that result set.
        Member member = getCachedMember(memberMUN);
        if (null != member)
        {
            return member;
        }
        member = new Member();
        member.setConnection(hierarchy.getDimension().getConnection());
        member.setUniqueName(memberMUN);
        String memberName = jsonMember.getStringValue("Name");
        member.setName(memberName);
        IJsonObject jsonMemberAtrributes = jsonMember.getJsonObject("Attributes");
        String description = null, caption = null;

        if (jsonMemberAtrributes != null)
        {
            description = jsonMemberAtrributes.getStringValue("DESCRIPTION");
            caption = jsonMemberAtrributes.getStringValue("Caption");
        }
        // A missing or empty description or caption falls back to the member's Name.
        if (description == null || description.isEmpty())
        {
            description = memberName;
        }
        if (caption == null || caption.isEmpty())
        {
            caption = memberName;
        }
        member.setDescription(description);
        member.setCaption(caption);
        member.setUniqueID(memberName);
        // The child count is set only when the server returns it.
        Long childrenCardinality = jsonMember.getLongValue("Children@odata.count");
        if (childrenCardinality != null)
        {
            member.setChildrenCardinality(childrenCardinality.intValue());
        }
        member.setProperty("MEMBER_KEY", memberName);

        IJsonObject jsonMemberLevel = jsonMember.getJsonObject("Level");
        Long levelNumber = jsonMemberLevel.getLongValue("Number");
        // The level number from the JSON is used directly as the level index in the hierarchy.
        ILevel level = hierarchy.getLevel(levelNumber.intValue());
        member.setLevel(level);

        List<IProperty> levelProperties = level.getMemberProperties();
        for (IProperty prop : levelProperties)
        {
            String propName = prop.getName();
            // The level properties "Member Caption" and "Member Description" are looked up under
            // the attribute keys Caption and DESCRIPTION.
            if (propName.equals("Member Caption"))
            {
                propName = "Caption";
            } else if (propName.equals("Member Description"))
            {
                propName = "DESCRIPTION";
            }
            // A property missing from the attributes, or any property when there are no
            // attributes, is skipped.
            Object propValue = jsonMemberAtrributes == null ? null : jsonMemberAtrributes.getObject(propName);
            if (null == propValue)
            {
                continue;
            }
            Value value = null;
            // The Java type of the JSON value picks the data type. Empty strings are skipped. For
            // any other type, value stays null and is still stored.
            if (propValue instanceof Boolean)
            {
                IDataType dataType = DataTypeFactory.getBooleanType();
                value = (Value) dataType.createValue();
                boolean booleanValue = ((Boolean)propValue).booleanValue();
                value.set(booleanValue);
            } else if (propValue instanceof Double)
            {
                IDataType dataType = DataTypeFactory.getDoubleType();
                value = (Value) dataType.createValue();
                value.set(propValue);
            } else if (propValue instanceof Integer)
            {
                IDataType dataType = DataTypeFactory.getIntegerType();
                value = (Value) dataType.createValue();
                value.set(propValue);
            } else if (propValue instanceof Long)
            {
                IDataType dataType = DataTypeFactory.getLongType();
                value = (Value) dataType.createValue();
                value.set(propValue);
            } else if (propValue instanceof String)
            {
                if (((String)propValue).isEmpty())
                {
                    continue;
                }
                IDataType dataType = DataTypeFactory.getStringType();
                value = (Value) dataType.createValue();
                value.set(propValue);
            } 
            //setting all relevant properties      
            if (TM1RESTMetadataLoader.isDefaultProperty(propName))
            {
                member.setProperty(propName, value);
            } else
            {
                member.setProperty(prop.getUniqueName(), value);
            }
            if (prop.getRoles().contains(RoleTypeEnum.BUSINESS_KEY))
            {
                member.setBusinessKey(value);
            }
        }
        
        // This runs after the loop, so the business key ends up as a string of the member name,
        // whatever a BUSINESS_KEY property set.
        StringValue strValue = DataValueFactory.createStringValue();
        strValue.set(memberName);
        member.setBusinessKey(strValue);
        
        IJsonObject jsonMemberParent = jsonMember.getJsonObject("Parent");
        if (null != jsonMemberParent)
        {
            String memberParentMUN = jsonMemberParent.getStringValue("UniqueName");        
            member.setParentUniqueName(memberParentMUN);
            // The parent is assumed to sit one level index above this member.
            member.setParentLevelNumber(member.getLevel().getIndex() - 1);
        }
        // The member is cached only after it is fully built, so cache hits never see a half-filled
        // member.
        putCachedMember(member);
        
        return member;
    }
    
    private Member getCachedMember(String mun)
    {
        TM1RESTCubeResultSet rs = (TM1RESTCubeResultSet) getResultSet();
        return rs.getCachedMember(mun);
    }
    
    private void putCachedMember(Member member)
    {
        TM1RESTCubeResultSet rs = (TM1RESTCubeResultSet) getResultSet();
        rs.putCachedMember(member);
    }

    @Override
    public void releaseImpl()
    {
        // Resetting to -1 makes the next nextImpl read position 0 again.
        currentIndex = -1;
    }
}
