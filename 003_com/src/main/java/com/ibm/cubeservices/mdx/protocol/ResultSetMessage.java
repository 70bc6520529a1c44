package com.ibm.cubeservices.mdx.protocol;

import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.sql.ColumnInfo;
import com.zalnenex.mdx.sql.JDBCResultSet;
import com.norbevia.cubics.providers.cubingservices.CSCalculatedMember;
import com.norbevia.cubics.providers.cubingservices.CSDDLResult;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.ErrValue;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerMDResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerTuple;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Server side of the type-32 result reply. Every write here must match a read in
 * ResultSetMessageClient.unpack, in the same order, or the client falls out of step with the
 * stream.
 */
public class ResultSetMessage extends Message {
	Object resultSet = null;

	public ResultSetMessage() {
		super();
	}

	public ResultSetMessage(Object rs) {
		super((byte) 32);
		resultSet = rs;
	}

	/** Packs the result in an execution environment, as the statement made it: its calculated members' captions read its run locale. */
	public byte[] putData() throws Exception {
		ExecutionEnvironmentContext exContext = CSProvider.enterExecutionEnvironment();
		try {
			return super.putData();
		} finally {
			exContext.exit();
		}
	}

	void pack() throws Exception {
		// The first flag tells the client that a JDBC row set follows. The second flag is written
		// only when the first is false, and tells it that a DDL result follows. When both are
		// false, an MDX result set follows.
		boolean isJDBCResult = (resultSet instanceof JDBCResultSet);
		writeBoolean(isJDBCResult);
		if (isJDBCResult) {
			packJDBCResultSet();
			return;
		}

		boolean isDDLResultCubics = (resultSet instanceof CSDDLResult);
		writeBoolean(isDDLResultCubics);
		if (isDDLResultCubics) {
			((CSDDLResult) resultSet).packDDLResult(this);
			return;
		}
		
		IServerMDResultSet rs = (IServerMDResultSet) resultSet;
		IServerTuple[][] axes = (IServerTuple[][]) null;
		axes = rs.getCSAxes();
		int nAxes = axes.length;
		// A fixed literal fills the statement-ID slot, which the client reads as stmtId.
		writeString("StatementID");
		ICSCube ci = rs.getCSCube();
		writeString(ci.getName());
		writeInt(ci.getState());
		writeDate(ci.getLastDataUpdate());
		writeDate(ci.getLastSchemaUpdate());

		// Each calculated member is rewrapped as a CSCalculatedMember so writeMember can send it.
		// The array is sized from the same map, so count fills every slot.
		Iterator<Map.Entry> calcMemberIter = rs.getCSCalcMembers().entrySet().iterator();
		int sz = rs.getCSCalcMembers().size();
		IServerMember[] calcMembers = new IServerMember[sz];
		int count = 0;
		while (calcMemberIter.hasNext()) {
			Map.Entry entry = calcMemberIter.next();
			CalculatedMember cm = (CalculatedMember) entry.getValue();
			CSCalculatedMember cswrapper = new CSCalculatedMember(cm.getName(), cm.getLevel(), cm.getCalculationString());
			cswrapper.setCMProperties(cm);
			calcMembers[count] = cswrapper;
			count++;
		}
		// Send the calculated members.
		if (calcMembers != null) {
			writeInt(calcMembers.length);
			for (int i = 0; i < calcMembers.length; i++) {
				// The dimension number goes before each member because the client passes it to
				// Cube.readMember.
				writeInt(calcMembers[i].getCSLevel().getCSHierarchy().getDimNumber());
				MemberSetMessage.writeMember(calcMembers[i], this);
			}
		}
		else writeInt(0);

		writeInt(nAxes);

		// Loop over all axes.
		// To increase efficiency, we dump out the set of Members per dimension in all the axis tuples,
		// then we write out the member ordinals per axis.  
		// (This works best when there are a small number of distinct Members.)
		for (int i = 0; i < nAxes; i++) {
			int axisSize = 0;
			axisSize = axes[i].length;
			// An empty axis sends only its size 0, with no property names. The client skips the
			// rest for that axis too.
			writeInt(axisSize);
			if (axisSize != 0) {
				int numMembersInTuple = 0;
				// Every tuple on an axis must have as many members as the first tuple. A longer
				// tuple would index past memberSets.
				numMembersInTuple = axes[i][0].getCSMembers().length;
				writeInt(numMembersInTuple);

				HashSet[] memberSets = new HashSet[numMembersInTuple];      // set of Members per dimension
				for (int j = 0; j < memberSets.length; j++)
					memberSets[j] = new HashSet();

				// write out the Dimension number for the Member in each slot.
				for (int m = 0; m < numMembersInTuple; m++) {
					IServerMember aMember = axes[i][0].getCSMembers()[m];
					writeInt(aMember.getCSHierarchy().getDimNumber());
				}

				// Fill in set of distinct members for each slot.
				for (int j = 0; j < axes[i].length; j++) {
					IServerTuple aTuple = axes[i][j];
					IServerMember[] members = aTuple.getCSMembers();
					for (int k = 0; k < members.length; k++)
						memberSets[k].add(members[k]);
				}
				// Write out the distinct set of members for each slot.
				for (int k = 0; k < memberSets.length; k++) {
					writeInt(memberSets[k].size());
					Iterator it = memberSets[k].iterator();
					while (it.hasNext()) {
						IServerMember aMember = (IServerMember) it.next();
						MemberSetMessage.writeMember(aMember, this);
					}
				}

				// Write out member ordinals for all tuples.
				for (int j = 0; j < axes[i].length; j++) {
					IServerTuple aTuple = axes[i][j];
					IServerMember[] members = aTuple.getCSMembers();
					for (int k = 0; k < members.length; k++)
						writeInt(members[k].getCSOrdinal());
				}

				// Fill in Property names for this axis.
				IServerPropertyName[] propNames = rs.getPropertyNames(i);
				if (propNames != null) {
					writeInt(propNames.length);
					for (int j = 0; j < propNames.length; j++) {
						writeString(propNames[j].getName());
						// An empty string means "no level". The client treats a zero-length level
						// name that way.
						if ( propNames[j].getCSLevel() == null ) {
							writeString("");
						} else {
							writeString(propNames[j].getCSLevel().getUniqueName());
						}
					}
				}
				else writeInt(0);
			}
		}

		// The count goes out twice: the client reads the first as a presence test and the second
		// as the tuple size. A missing slicer sends a single 0.
		if (rs.getCSSlicer() != null) {
			IServerMember[] members = rs.getCSSlicer().getCSMembers();
			writeInt(members.length);
			if (members.length > 0) {
				writeInt(members.length);
				for (int m = 0; m < members.length; m++) {
					IServerMember aMember = rs.getCSSlicer().getCSMembers()[m];
					writeInt(aMember.getCSHierarchy().getDimNumber());
				}
				for (int i = 0; i < members.length; i++)
					MemberSetMessage.writeMember(members[i], this);
			}
		}
		else writeInt(0);

		// And finally, write out the cell data for all the cells!
		// There will be maxOrdinal+1 cells, some may be null.
		writeInt(rs.getMaxOrdinal() + 1);
		// Cells run from 0 to maxOrdinal inclusive. A maxOrdinal of -1 sends a count of 0 and no
		// cells.
		for (int i = 0; i <= rs.getMaxOrdinal(); i++) {
			Object val = rs.getCellValue(i);
			writeCellObject(val);
		}
	}

	/**
	 * Numbers, ErrValue and null are written as they are, Dates as formatted strings, and anything
	 * else by toString. Null counts as isProp, so toString is never called on it.
	 */
	private void writeCellObject(Object val) throws Exception {
		boolean isProp = true;
		if ( val != null ) {
			isProp = ( ( val instanceof Number )  || ( val instanceof ErrValue ) ) ;
		}
		
		if ( isProp ) {
			writeObject( val );
		} else if ( val instanceof Date ) {
			writeObject(CubeMessage.dateToFormattedString( (Date) val) );
		} else {
			// Convert everything else to strings ( member captions )...
			writeObject(val.toString());
		}
		
	}

	// Writes the column names and types, then each row preceded by a "more rows" flag.
	private void packJDBCResultSet() throws Exception {
		JDBCResultSet rs = (JDBCResultSet) resultSet;
		String[] columnNames = rs.getColumnNameArray();
		ColumnInfo[] columnTypes = rs.getColumnTypes();
		writeInt(columnNames.length);
		for (int i = 0; i < columnNames.length; i++) {
			writeString(columnNames[i]);
			writeInt(columnTypes[i].getColumnType());
		}
		// One buffer serves every row. Each row is written out before getNextRow refills it.
		Object[] row = new Object[columnNames.length];
		while (rs.hasMoreRows()) {
			// Inside the loop this is always true. The false written after the loop ends the
			// client's while(readBoolean()).
			writeBoolean(rs.hasMoreRows());
			rs.getNextRow(row);
			
			for (int i = 0; i < row.length; i++)
				writeObject(row[i]); 
		}
		writeBoolean(rs.hasMoreRows()); // false
	}

	public void unpack() throws Exception {
		assert (false);
	}

	public IServerResultSet getResultSet() throws MDXException {
		return (IServerResultSet) resultSet;
	}

}
