package com.ibm.cubeservices.mdx.protocol;

import com.norbevia.cubics.providers.cubingservices.CSCalculatedMember;
import com.norbevia.cubics.providers.cubingservices.CSLevel;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualLevel;
import com.ibm.cubeservices.mdx.common.ErrValue;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Decodes a cached result set from a cache file.
 */
public class DecodeResultSetCacheMessage extends Message {

	private static final int ERR_CACHE_READ_FAILED = 3020; 
	
	private static final int ERR_MEMBER_NOT_FOUND = 3021;
	private static final int ERR_TUPLE_MEMBER_NOT_FOUND = 3022;
	
	private static final int TMP_BUFFER_SIZE = 2048;
	
	File cacheFileEntry;
	IStatementResult resultSet;
	Cube cube;
	HashMap<ILevel, HashMap<Long, IMemberCubics>> levelToMemberMapMap = new HashMap<ILevel, HashMap<Long, IMemberCubics>>();

    public DecodeResultSetCacheMessage(File cfe) {
    	this.cacheFileEntry = cfe;
    }

	/**
	 * Returns the decoded result set, or null when the file is absent or decoding fails; failures
	 * are logged, not thrown. The cube must be set before decoding, since member and level lookups
	 * resolve against it.
	 */
	public IStatementResult getResultSet(Cube c) {
		
		FileInputStream		fileInputStream	= null;
		BufferedInputStream	inputStream		= null;
		ByteArrayOutputStream	baos			= null;
		
		try {
			if(cacheFileEntry != null && cacheFileEntry.exists()) {
				this.cube = c;
	
				fileInputStream	= new FileInputStream(cacheFileEntry);
				inputStream		= new BufferedInputStream(fileInputStream);
				baos			= new ByteArrayOutputStream();
	
				byte[] buffer = new byte[TMP_BUFFER_SIZE];
	            // Reads the whole file into memory before decoding; a read of zero or fewer bytes
	            // ends the loop.
	            int nBytes = inputStream.read(buffer);
				int totalBytes = 0;
	            while (nBytes > 0) {
	            	baos.write(buffer, 0, nBytes);
	            	totalBytes += nBytes;
					nBytes = inputStream.read(buffer);
	            }
	            byte[] data = baos.toByteArray(); 
	            
				// getData drives unpack, which stores its result in resultSet for the return
				// below.
				getData(data);
				
				return this.resultSet;
			}
		}
		catch (Exception e) {
			// A failure on any step, including a truncated stream, lands here and the caller gets
			// null.
			LogCommon.print(ERR_CACHE_READ_FAILED, cacheFileEntry.getName(), e.toString());
			LogCommon.logStackTrace(e);
		} finally {
			try {
				if(baos != null) {
					baos.close();
				}
					
				if(inputStream != null) {
					inputStream.close();
				}
				
				if(fileInputStream != null) {
					fileInputStream.close();
				}
			}
			catch (IOException e) {
				LogCommon.logStackTrace(e);
			}
		} 
		return null;	
	}
	
	/* 
	 * Unpacks the cached byte stream into a result set
	 * @see com.ibm.cubeservices.mdx.protocol.Message#unpack()
	 */
	public void unpack() throws Exception {
		// The read order below must match the order the cache was written in; every section is
		// positional with no tags, so a reorder misreads all later fields.
		readVersion();
		
		ISet[] axes = readAxes();
		ISet slicer = readSlicerAxis();
		Object defaultValue = readDefaultValue();
		Map calculatedMembersMap = readQueryScopeCalculatedMembers(); 
		ArrayList[] propList = readProperties();
		Dimension[] currentDimensions = readCurrentDimensions();
		ArrayList cellProperties = readCellProperties();
		// Cells come back in a TreeSet, so they are added in Cell's natural order, and cells that
		// compare equal are kept only once.
		Set cells = readCells();
		
		ResultSet rs = new ResultSet(axes, slicer);
		rs.setDefaultValue(defaultValue);
		rs.setCalcMembers(calculatedMembersMap);
		rs.setPropertiesOnAxes(propList);
		// A null here means the stream held zero current-member dimensions.
		if(currentDimensions != null) {
			rs.addCurrentMemberDimensions(currentDimensions);
		}
		rs.setCellProperties(cellProperties);
		
		Iterator<ICell> it = cells.iterator();
		Cell c;
		while(it.hasNext()) {
			c = (Cell)it.next();
			rs.addCell(c);
		}
		
		this.resultSet = rs;
	}
	

	/* 
	 * Method intended to pack the stream - irrelevant in this case
	 * @see com.ibm.cubeservices.mdx.protocol.Message#pack()
	 */
	void pack() throws Exception {
		// Packing is never expected for a cache decoder.
		assert false;
	}

	/**
	 * Reads the protocol's version string.
	 * 
	 * @return version string, or null if the stream has no version string.
	 */
	public String readVersion() throws Exception {
		boolean hasVersionStr = dis.readBoolean();
		if (hasVersionStr) 
			return dis.readUTF();
		else
			return null;
	}
	
	/**
	* Reads all xquery axes from the stream.
	*/
	public ISet[] readAxes() throws Exception {
		// The axis count has no upper bound check; a corrupt count fails on array allocation or a
		// later read.
		int numOfAxes = dis.readInt();
		
		ISet[] axes = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[numOfAxes];
		for(int index = 0; index < numOfAxes; index++){
			axes[index] = readAxis();
		}
		return axes;
	}

	
	/**
	* Reads an xquery axis from the stream.
	*/
	public ISet readAxis() throws Exception {
		
		// First read the number of tuples in the axis.
		int numberOfTuples = (int)dis.readLong();

		// Check if the axis has any tuples.
		if(numberOfTuples>0){
			// Layout per axis: tuple count, members per tuple, a dimension index per position,
			// then a distinct-member table per position, then the tuples as member ids.
			Tuple[] axisTuples = new Tuple[numberOfTuples];
			
			// Now read the number of members per tuple.			
			int numberOfMembersPerTuple = dis.readInt();
			
			// Next read and store the dimension indexes used for this axis
			int[] dimIndices =new int[numberOfMembersPerTuple];
			for(int index = 0; index< numberOfMembersPerTuple; index++) {
				dimIndices[index] = dis.readInt();
			}
			
			// Now that we know how many dimensions are in this axis then we can build the memberMaps.
			HashMap[] memberMaps = new HashMap[numberOfMembersPerTuple];
			
			for (int j = 0; j < memberMaps.length; j++)
				memberMaps[j] = new HashMap<Long, IMember>();

			// Now parse all the members and store them in the appropriate member maps based on their 
			// dimension index.
			for (int k = 0; k < memberMaps.length; k++) {
				// First get the number of distinct members within this particular k'th dimension.
				int numberOfDistinctMembersInKthDim = dis.readInt();
				// Now read and store the distinct members in our member maps.
				for (int index = 0; index < numberOfDistinctMembersInKthDim; index++) {
					MemberIdPair pair = readMember(dimIndices[k]);
					// Duplicate ids in one table keep the last member read.
					memberMaps[k].put(new Long(pair.getDecodedMemberId().longValue()), pair.getMember());
				}
			}

			// Now we must read the tuples from the stream. The members within each tuple are encoded, the
			// decoding is done based on the member maps created above, so lets loop over each tuple...
			
			for (int index = 0; index < numberOfTuples; index++) {
				// Each tuple position is decoded with the map of the same position, so tuple
				// column k always uses dimension dimIndices[k].
				axisTuples[index] = createTuple(memberMaps, numberOfMembersPerTuple);
			}
			return new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(axisTuples);
		}else
			// This axis has no tuples.
			return new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(new Tuple[0]);
	}
	
	protected Tuple createTuple(HashMap[] memberMaps, int numberOfMembersPerTuple) throws Exception {
		IMemberCubics[] tupleMembers = new IMemberCubics[numberOfMembersPerTuple];
		for (int index = 0; index < numberOfMembersPerTuple; index++) {
			// First read the encoded member's encoded id.
			long memberId = dis.readLong();
			// Next get the decoded member using the appropriate dimension map
			// passed in as a parameter...
			IMemberCubics member = (IMemberCubics) memberMaps[index].get(new Long(memberId));
			
			// An unknown id leaves a null member in the tuple; it is logged and decoding
			// continues.
			tupleMembers[index] = member;
			
			if(member == null) {
				LogCommon.print(ERR_TUPLE_MEMBER_NOT_FOUND, cacheFileEntry.getName(), memberId); 
			}
		}
		return new Tuple(tupleMembers);
	}
	
	/**
	* Reads the slicer axis from the stream. The slicer axis is a single tuple made up of
	* representative members from each dimension.
	*/
	public ISet readSlicerAxis() throws Exception {
		int numberOfMembers = dis.readInt();

		if(numberOfMembers > 0) {
			int[] dimIndex = new int[numberOfMembers];
			
			IMember[] slicerTupleMembers = new IMember[numberOfMembers];

			// First loop through and fill in the dimension index for each member
			for (int index = 0; index < numberOfMembers; index++) {
				// All dimension indexes come before any member, unlike per-member interleaving.
				dimIndex[index] = readInt();
			}

			for (int index = 0; index < numberOfMembers; index++) {
				// Now lets read the member's unique name as well as it's level and hierarchy	index.
				slicerTupleMembers[index] = readMember(dimIndex[index]).getMember();
			} 

			// The slicer is a single tuple holding one member per listed dimension.
			ITuple slicerTuple = new Tuple(slicerTupleMembers, false);
			return new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(slicerTuple);

		}else
			// If the number of members was not > 0 then we have an empty slicer axis.
			return new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(new Tuple[0]);
	}
	
	/**
	* Reads a single member from the stream.
	*/
	public MemberIdPair readMember(int dimIndex) throws Exception {
		// Calculated members carry their own dimension index in the stream, so dimIndex is unused
		// on that path.
		boolean isCalculatedMember = dis.readBoolean();

		// If the member is a calculated then lets read it in as such.
		if(isCalculatedMember) {
			return readCalculatedMember();
		}
					
		String uniqueName = readString();
		int levelIndex = dis.readInt();
		int hierarchyIndex = dis.readInt();
		long memberId = dis.readLong();
					
		ILevel level = cube.getDimension(dimIndex).getHierarchy(hierarchyIndex).getLevel(levelIndex);
					
		IMember member = (IMemberCubics) level.getMember(uniqueName);
		// Falls back when the name lookup misses or finds a member whose name or id differs from
		// the stream's; the id is what the tuples refer to.
		if(member==null || !member.getUniqueName().equals(uniqueName) || ((IMemberCubics)member).getMemberId() != memberId) {
			// Fall back to looking the member up by id in a per-level member map.
			HashMap<Long, IMemberCubics> memberMap = levelToMemberMapMap.get(level);
			if(memberMap != null) {
				// May return a null member without logging ERR_MEMBER_NOT_FOUND.
				return new MemberIdPair(new Long(memberId), (IMemberCubics) memberMap.get(new Long(memberId)));
			}
			
			if(level instanceof CSLevel) {
				// Loads every member of the level to index them by id; costly for large levels,
				// hence the cache.
				IServerMember[] members = ((CSLevel)level).getCSMembers(true);
				HashMap<Long, IMemberCubics> mMap = new HashMap<Long, IMemberCubics>();
				
				IMemberCubics tempMember;
				for( IServerMember tempMember2 : members ) {
					tempMember = (IMemberCubics)tempMember2;
					mMap.put(new Long(tempMember.getMemberId()), tempMember);
				}
				
				levelToMemberMapMap.put(level, mMap);
				
				
				return new MemberIdPair(new Long(memberId), (IMemberCubics) mMap.get(new Long(memberId)));
			}
			
			if(level instanceof VirtualLevel) {
				IServerMember[] members = ((VirtualLevel)level).getCSMembers(true);
				HashMap<Long, IMemberCubics> mMap = new HashMap<Long, IMemberCubics>();
				
				IMemberCubics tempMember;
				for( IServerMember tempMember2 : members ) {
					tempMember = (IMemberCubics)tempMember2;
					mMap.put(new Long(tempMember.getMemberId()), tempMember);
				}
				
				levelToMemberMapMap.put(level, mMap);
				
				return new MemberIdPair(new Long(memberId), (IMemberCubics) mMap.get(new Long(memberId)));
			}
		}
		
		// Reached only when no fallback applied (level neither CSLevel nor VirtualLevel) or the
		// name lookup matched.
		if(member==null)
			LogCommon.print(ERR_MEMBER_NOT_FOUND, cacheFileEntry.getName(), uniqueName, memberId); 
		
		return new MemberIdPair (new Long(memberId), member);
	}
	
	protected void setCube(Cube c) {
		this.cube = c;
	}
	
	/**
	* Reads the default value from the stream. If the value's type is not supported then it is simply
	* read in as a string.
	*/
	public Object readDefaultValue() throws Exception {
		return readObject();
	}

	/**
	 * Returns an empty map, never null, when the count is zero or negative; members are keyed by
	 * unique name, so a duplicate name keeps the last one.
	 */
	public Map readQueryScopeCalculatedMembers() throws Exception { 
		// Read the number of query scoped calc (calculated members) ...
		int numOfQueryScopeCalculatedMembers = dis.readInt();

		if(numOfQueryScopeCalculatedMembers > 0) {
			// Now read the calc members.
			TreeMap map = new TreeMap();
		
			for(int i=0; i<numOfQueryScopeCalculatedMembers; i++) {
				IMember member = readCalculatedMember().getMember();
				map.put ( 	member.getUniqueName(), member); 
			}
			return(map);
		}
		return new TreeMap();
	}
	
	/**
	* Reads in a calculated member from the stream.
	* Returns a MemberIdPair
	*/
	public MemberIdPair readCalculatedMember() throws Exception {
		// First get the name
		String name	= readString();
		// Next we get the calculation string
		String calculationStr = readString();
		// Read the member's level and hierarchy and dimension
		int levelIndex = readInt();
		int hierIndex = readInt();
		int dimIndex = readInt();
		// Read the member's ID
		long memberId = readLong();

		// Now get the member's unique name
		String uniqueName = readString();
		
		// Read in the (MemberIdPair) parent member if there is one.
		MemberIdPair parentPair = null;
		boolean hasParent = readBoolean();
		if(hasParent)
			parentPair = readMember(dimIndex);
		
		// Now that we have the level, and hierarchy indexes we can get the actual
		// ILevel object.
		ILevel level = cube.getDimension(dimIndex).getHierarchy(hierIndex).getLevel(levelIndex);
			
		// Now lets create the member object
		CSCalculatedMember calculatedMember = new CSCalculatedMember(name, level, calculationStr);
		calculatedMember.setMemberId(memberId);
		calculatedMember.setType( MemberTypeEnum.QUERY_CALCULATION ); 
		calculatedMember.setUniqueName(uniqueName);
			
		// only set parent member if there is one in the stream
		if(parentPair != null) {
			calculatedMember.setParentMember(parentPair.getMember());
		}
		
		return new MemberIdPair(new Long(memberId), calculatedMember);
	}
	
	/**
	* Reads the properties list for this xquery.
	*/
	public ArrayList[] readProperties() throws Exception {
		// Here we read the properties list...
		int propListSize = dis.readInt();
		
		// Returns null rather than an empty array when no property lists are present.
		if(propListSize > 0) {
			ArrayList[] propList = new ArrayList[propListSize];
			// First read in all the lists or properties
			for(int i=0; i<propList.length; i++){
				propList[i] = readPropertyList();
			}		
			return propList;
		}
		return null;
	}
	
	
	/**
	* Reads in a list of properties from the stream.
	*/
	public ArrayList readPropertyList() throws Exception {
		int numProperties = dis.readInt();
		
		// An empty list decodes as null, so entries of the array may be null.
		if(numProperties > 0) {
			ArrayList properties = new ArrayList();
			for(int index=0; index<numProperties; index++) {
				properties.add(readProperty());
			}
			return properties;
		}

		return null;
	}
	
	/**
	* Reads in a single property from the stream.
	*/
	public Property readProperty() throws Exception {
		// First read the user defined flag			
		boolean isUserDefined = dis.readBoolean();
		String name = readString();

		// Now read to see if there is a level defined or not. If there
		// is one then we need to read it into a Level object. If not then
		// we create a property without any level.
		Property prop;
		boolean hasLevel = dis.readBoolean();
		if(hasLevel) {
			ILevel level = readLevel();
			prop = new Property(name, (Level)level);
		}else {
			prop = new Property(name);
		}
		// Set whether or not this property is a user defined property
		prop.setUserDefined(isUserDefined);
		return prop;
	}	
	
	/**
	* Reads in a level from the stream.
	*/
	public ILevel readLevel() throws Exception {
		// First the level's unique name
		String uniqueName = readString();
		// Now check if it has a hierarchy as well.
		boolean hasHierarchy = dis.readBoolean();
		// Without a hierarchy the stream still consumed the name but the level is null.
		if(hasHierarchy) {
			String hierarchyName = readString();
			return cube.getHierarchy(hierarchyName).getLevel(uniqueName);
		}
		return null;
	}
	
	/**
	* Reads the xquery's hierarchy dimension pairs for the "CurrentMember" dimensions.
	*/
	public Dimension[] readCurrentDimensions() throws Exception {
		int numOfDimensions = dis.readInt();
			
		if(numOfDimensions > 0) {
			Dimension[] currentDimensions = new Dimension[numOfDimensions];
			for(int index = 0; index < numOfDimensions; index++) {
				currentDimensions[index] = readCurrentDimension();
			}
			return currentDimensions;
		}
		return null;
	}
	
	/**
	* Reads the hierarchy/dimension pairs for the current member.
	*/
	public Dimension readCurrentDimension() throws Exception {
		// Only the dimension name is used; hierarchy and level names are read just to advance the
		// stream.
		String name	= readString();
		readString();	// hierarchy
		readString();	// level

		return (Dimension) cube.getDimension(name);
	}
	
	/**
	* Reads cell properties for this query from the stream.
	*/
	public ArrayList readCellProperties() throws Exception {
		// Read cell properties	and add them to the result set
		int cellPropertiesSize = dis.readInt();
		ArrayList cellProperties = new ArrayList();
		if(cellPropertiesSize > 0) {
			for(int index=0; index < cellPropertiesSize; index++) {
				String cellProp = readString();
				// Null strings are dropped, so the list can be shorter than the count.
				if(cellProp != null)
					cellProperties.add(cellProp);
			}
		}
		return cellProperties;
	}
	
	/**
	* Reads the cells from the stream into a sorted set.
	*/
	public Set readCells() throws Exception {
		Set treeSet = new TreeSet();
		Cell cell;
			
		// First read the number of cells as an integer
		int numberOfCells = dis.readInt();
		// loop from 0 to numOfCells and construct each cell.
		for(int index=0; index<numberOfCells; index++) {
			cell = readCell();
			treeSet.add(cell);
		}
		return treeSet;
	}

	/**
	* Reads an object from the stream based on its type. The type is given as a byte
	* at the beginning of the data.
	*/
	public Object readObject() throws Exception {
		Object object;
			
		// First read the type of the object from the stream
			
		switch(readByte()) {
			case UNKNOWNTYPE:
				object = readBytes();
				break;
			case BYTETYPE:
				object = new Byte(readByte());
				break;
			case SHORTTYPE:
				object = new Short(readShort());
				break;
			case INTTYPE:
				object = new Integer(readInt());
				break;
			case LONGTYPE:
				object = new Long(readLong());
				break;
			case BIGDECIMALTYPE:
				object = new BigDecimal(readString());
				break;
			case FLOATTYPE:
				object = new Float(readDouble());
				break;
			case DOUBLETYPE:
				object = new Double(readDouble());
				break;
			case STRINGTYPE:
				object = readString();
				break;
			case DATETYPE:
				object = readDate();
				break;
			case MISSINGVALUETYPE:
				// Tag 10 carries no payload and yields null.
				object = null;
				break;
			case ERRORVALUETYPE:
				object = new ErrValue(readString());
				break;
			case TIMESTAMPTYPE:
				object = new Timestamp(readLong()); 
				break;
			case TIMETYPE:
				object = new Time(readLong());
				break;
			case XQEERRORTYPE:
				object = new ErrValue(readString());
				break;
			default:
				object = readString();
				break;
		}

		return object;		
	}
	
	/**
	* Reads a cell's ordinal and value from the stream and creates a cell object out 
	* of them.
	*/
	public Cell readCell() throws Exception {
		Object o;
		
		// The ordinal identifies the cell's position in the result set.
		long memberOrdinal = dis.readLong();		
		Object val = readObject();
		
        // Null values become an explicit null value, not a missing cell.
        if(val == null) {
            o = com.norbevia.xqe.data.values.DataValueFactory.createNullValue();
        } else if(val instanceof Double) {
            o = com.norbevia.xqe.data.values.DataValueFactory.createDoubleValue();            
            ((Value) o).set(((Double) val).doubleValue());
        } else if(val instanceof Integer) {
            o = com.norbevia.xqe.data.values.DataValueFactory.createIntegerValue();            
            ((Value) o).set(((Integer) val).intValue());
        } else if(val instanceof Boolean) {
            o = com.norbevia.xqe.data.values.DataValueFactory.createBooleanValue();            
            ((Value) o).set(((Boolean) val).booleanValue());
        } else if(val instanceof String) {
            // Is the data really a boolean?
            if(val.toString().equals("false")) {
                o = com.norbevia.xqe.data.values.DataValueFactory.createBooleanValue();
                ((Value)o).set(Boolean.FALSE);                    
            } else if (val.toString().equals("true")) {
                o = com.norbevia.xqe.data.values.DataValueFactory.createBooleanValue();
                ((Value)o).set(Boolean.TRUE);                    
            } else {
                o = com.norbevia.xqe.data.values.DataValueFactory.createStringValue();
                ((Value) o).set((String)val);
            }
        } else if (val instanceof ErrValue) {
            // Error values keep their message as text and are flagged with the error state.
            o = com.norbevia.xqe.data.values.DataValueFactory.createStringValue();
            ((Value) o).set(((ErrValue) val).getErrorMsg());            
            ((Value) o).setState(ValueState.ERROR);
        } else {
            // Any other type, such as Long, BigDecimal or dates, is stored as its string form.
            o = com.norbevia.xqe.data.values.DataValueFactory.createStringValue();
            ((Value) o).set(val.toString());
        }
		
		Cell cell = new Cell(memberOrdinal, o); 
		// The format string always follows the value, even when it is null.
		String cellFormat = readString();
		if(cellFormat != null) {
			cell.setCellFormat(cellFormat);
		}
		return cell;
	}	
	
	/**
	 * Pairs a member with the id read from the stream; the member may be null when lookup fails.
	 */
	public class MemberIdPair {
		Long decodedMemberId;
		IMember member;
		
		public MemberIdPair(Long id, IMember mem) {
			this.decodedMemberId = id;
			this.member			 = mem;
		}
		
		public IMember getMember() {
			return member;
		}
		
		public Long getDecodedMemberId() {
			return decodedMemberId;
		}
	}
}
