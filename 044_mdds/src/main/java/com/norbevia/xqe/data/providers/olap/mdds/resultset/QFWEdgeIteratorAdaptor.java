package com.norbevia.xqe.data.providers.olap.mdds.resultset;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSConstants;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.qfwbridge.ColumnInfo;
import com.norbevia.xqe.data.providers.qfwbridge.EdgeInfo;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultIterator;
import com.norbevia.xqe.data.providers.qfwbridge.QFWTypes;
import com.norbevia.xqe.data.providers.qfwbridge.RowsetInfo;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.map.LRUMap;

/**
 * "Adapts" an edge returned from a QueryFactoryWrapper to a ProviderIterator.
 *
 */
public class QFWEdgeIteratorAdaptor extends ProviderIteratorBase
{
	/**
	 * Column positions in a rowset row; index 0 always holds the member unique name.
	 */
	private static final int MEMBER_CAPTION_COLUMN_NUMBER = 1;
	private static final int LEVEL_UNIQUE_NAME_COLUMN_NUMBER = 2;
	private static final int LEVEL_INDEX_COLUMN_NUMBER = 3;
	private static final int PARENT_UNIQUE_NAME = 4;
	private static final int LEVEL_LABEL = 5;
	private static final int CURRENCY_CODE = 6;
	private static final int DIMENSION_UNIQUE_NAME_COLUMN_NUMBER = 7;
	private static final int HIERARCHY_UNIQUE_NAME_COLUMN_NUMBER = 8;
	
	private static final String NOMEMBER_UNIQUE_NAME = "NOMEMBER";		//$NON-NLS-1$
	private static final String MDDS_MEMBER_TYPE_CALCULATED = "CALCULATED";		//$NON-NLS-1$
	
	/**
	 * Upper bound on cached members; the LRU map evicts the least recently used entry beyond this,
	 * so a member seen again after eviction is rebuilt as a new object.
	 */
	private static final int MAX_CACHED_MEMBERS = 10000;

	private QFWResultIterator edgeIterator;

	private Stack<Member> memberStack = new Stack<Member>();
	private Map<String, Member> memberCache = new LRUMap(MAX_CACHED_MEMBERS);
	
	// MDDS RowsetId is unique across columnsets/rowsets. 
	// Rowset does not include level information.
	// In order, to re-use rsapi rowsets, need a mapping of rowsets->level
	private Map<RowsetInfo, ILevel> rowsetInfoToLevelMap = new HashMap<RowsetInfo, ILevel>();
	/**
	 * Built once in the constructor from the edge's rowsets; a row whose rowset id is missing here
	 * ends iteration.
	 */
	private Map<Integer, RowsetInfo> rowsetIdToRowsetMap;
	
	private ICube cube = null;
	
	/**
	 * Reused across rows and only replaced when a rowset reports more columns than the current
	 * buffer holds.
	 */
	private Object[] qfwResultRow = null;
	/**
	 * Levels keyed by hierarchy unique name concatenated with the level index string, used when a
	 * row carries no level unique name.
	 */
	private Map<String, ILevel> parentChildHierarchyLevelCache = new HashMap<String, ILevel>();
	
	private static XQELogger logger = MDDSLogger.getLogger("DataQuery.ResultSet", LogLevel.TRACE);            //$NON-NLS-1$
	
	QFWEdgeIteratorAdaptor(MDDSDimensionalResult resultSet, XDataContext context, EdgeInfo edgeInfo, QFWResultIterator theEdgeIterator, ICube theCube, Integer nodeID, int edgeNumber)
	{        
        super(resultSet, context, nodeID);
        //Also store the edgeID
        super.setEdgeNumber(edgeNumber);
		edgeIterator = theEdgeIterator;
		this.cube = theCube;
		
		// Indexes every rowset of the edge by its id so each row can find its column layout in
		// constant time.
		int numRowSets = edgeInfo.getNumRowsets();
		rowsetIdToRowsetMap = new HashMap<Integer, RowsetInfo>(numRowSets);
		for (int k = 0; k < numRowSets; k++)
		{
			RowsetInfo rowsetInfo = edgeInfo.getRowsetInfo(k);
			rowsetIdToRowsetMap.put(rowsetInfo.getRowsetId(), rowsetInfo);
		}
	}
	
	/**
	 * Returns the next tuple for a ProviderIterator
	 */
	public Object nextImpl()
	{
		// Get the members for the column and row tuples.
		// Cache members to make sure we do not re-create existing members.
		
        try
        {
        	int numColumns = edgeIterator.getNumberOfColumns();
        	
        	// An edge with no columns yields no tuples at all.
        	if (numColumns == 0)
        	{
        		return null;
        	}
        	
        	if (qfwResultRow == null)
        	{
        		// Allocated once; grown below if a rowset needs more columns
            	qfwResultRow = new Object[numColumns];
        	}

        	// Rows with detail number 0 only push outer members and loop on; the method returns
        	// once a row completes a tuple or the iterator runs out.
        	while(edgeIterator.next())
        	{
        		// Create a Member from next row,
        		RowsetInfo rowsetInfo = rowsetIdToRowsetMap.get(edgeIterator.getRowsetId());
        		if (null == rowsetInfo)
        		{
        			return null;
        		}
        		
        		// Grows the buffer but never shrinks it, so trailing slots may still hold values
        		// from an earlier, wider row.
        		if (qfwResultRow.length < rowsetInfo.getNumColumns() )
        		{
        			qfwResultRow = new Object[rowsetInfo.getNumColumns()] ;
        		}
        		edgeIterator.getResultRow(qfwResultRow, edgeIterator.getRowsetId(), false);
        		
        		String memberUniqueName = (String)qfwResultRow[0];
        		
        		// A null unique name is accepted only when caption, level name, parent, label and
        		// currency are all null and the level index reads "0"; any other such row ends
        		// iteration.
        		if (memberUniqueName == null)
        		{
        			// There are cases where the uniqueName may be null.  This only
        			// occurs for ragged hierarchies that are represented via member
        			// properties, and when the member value is "NOMEMBER".
        			// To be distinct we take the hierarchy's unique name and
        			// append ".[NOMEMBER]".

        			// Only accept such a row if all other member columns are empty
        			// and the level index is 0
        			if (qfwResultRow[MEMBER_CAPTION_COLUMN_NUMBER] != null 
	        			|| qfwResultRow[LEVEL_UNIQUE_NAME_COLUMN_NUMBER] != null
	        			|| qfwResultRow[PARENT_UNIQUE_NAME] != null
	        			|| qfwResultRow[LEVEL_LABEL] != null
	        			|| qfwResultRow[CURRENCY_CODE] != null 
	        			|| qfwResultRow[LEVEL_INDEX_COLUMN_NUMBER].toString().compareTo("0") != 0)
        			{
        				return null;
        			}
                    // Hierarchy unique name plus ".[NOMEMBER]", e.g. "[Geo]" gives
                    // "[Geo].[NOMEMBER]"; written back into the row so createMember sets this name
                    // too.
                    memberUniqueName = 
                    	qfwResultRow[HIERARCHY_UNIQUE_NAME_COLUMN_NUMBER].toString() 
                    	+ "." + MDDSConstants.OPEN_BRACKET + NOMEMBER_UNIQUE_NAME + MDDSConstants.CLOSE_BRACKET;
                    qfwResultRow[0] = memberUniqueName;
        			
        		}
        		
        		// Cached by unique name only, so a second row with the same name reuses the first
        		// member and its level, ignoring the new row's other columns.
        		Member aMember = memberCache.get(memberUniqueName);
        		if (aMember == null)
        		{
        			aMember = createMember(rowsetInfo, qfwResultRow);
        			memberCache.put(memberUniqueName, aMember);
        		}
        		
        		// detailRowNumber == 0 -> an outer member; keep it on the stack
        		// detailRowNumber != 0 -> completes a tuple with the stacked members
        		int detailRowNumber = edgeIterator.getDetailRowNumber();
        		if (detailRowNumber == 0)
        		{
        			// Before pushing, drops the earlier member of the same hierarchy and
        			// everything stacked above it.
        			popNecessaryMembers(aMember);
        			memberStack.push(aMember);
        		}
        		else
        		{
        			// ALL THE TIME: memberStack.size() == tuple.size() - 1
        			int stackSize = memberStack.size();
        			// The stacked outer members in push order, followed by the current member as
        			// the last position.
        			IMember[] tupleMembers = new IMember[stackSize+1];
        			Tuple tuple = new Tuple(tupleMembers);
        			for(int i=0; i<stackSize; i++)
        			{
        				tupleMembers[i] = (IMember)memberStack.get(i);
        			}
        			tupleMembers[stackSize] = aMember;
        			// Counts returned tuples only, not the outer-member rows.
        			currentIndex++;
        		    return tuple;
        		}
        	}
        }
        catch (QFWException e)
        {
        	String msg = e.getLocalizedMessage();
            // The cancel code must appear after the first character; a message that starts with it
            // is rethrown as the original exception.
            if ( msg.indexOf(MDDSConstants.MDDS_QUERY_CANCELLED_EXCEPTION) > 0 )
            {
            	throw new OperationCanceledException();
            }
            throw e;
        }            
		
		return null;
	}
	
	/**
	 * Builds a member from one row: fixed datatype codes set core fields, other columns go by
	 * name, then the level is resolved and cached.
	 */
	private Member createMember(RowsetInfo rowsetInfo, Object[] row)
	{
		// Create the member ...
		Member aMember = new Member();
		
		int numColumns = rowsetInfo.getNumColumns();

		// Now run through the properties.
		
		for(int l=0; l<numColumns; l++)
		{
			ColumnInfo columnInfo = rowsetInfo.getColumnInfo(l);
			switch (columnInfo.getDatatype())
			{
					case QFWTypes.CCLDTYPEMEMBERUNIQUENAME:
								aMember.setUniqueName((String)row[l]);
								break;
	
					case QFWTypes.CCLDTYPEMEMBERCAPTION:
								aMember.setCaption((String)row[l]);
						    	aMember.setName((String)row[l]);
								break;
	
					case QFWTypes.CCLDTYPEPARENTUNIQUENAME:
								aMember.setParentUniqueName((String)row[l]);
								break;
	
					case QFWTypes.CCLDTYPEDESCRIPTION:
						        aMember.setDescription((String)row[l]); 
								break;
	
					case QFWTypes.CCLDTYPEPARENTLEVEL:
					case QFWTypes.CCLDTYPELEVELNUMBER:
								// ignored
								break;
	
					case QFWTypes.CCLDTYPEHASCHILDREN:
								// Throws if this column is null or not numeric.
								aMember.setChildrenCardinality(Integer.parseInt(row[l].toString()));
								break;
					
					default:
					{
						// Handle remaining columns by their role name
						if(columnInfo.getName().equals(RoleTypeEnum.MEMBER_TYPE.toRsapiKeyword()))
						{
							// Anything other than "CALCULATED", including null, yields a regular
							// member.
							MemberTypeEnum type = MemberTypeEnum.REGULAR;
							if(row[l]!=null)
							{
								if(row[l].toString().equals(MDDS_MEMBER_TYPE_CALCULATED))
								{
									type = MemberTypeEnum.CALCULATED;
								}
							}
							aMember.setType(type);
						}
						else
						{
							if ( row[l] != null )
							{
								// PPDS_KEY and MEMBER_KEY both become the business key; when a row
								// has both, the later column wins.
								if ( columnInfo.getName().equals("PPDS_KEY") )
								{
									StringValue keyValue = QFWEdgeIteratorAdaptor.createStringValue((String)row[l]);
									aMember.setBusinessKey( keyValue );
									aMember.setProperty( "PPDS_KEY" , keyValue );
								}
								else if ( columnInfo.getName().equals("MEMBER_KEY") )
								{
									StringValue keyValue = QFWEdgeIteratorAdaptor.createStringValue((String)row[l]);
									aMember.setBusinessKey( keyValue );
									aMember.setProperty( "MEMBER_KEY" , keyValue );
								}
								else if ( columnInfo.getName().equals(RoleTypeEnum.PARENT_LEVEL_NUMBER.toRsapiKeyword()) )
								{
									// Parent level number is applied only for datatype 6; other
									// datatypes drop the value.
									if ( columnInfo.getDatatype() == QFWTypes.CCLDTYPEINT32 )
									{
										aMember.setParentLevelNumber(Integer.parseInt(row[l].toString()));
									}
								}
								else if ( columnInfo.getName().equals("description") )
								{
									aMember.setDescription((String)row[l]);
								}
								else
					        {
									aMember.setProperty(columnInfo.getName(), row[l]);
								}
							}
					        else
					        {
					        	// Null values are still recorded so the property exists on the
					        	// member.
					        	aMember.setProperty(columnInfo.getName(), row[l]);
					        }
						}
					}
						
			} // end of switch
		
		} // end of for loop
			
		//Determine level of the member.
		//If the row has no level unique name, the level is cached by
		//hierarchy unique name and level number; otherwise it is cached
		//per rowset.

        String levelUniqueName = (String)row[2];
        ILevel theLevel;
        // Without a level unique name the level comes from hierarchy and index, e.g. "[Geo]" and
        // "2" give key "[Geo]2".
        if (levelUniqueName == null)
        {
        	// Look up the level by hierarchy unique name and level number
            String levelKey = (String)row[HIERARCHY_UNIQUE_NAME_COLUMN_NUMBER] + (String)row[LEVEL_INDEX_COLUMN_NUMBER];

            theLevel = parentChildHierarchyLevelCache.get(levelKey);
            if (theLevel == null)
        	{
                theLevel = determineLevel(rowsetInfo, row);
                parentChildHierarchyLevelCache.put(levelKey, theLevel);
            }
        }
        else
        {
        	// Members of the same rowset share the same level
            theLevel = rowsetInfoToLevelMap.get(rowsetInfo);
            if (theLevel == null)
        	{
                theLevel = determineLevel(rowsetInfo, row);
                rowsetInfoToLevelMap.put(rowsetInfo, theLevel);
            }
        }
        
        aMember.setLevel(theLevel);
		    
    	aMember.setConnection(cube.getConnection());
         
		aMember.setInitialised();
	
		return aMember;
	}
    /**
     * Creates a StringValue from a given Java String
     * @param val String value
     * @return the created StringValue object
     */
    private static StringValue createStringValue(String val)
    {
    	StringValue keyValue = DataValueFactory.createStringValue();
		keyValue.set(val);
		return keyValue;
    }
    
	private void popNecessaryMembers( IMember newMember )
	{	
		// pop the previous unmatched (unused) member of this newMember's hierarchy
		if( memberStack.size() == 0 )
			return;
		
		// Members are matched by hierarchy identity (==), not by equality.
		IHierarchy newMemberHierarchy = newMember.getLevel().getHierarchy();
		
		// First check if this newMember's hierarchy is in the memberStack
		Iterator<Member> it = memberStack.iterator();
		boolean newMemberInStack = false;
		while( it.hasNext() )
		{
			IMember aMember = it.next();
			if( aMember.getLevel().getHierarchy() == newMemberHierarchy )
			{
				newMemberInStack = true;
				break;
			}
		}		
		if( !newMemberInStack )
		{
			// the stack doesn't contain the newMember's hierarchy
			return; 
		}
		
		// Then pop the right member out
		do
		{
			// Pops up to and including the first member of the new member's hierarchy; members
			// above it are discarded too.
			IMember aMember = (IMember)memberStack.pop();
			if( aMember.getLevel().getHierarchy() == newMemberHierarchy )
				return;
			if( memberStack.size() == 0 )
				return;
			
		} while (true);
	}
    
	private ILevel determineLevel(RowsetInfo rowsetInfo, Object[] row) throws NumberFormatException
	{
    	// Find the level by dimension, hierarchy and level number.
        String dimensionUniqueName = (String)row[DIMENSION_UNIQUE_NAME_COLUMN_NUMBER];

        // Throws NullPointerException if the cube has no dimension of this name.
        IDimension aDimension = cube.getDimension(dimensionUniqueName);

    	IHierarchy aHierarchy = aDimension.getHierarchy((String)row[HIERARCHY_UNIQUE_NAME_COLUMN_NUMBER]);
        
        String levelNumberStr = (String)row[LEVEL_INDEX_COLUMN_NUMBER];
        int levelNumber = 0;
        // A missing, empty or non-numeric index selects level 0.
        if (levelNumberStr != null && levelNumberStr.length() > 0) 
        {
        	try
        	{
        		levelNumber = Integer.parseInt(levelNumberStr);
        	} 
        	catch (NumberFormatException nfe)
        	{
        		// not a number, just set to 0.
        		levelNumber = 0;
        	}
        }
        
        // An unknown hierarchy name falls back to the dimension's default hierarchy.
        if (aHierarchy == null)
        	// Pick default hierarchy.
        	aHierarchy = aDimension.getDefaultHierarchy();

        ILevel theLevel = aHierarchy.getLevel(levelNumber);

    	return theLevel;
	}
	
	/**
	 * Releases all resources used by this provider iterator
	 */
	public void releaseImpl()
	{		
		if (edgeIterator != null)
		{
			try
			{
				// Release errors are only logged, so the remaining cleanup still runs.
				edgeIterator.release();
			}
			catch (Exception ex)
			{
				if( logger.isOn() )
					logger.log(ex);
			}
			finally
			{
				// Cleared even if release failed, so a second call does not release it again.
				edgeIterator = null;
			}
		}
		
		if (memberCache != null)
		{
			memberCache.clear();
			memberCache = null;
		}
		
		if (memberStack != null)
		{
			memberStack.clear();
			memberStack = null;
		}
		
        if (rowsetIdToRowsetMap != null)
        {
        	rowsetIdToRowsetMap.clear();
        	rowsetIdToRowsetMap = null;
        }
        if (rowsetInfoToLevelMap != null)
        {
        	rowsetInfoToLevelMap.clear();
        	rowsetInfoToLevelMap = null;
        }
        
        qfwResultRow = null;
		cube = null;
        // Fields are nulled, so a call to nextImpl after release fails with NullPointerException.
        parentChildHierarchyLevelCache = null;
	}	
}
