package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1RowsetAccessor;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.norbevia.tm1.Axis;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * Iterates the tuple rowset of one axis and yields one tuple per row. The tuple holds one member
 * per axis dimension, in the axis dimension order.
 */
public class TM1AxisIterator extends ProviderIteratorBase {
    private final Axis mAxis;
	private final Rowset mRowset;
	private final IDimension[] mDimensions;
    //list of common parts of Member Unique Names with dimension
	private final String[] mCommonMUNPrefixes;
	//Rowset accessor to get proper type for each member field
	private final TM1RowsetAccessor<TM1Member.TM1MemberFields> mRowsetAccessor;
	//Rowset views for members, one per dimension of the axis
	//(one Rowset may fetch fields for more than one dimension)
	private final ITM1RowsetView<TM1Member.TM1MemberFields>[] mRowsetViews;

	//empty string used when checking the parent key field
	private final static String EMPTY_STRING = "";
	
    /**
     * Resolves each axis dimension against the cube once, so every row can reuse the per-dimension
     * prefix and rowset view by tuple index. The construction fails if any dimension name does not
     * resolve in the cube.
     */
    public TM1AxisIterator(TM1CubeResultSet rs, Axis axis, XDataContext xDataContext, Integer nodeId) throws TM1Exception {
        super(rs, xDataContext, nodeId);

        mAxis = axis;
		mRowset = mAxis.getTupleRowset();

		//get cube
		ICube cube = rs.getCube();
		String[] dimNames = mAxis.getDimensionNames();
		//allocate storage for dimension descriptors
		mDimensions = new IDimension[dimNames.length];
		mCommonMUNPrefixes = new String[dimNames.length];
		mRowsetViews = (ITM1RowsetView<TM1Member.TM1MemberFields>[])
				ArrayCast.uncheckedCast(
						new ITM1RowsetView[dimNames.length]);
		// One accessor covers the whole rowset. The views created from it read the fields of one
		// dimension each, since a single row can hold fields for several dimensions.
		mRowsetAccessor = TM1RowsetAccessor.create(mRowset, TM1Member.TM1MemberFields.class);

		for (int i = 0; i < dimNames.length; i++) {
			// The rowset carries query dimension names, and the cube is looked up by the single
			// name part. The view below still uses the full name, because rowset fields are
			// qualified by that name.
			String singleName = UniqueNameGenerator.createSingleNamePart(dimNames[i]);
			//we get query dimension name which is single name, so trying to get IDimension
			mDimensions[i] = cube.getDimension(singleName);
			if (null == mDimensions[i]){
				throw new XQERuntimeException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION,
						singleName);
			}
			//lets now save individual string-prefixes for dimension
			mCommonMUNPrefixes[i] = TM1Utils.createCommonMUNPrefix(mDimensions[i]);
			mRowsetViews[i] = mRowsetAccessor.createQualifiedView(dimNames[i]);
		}
    }

    @Override
    public Object nextImpl() {
        //member fields are filled from rowset
    	//nothing to read when the axis has no dimensions
		if (mDimensions.length == 0) {
			return null;
		}
		// The rowset is advanced before the index, so currentIndex only counts rows that were
		// actually read. Any TM1Exception raised while reading the row is turned into the runtime
		// form.
		try {
			//first step to get next row
	        if (!mRowset.getNext()) {
	        	return null;
			}
			//next item (or the firstOne)
			currentIndex++;
			//finally, read and return the tuple!
	        return readTuple();
		} catch (TM1Exception ex) {
			throw TM1ExceptionConverter.convert(ex);
		}
    }

    /**
     * Releasing the iterator disposes the axis rowset, so no further reads may follow.
     */
    @Override
    public void releaseImpl() {
    	//dispose the source rowset
		mRowset.dispose();
    }

	/**
	 * Member i of the tuple comes from dimension i of the axis, keeping the tuple aligned with
	 * mDimensions.
	 */
	private ITuple readTuple() throws TM1Exception {
		IMember[] members = new IMember[mDimensions.length];
		for (int i = 0; i < mDimensions.length; i++) {
			members[i] = readMember(i);
		}
		//compact tuple from list of members
		return new com.norbevia.xqe.resultsets.md.Tuple(members);
	}
	
	/**
	 * Builds the member of one dimension from the current row. Members are cached by the provider
	 * member unique name, so a member met again on a later row is returned as built the first
	 * time, and none of its fields or properties are read again from that row.
	 */
	private IMember readMember(int tupleIndex) throws TM1Exception {
		//dimension by index
		IDimension dimension = mDimensions[tupleIndex];
		//default hierarchy of the dimension
		IHierarchy hierarchy = dimension.getDefaultHierarchy();
        //current prefix of common string-prefix for all member Unique Names
		String commonMUNPrefix = mCommonMUNPrefixes[tupleIndex]; 
		//rowset view of the current dimension
		ITM1RowsetView<TM1Member.TM1MemberFields> view = mRowsetViews[tupleIndex]; 

		//get unique member name from rowset
		String providerMUN = view.getStringField(TM1Member.TM1MemberFields.MEMBER_UNIQUE_NAME);
		//check if it is already in cache
		Member member = getCachedMember(providerMUN);
		//item is in cache
		if (null != member) {
			return member;
		}
		//item is not in cache
		member = new Member();
		member.setConnection(dimension.getConnection());
		//converting string to MDDS MUN representation
        member.setUniqueName(TM1Utils.convertProviderMUNToMDDSMUN(commonMUNPrefix, providerMUN));
        //name setting
        if(view.containsField(TM1Member.TM1MemberFields.MEMBER_NAME)) {
	        member.setName(view.getStringField(TM1Member.TM1MemberFields.MEMBER_NAME));
        }
        if(view.containsField(TM1Member.TM1MemberFields.DESCRIPTION.getFieldName())) {
	        member.setDescription(view.getStringField(TM1Member.TM1MemberFields.DESCRIPTION.getFieldName()));
        }
        if(view.containsField(TM1Member.TM1MemberFields.LABEL)) {
	        member.setCaption(view.getStringField(TM1Member.TM1MemberFields.LABEL));
        }
        //fall back to the caption when no name was delivered
        if(member.getName() == null) {
        	member.setName(member.getCaption());
        }
        //setting UniqueId
        member.setUniqueID(member.getName());
        //setting number of children
        if(view.containsField(TM1Member.TM1MemberFields.CHILDREN_CARDINALITY)) {
	        member.setChildrenCardinality(
	        		(int)view.getIntegerField(TM1Member.TM1MemberFields.CHILDREN_CARDINALITY));
	    }
        String memberKey = null;
        // The key is stored both under the plain field name and under the dimension-qualified
        // field name, so lookups by either name find it.
        if(view.containsField("MEMBER_KEY")) {
	        //put member_key
        	String value = view.getStringField("MEMBER_KEY");
	        member.setProperty("MEMBER_KEY", value);
	        member.setProperty(view.getQualifiedFieldName("MEMBER_KEY"), value);
	        memberKey = value;
	    }
	    //extracting Level from hierarchy and put it to tuple
		int levelNumber = (int)view.getIntegerField(TM1Member.TM1MemberFields.LEVEL_NUMBER);
		// The level is found by the number delivered in the row. A number that the default
		// hierarchy does not have stops the read with an error instead of building a member
		// without a level.
		ILevel level = hierarchy.getLevel(levelNumber);
		if (null == level) {
			throw new TM1ODPException(TM1MessageKeys.MET_LEVEL_NUMBER_NOT_FOUND, Integer.toString(levelNumber), hierarchy.getUniqueName());
		}
		member.setLevel(level);
		//set business key: member key if present, otherwise the member's name
		StringValue strValue = DataValueFactory.createStringValue();
		strValue.set(EMPTY_STRING);
		member.setBusinessKey(strValue);
		if (null != memberKey) {
			strValue.set(memberKey);
			member.setBusinessKey(strValue);
		} else if (null != member.getName()) {
			strValue.set(member.getName());
			member.setBusinessKey(strValue);
		}
		//set Parent Unique Name
        if(view.containsField(TM1Member.TM1MemberFields.PARENT_UNIQUE_NAME)){
	        member.setParentUniqueName( 
	        		TM1Utils.convertProviderMUNToMDDSMUN(commonMUNPrefix,
	        				view.getStringField(TM1Member.TM1MemberFields.PARENT_UNIQUE_NAME)));
        } else if((view.containsField(TM1Member.TM1MemberFields.PARENT_KEY))
                && (view.getStringField(TM1Member.TM1MemberFields.PARENT_KEY).compareTo(EMPTY_STRING) != 0)){
	        member.setParentUniqueName(
	        		TM1Utils.createMDDSMUN(commonMUNPrefix,
	        				view.getStringField(TM1Member.TM1MemberFields.PARENT_KEY)));
        }
        //parent level from the rowset if it is an integer field, otherwise one level above
        if(view.containsField(TM1Member.TM1MemberFields.PARENT_LEVEL.getFieldName())
        		&& view.getFieldType(TM1Member.TM1MemberFields.PARENT_LEVEL.getFieldName()) == FieldType.Integer) {
	        	 member.setParentLevelNumber(
	        	 (int)view.getIntegerField(TM1Member.TM1MemberFields.PARENT_LEVEL.getFieldName()));
        } else {
        	// The parent level is taken as one above this member's level. For a member on level
        	// index 0 this gives -1.
        	member.setParentLevelNumber(member.getLevel().getIndex() - 1);
        }
        //fill out all properties by loop
        for (IProperty prop : level.getMemberProperties()) {
        	//property unique name
        	String propUN = prop.getUniqueName();
        	// Properties are read through the unqualified accessor by property unique name, not
        	// through the dimension view. A property that is absent from the rowset is skipped.
        	if (mRowsetAccessor.containsField(propUN)) {
				Value value = null;	
				IDataType dataType = null;
				FieldType fieldType = mRowsetAccessor.getFieldType(propUN);

				switch (fieldType) {
					case String:
						//string values may carry null, error or division by zero markers
						String stringValue = mRowsetAccessor.getStringField(propUN);
						//don't add property if it is empty or null string
						if (TM1Utils.isNullString(stringValue)) {
							// An empty or null string adds no property at all, so it also cannot
							// replace the business key.
							continue;
						}
						if (TM1Utils.isErrorString(stringValue)) {
							dataType = DataTypeFactory.getStringType();
							value = (Value) dataType.createValue();
							value.setState(ValueState.ERROR);
							break;
						}
						if (TM1Utils.isDivZeroString(stringValue)) {
							// A division-by-zero marker is typed as double, unlike the error
							// marker, which is typed as string.
							dataType = DataTypeFactory.getDoubleType();
							value = (Value) dataType.createValue();
							value.setState(ValueState.DIV_BY_ZERO);
							break;
						}

						dataType = DataTypeFactory.getStringType();
						value = (Value) dataType.createValue();
						value.set(stringValue);
						break;
					case Integer:
						dataType = DataTypeFactory.getIntegerType();
						value = (Value) dataType.createValue();
						long integerValue = mRowsetAccessor.getIntegerField(propUN);
						value.set(integerValue);
						break;
					case Double:
						dataType = DataTypeFactory.getDoubleType();
						value = (Value) dataType.createValue();
						double doubleValue = mRowsetAccessor.getDoubleField(propUN);
						value.set(doubleValue);
						break;
					case Boolean:
						dataType = DataTypeFactory.getBooleanType();
						value = (Value) dataType.createValue();
						boolean booleanValue = mRowsetAccessor.getBooleanField(propUN);
						value.set(booleanValue);
						break;
					case Error:
						dataType = DataTypeFactory.getStringType();
						value = (Value) dataType.createValue();
						value.setState(ValueState.ERROR);
						break;
					case Unknown:
						dataType = DataTypeFactory.getStringType();
						value = (Value) dataType.createValue();
						value.setState(ValueState.UNKNOWN);
						break;
					default:
						//other field types are not added as properties
						continue;
				}
				member.setProperty(propUN, value);
				if (prop.getRoles().contains(RoleTypeEnum.BUSINESS_KEY)) {
					member.setBusinessKey(value);
				}
			}
        }
	    //put current Member to cache
	    putCachedMember(member);
      	return member;
	}

	/**
	 * Gets Member from cache of current TM1ResultSet
	 */
	private Member getCachedMember(String MUN) {
		TM1CubeResultSet rs = (TM1CubeResultSet)getResultSet();
		return rs.getCachedMember(MUN);
	}

	/**
	 * Puts Member to Cache of current TM1ResultSet
	 */
	private void putCachedMember(Member cachedMember) {
		TM1CubeResultSet rs = (TM1CubeResultSet)getResultSet();
		rs.putCachedMember(cachedMember);
	}
	
	
	
}
