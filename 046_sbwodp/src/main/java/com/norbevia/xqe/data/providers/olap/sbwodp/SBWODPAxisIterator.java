package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * The SBWODPAxisIterator is
 * responsible for iterating through a specific axis.
 *
 */
public class SBWODPAxisIterator extends ProviderIteratorBase
{
	private volatile boolean isReleased = false;
	private long currRowIndex = 0;
	private ICube mCube = null;
	private SBWODPAxisInfo mAxisInfo;
	private SBWODPSAPData mSapData;
	private boolean mHasNext;
	private int mAxisSize;
	private SBWODPResultSet mSapResultSet; //need to get access to the cancel flag
	
	private Map<String, Member> memberCache = null;	
	private Map<Integer, Object> dimProperties = null; //index 1 in mSapData.getData(1)
	private Map<String, String>[] memberProperties = null; //index 0 in mSapData.getData(0);
	
	private final int id;
    
    private static final int STRING_POOL_SIZE = 100;

    /* String Pool for cube optional properties. Using LRUMap because
       it handles remove and add by itself. */
    private LRUMap m_StringPool = new LRUMap(STRING_POOL_SIZE);

    /**
     * Returns a pooled instance equal to the given String.
     * @param sSource - input String
     * @return - pooled String
     */
    private String poolString( String sSource )
    {
        // An equal string already in the pool is returned, so equal property names and aliases
        // share one instance; the LRU map evicts the least recently used entry once 100 are held.
        String sLocal = (String)m_StringPool.get( sSource );
        if( sLocal != null )
            return sLocal;
        else{
            m_StringPool.put( sSource, sSource );
            return sSource;
        }
    }
	/**
	 * Construct an SBWODPAxisIterator using an SBWODPResultSet.
	 *
	 * @param aResultSet The ResultSet this Axis Iterator is associated with.
	 * @param context The XDataContext.
	 * @param cube The Cube which this axis iterator is from.
	 * @param aAxis Information about the SAP axis.
	 * @param aUniqueID The nodeID associated with this objects Node.
	 * @param iteratorID The unique, sequential id for this axis iterator.
	 *
	 * @exception SBWODPException - if the axis data cannot be retrieved or extracted.
	 */
    public SBWODPAxisIterator(
		    SBWODPResultSet aResultSet,
		    XDataContext context,
			ICube cube,
			SBWODPAxisInfo aAxis,
			Integer aUniqueID,
			int iteratorID)
			throws SBWODPException
    {
		// The base constructor runs before the try block, so a failure there does not reach
		// release().
		super(aResultSet, context, aUniqueID);

		try {
			mCube = cube;
			mAxisInfo = aAxis;
			mSapResultSet = aResultSet;
			this.id = iteratorID;
			this.setEdgeNumber(mAxisInfo.getAxisKey()); //set edge number for creating unique ID for the Tuple objects

			// Fetches all data for this axis in one call; the member table (index 2), the property
			// keys (index 1) and the property values (index 0) all come from this result.
			mSapData = mSapResultSet.executeGetAxisDataFunction(mAxisInfo
					.getAxisKey(), 0, 0);

			// Counts member-table rows rather than tuples: each tuple spans getDimensionNum()
			// consecutive rows, so two dimensions over ten rows give five tuples.
			mAxisSize = mSapData.getRowCount(2); //get number of rows in the member table

			if (SBWODPLog.isOn("DataQuery", LogLevel.INFO)) {
				int iMaxRows = SBWODPConfig.instance().getMaxTableDumpRows();
				SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
						mSapData.getData(2)
								.traceToString(iMaxRows));
			}
			// All members are built up front so that nextImpl only needs map lookups by unique
			// name.
			memberCache = extractMembers(); //extract the members and create their Member objects

			// An empty member table leaves mHasNext false, so the first nextImpl returns null.
			if (currRowIndex < mAxisSize) {
				// there's some data to process
				mHasNext = true;
			}
		} catch (SBWODPException ex) {
			// Releases the SAP data held so far before rethrowing, because a caller never receives
			// a half-built iterator to release.
			release();
			throw ex;
		} catch (OperationCanceledException ex) {
			// A cancelled query also leaves no iterator for the caller to release.
			release();
			throw ex;
		}
    }
    
	/**
	 * Check to see if the query was canceled in the task thread.
	 *
	 * @exception OperationCanceledException - if the task thread has been
	 * canceled.
	 */
    private void checkForCancel()
	throws OperationCanceledException
	{
		mSapResultSet.checkForCancel();
	} //end of checkForCancel()

	/**
	 * @see ProviderIteratorBase#getID
	 */
	public int getID()
	{
		return id;
	}

    /**
     * <p>
     * The nextImpl implementation.
     * </p>
     *
     * @return The next tuple in this axis.
     *
     * @exception - SBWODPException if the next tuple cannot be read.
     */
    public Object nextImpl()
    	throws SBWODPException
    {
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
					"NextImpl called on AxisIterator.");
		}
		if (mHasNext == false) {
			if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
				SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
						"AxisIterator has no next tuple.");
			}
			return null;
		}

		IMember[] aTuple = null;
		//Extract the next tuple:
		if (currRowIndex < mAxisSize) {
			aTuple = getNextTuple();
		}

		// A missing member yields an empty array, which ends iteration here without raising an
		// error.
		if (aTuple == null || aTuple.length == 0) {
			if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
				SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
						"AxisIterator next tuple is null or empty.");
			}
			return null;
		}

		// currentIndex counts tuples handed out, while currRowIndex counts member rows consumed;
		// they advance by different amounts.
		currentIndex++;
		mHasNext = (currRowIndex < mAxisSize);
		Tuple aRetTuple = new Tuple(
				aTuple,
				false);

		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
					"AxisIterator.nextImpl found tuple: " + aRetTuple.toString());
		}
		return aRetTuple;
	} //end of nextImpl()


    /**
     * Get next logical tuple from this axis.
     *
     * @return Next logical tuple from this axis. Returns empty array if
     * 		a member is not found.
     *
     * @exception - SBWODPException.
     */
    private IMember[] getNextTuple()
    	throws SBWODPException
    {
    	JBapiTable member_table = mSapData.getData(2);
		int tuple_size = mAxisInfo.getDimensionNum();
		// The cast to int assumes the axis has fewer than 2^31 rows. For example, at row 6 with
		// three dimensions, rows 6, 7 and 8 form the tuple.
		int end_row = ((int) currRowIndex) + tuple_size;
		ArrayList<Member> tuple = new ArrayList<Member>(tuple_size);

		try {
			Member aMember;
			for (int row = (int) currRowIndex; row < end_row; row++) {
				// Checks for cancellation on each row, so a cancelled query stops partway through
				// a tuple.
				checkForCancel(); //check if the query has been canceled

				member_table.setRow(row);
				String memberUname = member_table.getString(
						2, false); //member unique name column
				aMember = memberCache.get(memberUname);
				if (aMember != null) {
					tuple.add(aMember);
					// Advances only on a hit. After a miss the row index stays on the missing
					// member, so the tuple is left partly consumed.
					currRowIndex++;
				} else {
					if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
						SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
								"Member not found: " + memberUname);
					}

					return new IMember[0];
				}
			} //end of for loop to parse member unique names
		} catch (JBapiException ex) {
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_TUPLE, ex);
		}
		return
			tuple.toArray(new IMember[0]);
    } //end of getNextTuple()

	/**
	 * Extract the members from the mSAPData.  Create member objects for all members
	 * on the axis.  The return is a Hashmap of members keyed on the memberUName which
	 * speeds up searching during getNextTuple().
	 *
	 * @return a HashMap contains all the members on this axis, not null
	 * @exception SBWODPException - if some JBapiException exception occurs
	 */
	private HashMap<String, Member> extractMembers()
		throws SBWODPException
	{
		HashMap<String, Member> memberColl = null; //the hashtable to return, contains all axis members keyed on UNAME
        JBapiTable member_table = mSapData.getData(2);

		// The optional-property tables must be loaded before the loop, because
		// getOptionalProperties(int, int) returns null until they exist.
		getOptionalProperties();

		try {
			//extract the members from the member table
			int iNumRows = member_table.getNumRows(); //get number of members on axis

			//Need to extract all possible member properties and create Member instances for each
			memberColl = new HashMap<String, Member>(iNumRows);

			for (int iCurrMember = 0; iCurrMember < iNumRows; iCurrMember++) {
				checkForCancel(); //check if the query has been canceled
				member_table.setRow(iCurrMember); //move the current member cursor

				//get next member's unique name from result set
                String memberUName = member_table.getString(
                                         2, false);
				// A unique name can repeat across tuples; only its first row builds the Member, so
				// later rows' captions and properties are ignored.
				if (!memberColl.containsKey(memberUName)) { //not already added

					//get next member information required to create the member object
					Member aMember = new Member();
					// Column 1 holds the dimension number, which keys both dimProperties and
					// mAxisInfo.getDimension.
					Integer dimIndex = XQEIntegerPool.getInteger
                                            (member_table.getAsInt(
                                                 1)); //dimension number column
					int iFlavorID = member_table.getAsInt(0); //flavor id column
                    Map<String, String> memberProperties
                        = getOptionalProperties(dimIndex.intValue(), iFlavorID); //get all the optional/property values

					// An empty name means no MEMBER_NAME property was found; the caption is used
					// in its place below.
					String memberName = "";
					String caption = member_table.getString(
					                     3); //caption column
					String propName;

					//Load dimension key property
					aMember.setProperty("DIM_KEY", dimIndex);

						//Load the childrenCardinality value from the axis table
				    aMember.setChildrenCardinality(
					    XQEIntegerPool.getInteger(member_table.getAsInt(
					        6)));

						//Load the caption from the axis table
					aMember.setCaption(caption);

						//Extract the level number from the axis
					int iLevel = member_table.getAsInt(5);

					//Load the UName for this member
					aMember.setUniqueName(memberUName);

					//Load the optional member properties if they exist for the dimension and flavor:
					if (memberProperties != null && !memberProperties.isEmpty()) {
						/* The memberProperties may hold the following properties:
						   MEMBER_NAME, PARENT_UNIQUE_NAME, PARENT_LEVEL, DESCRIPTION, MEMBER_UNIQUE_NAME.
						   The rest of the property pairs are arbitrary.
						*/
                        Iterator<Map.Entry<String,String>> iterator = memberProperties.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String,String> entry = iterator.next();
							propName = entry.getKey(); //load the prop name
							//set the def. property to the dimension's uname which is used to qualify the property name
							String def = mAxisInfo.getDimension(dimIndex).
									getUniqueName();

							// Property names come with their brackets, as aliases from the
							// OPTION_PRPTYS_KEYS table.
							if (propName.equals("[MEMBER_NAME]")) {
								//This is the name of the member
	                            memberName = entry.getValue();
							}
							else if (propName.equals("[PARENT_UNIQUE_NAME]")) {
								//This is the UName of the parent
								aMember.setParentUniqueName(entry.getValue());
							}
							else if (propName.equals("[PARENT_LEVEL]")) {
								//This is the parent Level number
								try
								{
									// A non-numeric parent level aborts the whole member
									// extraction rather than skipping the property.
									aMember.setParentLevelNumber
										(Integer.parseInt(
											entry.getValue()));
								}
								catch (NumberFormatException nfEx)
								{
									throw new SBWODPException
										(SBWODPMessageKeys.ERR_NON_NUMERIC,
										 "Parent Level", entry.getValue());
								}
							}
							else if (propName.equals("[DESCRIPTION]")) {
								//The description for the current member
								aMember.setDescription(entry.getValue());
							}
							else if (propName.equals("[MEMBER_UNIQUE_NAME]")) {
								//Load the MEMBER_UNIQUE_NAME used by the auto group by extension
								aMember.setProperty("SAP_BUSINESS_KEY", memberUName);

								// The dimension is looked up by the axis dimension's unique name.
								// A null result would fail on the next call.
								IDimension aDimension = mCube.getDimension(def);
								String uName = SBWODPUtility.
									getSAPMemberUniqueNameKey(memberUName);
								//If this is a time dimension use the transformed unique name
								if (aDimension.isTimeDimension())
								{
									// For time dimensions, a key that parses as a date replaces
									// the raw unique name set just above as SAP_BUSINESS_KEY.
									if (SBWODPUtility.DateUtils.isDateType
										(uName))
									{
										aMember.setProperty
											("SAP_BUSINESS_KEY", uName);
									}
								}

								// The business key always uses the transformed key, whatever the
								// dimension type.
								StringValue keyValue = DataValueFactory.createStringValue();
                                keyValue.set(uName);
								aMember.setBusinessKey(keyValue);

							} //endif -- MEMBER_UNIQUE_NAME
							else
							{
								//Prefix the property name with the dimension's uname.
								aMember.setProperty(def + "." + propName, entry.getValue());
							}
						} //endfor -- extracting all properties
					} //endif -- optional properties were returned

					//set the member type and rollup results temporarily to default values
					aMember.setRollupType(RollupTypeEnum.ROLLUP);
					// Defaults are applied after the properties are read; nothing in the property
					// loop sets these two values.
					aMember.setType(MemberTypeEnum.UNKNOWN);

					if (memberName.equals("")) {
						//If name not set yet use the caption from the axis table
						memberName = caption;
					}
					//set the member level:
					setLevel(aMember, dimIndex, iLevel);

					aMember.setName(memberName);

					//Add the newly constructed member to the map keyed on the UName
				    memberColl.put(memberUName, aMember);
				} //endif -- duplicate member
			} //endfor --  extracting all members from the member table

		}
		catch (JBapiException jEx)
		{
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_MEMBERS,
									   jEx);
		} //end of try ... catch

		//The property tables are no longer needed once the members are built
		memberProperties = null;
		// Clearing both maps makes getOptionalProperties(int, int) return null afterwards; the
		// member map holds all the data still needed.
		dimProperties = null;
		//Return the hashtable containing all the members
		return memberColl;
	} //end of extractMembers()

	/**
	 * Determines the cube's level for this aMember based on iDimIndex and
	 * iLevelNum and sets the level for this aMember to this level. Member is updated.
	 *
	 * @param aMember Member to set the level of. Must not be null.
	 * @param iDimIndex Index to identify which dimension this member is from.
	 * @param iLevelNum Level number of this member in the hierarchy.
	 */
	private void setLevel(Member aMember, int iDimIndex, int iLevelNum)
	{
        String uName = aMember.getUniqueName();
		IHierarchy aHierarchy = null;
		ILevel aLevel = null;

		//Dimension uname and IDimension that corresponds to it
		String sUname = mAxisInfo.getDimension(iDimIndex).getUniqueName();
		IDimension aDimension = mCube.getDimension(sUname);

		// A Measures dimension absent from the cube metadata leaves the member without a level or
		// connection, rather than throwing.
		if (aDimension == null && sUname.equals("[Measures]")) {
			return;
		}

		//Validate members to make sure they exist in the metadata
		if (aDimension != null) {
			if (aDimension.isMeasuresDimension()) {
				//Measure Dimension has only a single hierarchy
				if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
					SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
							"AxisIterator.getNextTuple processing Measure Dimension");
				}

				aHierarchy = aDimension.getDefaultHierarchy();

				//	Measure Dimension only has a single level
				aLevel = aHierarchy.getLevel(0);
			} //end of processing Measure dimension
			else {
				if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
					SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
							"AxisIterator.getNextTuple processing non-Measure Dimension");
				}

				//non-Measure Dimensions do not have a default Hierarchy, since SAP hierarchies can have
				//different number of levels, we need to know the name of the hierarchy for this dimension
				String sHierUniqueName = uName.substring(0,
						uName.indexOf("].[") + 1);
				String sKeyDate = mSapResultSet.getKeyDate();
				// Hierarchies are resolved against the result set's key date, since SAP
				// hierarchies can vary by date.
				aHierarchy = aDimension.getHierarchy(sHierUniqueName, sKeyDate, null, null);
				aLevel = aHierarchy.getLevel(iLevelNum);
			} //end of processing non-measure dimension

		}

		// This also catches a non-Measures dimension missing from the cube, because aLevel is
		// still null then.
		if (aLevel == null) {
			/*
			 * If this happens, then there is an error, since we have obtained the hierarchy 
			 * from the metadata.
			 */
			throw new SBWODPException(
					SBWODPMessageKeys.ERR_MEM_LVL_NOT_FOUND,
					uName);
		} //endif -- not found in Metadata

		//Level was not null, so fill it in:
		aMember.setLevel(aLevel);
		//Set the member's connection to be that of the level
		MetadataConnection aConnection = aLevel.getConnection();
		// The level's connection takes precedence; the cube's connection is only a fallback.
		if (aConnection == null) {
			//Level doesn't have a connection so set it to the cube's connection
			aConnection = mCube.getConnection();
		}
		aMember.setConnection(aConnection);
	} //end of setLevel()

    /**
	 * This function returns all the member properties stored in the OPTION_PRPTYS_VALS table
     * in mSAPData for a given dimension and flavor.
	 *
	 * @param dimKey The dimension key row reference into the OPTION_PRPTYS_KEYS table.
	 * @param flavor The flavor id row reference into the OPTION_PRPTYS_VALS table.
	 *
	 *@return a Map object with the name-value pairs, or null if none.
	 *
	 * @exception SBWODPException -
	 */
	private Map<String,String> getOptionalProperties(int dimKey, int flavor)
		throws SBWODPException
	{
        Map <String,String> propertyPair = null;

		// Returns null when either table is absent, including after extractMembers has cleared
		// them.
		if (memberProperties == null || dimProperties == null) {
            return propertyPair;
        }

        /* The idea is to take, for example, dimProperties[dimKey] = {1:"MEMBER_NAME", 3:"Calendar"}) and
           memberProperties[flavor] = {"MEMBER_NAME":"2000.3", "Calendar":"Year},
           and create a hashmap using memberProperties[flavor]. The idea is to only populate
           a HashMap with those values that are relevant...give a smaller size, too. We can
           then use this HashMap's keys to iterate through portions of memberProperties[flavor] and
           then construct a nice HashMap. */
        Map <String,String> propertyName = (Map<String,String>) dimProperties.get(dimKey);
        if( propertyName != null ){
            propertyPair = new HashMap<String,String>(propertyName.size());
            Iterator <String> iterator = propertyName.keySet().iterator();
            while( iterator.hasNext() ){
                String key = iterator.next();
                // Assumes the flavor is below the array length and that its entry is present. An
                // unfilled slot would throw a NullPointerException here.
                String value = (String)((Map)memberProperties[flavor]).get(key);
                // The result is keyed by the alias (the value in dimProperties), not by the
                // property key used to look up the value.
                if(value != null)
                    propertyPair.put(poolString(propertyName.get(key)), value);
            }
        }
        propertyName = null;

        return propertyPair;
    }

	/**
	 * Groups the OPTION_PRPTYS_KEYS rows by dimension key into key-to-alias maps. This assumes
	 * rows for one dimension are contiguous; a key that reappears later replaces its earlier map.
	 * Only runs once, while dimProperties is null.
	 */
	private void getOptionalPropertiesKey()
		throws SBWODPException
	{
		int iCurrKeyNumericAlias;

		if (dimProperties == null)
		{
			JBapiTable option_prpty_keys = mSapData.getData(1);

			if (option_prpty_keys == null) {
				//the property keys table is missing
				throw new SBWODPException(SBWODPMessageKeys.ERR_TABLE_NOT_FOUND, "OPTION_PRPTYS_KEYS");
			} //endif - OPTION_PRPTYS_KEYS missing
			else
			{
				try
				{
					int rowCount = option_prpty_keys.getNumRows();
					// With no rows, dimProperties stays null and no member gets optional
					// properties.
					if (rowCount > 0) {
						dimProperties = new HashMap<Integer, Object>();
						if (SBWODPLog.isOn("DataQuery", LogLevel.INFO))
						{
							SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
									option_prpty_keys.traceToString(SBWODPConfig.
									instance().getMaxTableDumpRows()));
						}
						//get first row in property keys table and initialize refer. data
						option_prpty_keys.setRow(0);
						HashMap<String, String> currPropertyNames
								= new HashMap<String, String>();
						int iCurrDimKey = option_prpty_keys.getAsInt(
						                      0); //dimension key column
						currPropertyNames.put(
						    option_prpty_keys.getString(
						        2, false), //property key column
								poolString(option_prpty_keys.getString(
								    1, false))); //property alias column

						for (int i = 1; i < rowCount; i++) {
							option_prpty_keys.setRow(i);
							iCurrKeyNumericAlias
									= option_prpty_keys.getAsInt(
									0);

							// A change of dimension key closes the current group and starts a new
							// one.
							if (iCurrKeyNumericAlias != iCurrDimKey)
							{
							dimProperties.put(
									XQEIntegerPool.getInteger(iCurrDimKey),
									currPropertyNames);
								iCurrDimKey = iCurrKeyNumericAlias;

								//an entire property set is done, prepare for the next

								currPropertyNames
										= new HashMap<String, String>
										();
							}
							//add current property to the hashtable
							currPropertyNames.put(
							    option_prpty_keys.getString(
							    2, false),
									poolString(option_prpty_keys.getString(
								    1, false)));
						} //end of for loop to process all key/values

						//Put the last property set in the hashtable
						dimProperties.put(XQEIntegerPool.getInteger(iCurrDimKey),
										  currPropertyNames);
					}
				}
				catch (JBapiException jEx)
				{
					throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_MEM_PROP_KEYS,
											   jEx);
				} //end of try - processing
			} //end of else -- OPTION_PRPTYS_KEYS present
		} //end of  if dimProperties == null

	} //end of getOptionalPropertiesKey()
	/**
	 * Producing the member property values per properties key and flavor id.
	 * It should only be executed once.
	 *
	 *
	 * @exception SBWODPException -
	*/
    private void getOptionalProperties()
		throws SBWODPException
	{
		//Obtain the associated Member Property Names for this result set
		getOptionalPropertiesKey();

		if (memberProperties == null)
		{
			JBapiTable option_prpty_vals = mSapData.getData(0);


			if (option_prpty_vals == null) {
				//the property values table is missing
				throw new SBWODPException(SBWODPMessageKeys.ERR_TABLE_NOT_FOUND, "OPTION_PRPTYS_VALS");
			} //endif - OPTION_PRPTYS_VALS is missing

			int rowCount = option_prpty_vals.getNumRows();
            // Indexed directly by flavor id. This assumes flavor ids fall between 0 and the row
            // count; for example, 4 rows allow flavors 0 to 4.
            memberProperties = new Map[rowCount+1]; //allocate this field for the entire axis

			try
			{
				if (SBWODPLog.isOn("DataQuery", LogLevel.INFO)) {
					SBWODPLog.getLogger("DataQuery").log
						(LogLevel.INFO, option_prpty_vals.traceToString(
							 SBWODPConfig.instance().getMaxTableDumpRows()));
				}

				if (rowCount > 0)
				{
					String val;
					//get first row in property values table and initialize referential data
					option_prpty_vals.setRow(0);
                    HashMap<String, String> propertyValues = new HashMap<String, String>();
					int currFlavor = option_prpty_vals.getAsInt(
					                     0); //flavor column

                    //	May return null or ""
					String key = option_prpty_vals.getString(
					                 1, false); //property key column
					// Blank or null values are dropped, so such properties never reach the member.
					if ((key != null) &&
						(val = option_prpty_vals.getString(
							 2, true)) != null && //property value column
						!val.equals(""))
					{
						//	Only place non-null value properties in the hash table.
						propertyValues.put(poolString(key), val);
					}
					int iCurrRow = 1;

					// Rows must be grouped by flavor. A flavor that reappears non-contiguously
					// overwrites its earlier map.
					while (iCurrRow < rowCount) {
						checkForCancel(); //check if the query has been canceled

						option_prpty_vals.setRow(iCurrRow);
						int dimKey = option_prpty_vals.getAsInt(
						                 0);
						// The row index advances only in this branch; the else branch reprocesses
						// the same row under the new flavor.
						if (dimKey == currFlavor)
						{
							key = option_prpty_vals.getString(
							          1, false);
							

                            	//	May return null or ""
							if ((key != null) &&
							    (val = option_prpty_vals.getString(
								 2, true)) != null &&
								!val.equals(""))
							{
								//	Only place non-null value properties in the hash table.
								propertyValues.put(poolString(key), val);
							}
							iCurrRow++;
						}
						else
						{
							memberProperties[currFlavor] = propertyValues;
							currFlavor = dimKey;

							//an entire property set is done, prepare for the next
							propertyValues
									= new HashMap<String, String>();
						}
					}

					//Put the last property set in the hashtable
					memberProperties[currFlavor] = propertyValues;
				} //end of if (rowCount > 0)
			}
			catch (JBapiException jEx)
			{
				throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_MEM_PROPS, jEx);

			}
		} //end of if memberProperties == null
	} //end of getOptionalProperties()

	/**
	 * @see ProviderIteratorBase#releaseImpl()
	 *
	 * Releases the objects held by this iterator
	 * that have their own release() methods.
     */
	public synchronized void releaseImpl()
	{
        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
			"Releasing axis iterator with ID: " + this.id);
		}
		// A second release only logs an error, so the resources are never released twice.
		if (this.isReleased == true){
            SBWODPLog.getLogger("DataQuery").log(LogLevel.ERROR,
			"Attempt to Release previously released SBWODPAxisIterator with ID: " + this.id);
            return;
		}
		this.isReleased = true;
		try{
			// Each resource is released in its own try block, so one failure does not stop the
			// rest from being released.
			mSapData.release();  //release the JBapiData object
		}
		catch(Exception e)
		{
            SBWODPLog.getLogger("Exception").log(LogLevel.ERROR, e);
		}
		finally
		{
			//Regardless of exceptions having occurred here, change state:
			mSapData = null;
		}

		try{
			mAxisInfo.release();  //release the axis information
		}
		catch(Exception e)
		{
            SBWODPLog.getLogger("Exception").log(LogLevel.ERROR, e);
		}
		finally
		{
			//Regardless of exceptions having occurred here, change state:
			mAxisInfo = null;
		}
		if (memberCache != null) {
			memberCache.clear(); //drop the member objects so they can be reclaimed
			memberCache = null;
		}
        mCube = null;
		mSapResultSet = null;
	} //end of releaseImpl()
} //end of class SBWODPAxisIterator
