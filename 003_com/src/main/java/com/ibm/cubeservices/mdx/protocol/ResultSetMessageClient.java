/*
 * Decodes on the client the message that ResultSetMessage.pack writes, and rebuilds one of three
 * result kinds: a drill-through row set, a DDL result, or a multidimensional result with cube,
 * calculated members, axes, property names, slicer and cells. unpack reads the two leading flags
 * in the order the server writes them. It then walks the stream in the server's exact field order,
 * so a change on either side must be made on the other too. Members are built through
 * Cube.readMember against a cube looked up or registered on the connection. After unpack, the
 * result is read through getResultSet and getCube.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.Cube;
import com.ibm.cubeservices.mdx.api.CubeServerClient;
import com.ibm.cubeservices.mdx.api.DDLResult;
import com.ibm.cubeservices.mdx.api.DrillThroughResultSet;
import com.ibm.cubeservices.mdx.api.ICalcMember;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.api.INamedSet;
import com.ibm.cubeservices.mdx.api.IResultSet;
import com.ibm.cubeservices.mdx.api.Member;
import com.ibm.cubeservices.mdx.api.NamedSet;
import com.ibm.cubeservices.mdx.api.PropertyNameClient;
import com.ibm.cubeservices.mdx.api.ResultSet;
import com.ibm.cubeservices.mdx.api.Tuple;
import com.ibm.cubeservices.mdx.common.CellData;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResultSetMessageClient extends Message {
	private IResultSet resultSet = null;
	private CubeServerClient con;
	private ICube resultCube;

	/**
	 * Receiving side: unpack uses con for cube lookups, and resultSet stays null until unpack
	 * runs.
	 */
	public ResultSetMessageClient(CubeServerClient connection) {
		super((byte) 32);
		con = connection;
	}


	/**
	 * Wraps a result built elsewhere; no connection or message type is set here.
	 */
	public ResultSetMessageClient(IResultSet rs) {
		resultSet = rs;
	}

	void unpack() throws Exception {

		// The first flag is the server's JDBCResultSet test, so true means the stream holds
		// columns and rows instead of MDX data.
		boolean isDrillThru = readBoolean();
		if (isDrillThru) {
			unpackDrillThroughResultSet();
			return;
		}

		// This second flag is present only when the first was false, and marks a DDL result.
		boolean isDDL = readBoolean();
		if (isDDL) {
			unpackDDLResult();
			return;
		}
		
		// The header is read in the server's order: statement id string, cube name, status and two
		// dates.
		String stmtId = readString();
		String cubeName = readString();
		int status = readInt();
		Date lastDataUpdate = readDate();
		Date lastSchemaUpdate = readDate();

		// First make sure we get the appropriate up-to-date ICube for this client
		ICube cube = con.lookupCube(cubeName);
		// The cached cube is replaced when it is unknown, has no schema date, reports status 4, or
		// has a schema older than the server's. For example, a cached schema date one day before
		// lastSchemaUpdate makes a new Cube, which is registered through addCube.
		if (cube == null || cube.getLastSchemaUpdate() == null || cube.getStatus(false) == 4 || cube.getLastSchemaUpdate().before(lastSchemaUpdate)) {
			cube = new Cube(con, cubeName, status, lastDataUpdate);
			con.addCube(cube);
		}
		resultCube = cube;

		// Obtain any calculated members for the Query scope
		int numCalcMembers = readInt();
		// Each calculated member is preceded by its dimension number;
		// setIfQueryScopeCalculatedMember may later swap entries in this array.
		ICalcMember[] calcMembers = new ICalcMember[numCalcMembers];
		for (int i = 0; i < numCalcMembers; i++)	{
			int dimId = readInt();
			calcMembers[i] = (ICalcMember) Cube.readMember(cube, dimId, this );
		}

		int num = readInt();
		Tuple[][] axes = (Tuple[][]) null;
		int[] axisLengths = null;
		HashMap distinctMembers = new HashMap();
		PropertyNameClient[][] propNames = (PropertyNameClient[][])null;

		// When num is zero, axes and propNames stay null, and the axisLengths step below turns
		// that into an empty array.
		if (num > 0) {
			axes = new Tuple[num][];
			propNames = new PropertyNameClient[num][];
			for (int i = 0; i < num; i++) {
				int numTuples = readInt();
				axes[i] = new Tuple[numTuples];

				// An empty axis carries no member or property data on the wire, so only an empty
				// property array is recorded.
				if (numTuples == 0) {
					propNames[i] = new PropertyNameClient[0];

				} else {
					// numMembers is the tuple width, which the server takes from the axis's first
					// tuple; dimIds holds the dimension of each slot.
					int numMembers = readInt();
					int[] dimIds = new int[numMembers];
					for (int m=0;m<numMembers;m++)
						dimIds[m] = readInt();

					// Cube.readMember() will return existing Member or create new one,
					// then we'll put into distinctMembers set to pick up uniques 
					for (int m=0;m<numMembers;m++) {
						// For each slot the server sends its distinct members. Keying them by
						// dimension and member id lets the ordinals below find the shared
						// instance.
						int numDistinctMembers = readInt();
						for (int k=0;k<numDistinctMembers;k++) {
							Member aMember = (Member)Cube.readMember(cube, dimIds[m], this);
							//check if member is query scope calculated member
							setIfQueryScopeCalculatedMember(aMember,calcMembers);
							MemberIdentifier mId = new MemberIdentifier( dimIds[m], aMember.getMemberID());
							distinctMembers.put(mId, aMember);
						}
					}

					// Now fill in the Tuples with member ordinals for each dimension 
					for (int j = 0; j < numTuples; j++) {
						Member[] members = new Member[numMembers];
						for (int m=0;m<numMembers;m++) {
							// Each id is looked up under its slot's dimension; an id that was not
							// among the distinct members sent yields a null member.
							int memberID = readInt();
							MemberIdentifier mId = new MemberIdentifier( dimIds[m], memberID);	
							members[m] = (Member)distinctMembers.get(mId);
						}
						axes[i][j] = new Tuple(members);
					}
					// Clearing keeps the map scoped to the current axis.
					distinctMembers.clear();
					int numProps = readInt();
					propNames[i] = new PropertyNameClient[numProps];
					if ( numProps > 0 ) {
						for ( int j=0;j<numProps;j++) {
							String n = readString();
							String l = readString();
							// An empty level name means the property has no level. Otherwise, for
							// an empty Cube the unique name is kept as text; for any other cube
							// the name is resolved through lookupLevel.
							if (l.length() != 0) {
								if ( (cube instanceof Cube) && ((Cube)cube).isEmpty()) {
									propNames[i][j] = new PropertyNameClient( n, l);
								} else {
									propNames[i][j] = new PropertyNameClient( n, cube.lookupLevel(l));
								}
							}
							else propNames[i][j] = new PropertyNameClient( n );
						}
					}
				}
			}
		}

		num = readInt();
		Tuple slicer = null;
		// The server writes the slicer width twice, once as the count checked here and once as
		// numMembers, so both reads are needed.
		if (num > 0) {
			int numMembers = readInt();
			int[]dimIds = new int[numMembers];
			for (int m=0;m<numMembers;m++)
				dimIds[m] = readInt();
			Member[] members = new Member[numMembers];
			for (int m=0;m<numMembers;m++)
				members[m] = (Member)Cube.readMember(cube, dimIds[m], this);
			slicer = new Tuple(members);
		}

		// if there are no axes, indicate that with axisLengths of 0
		if (axes == null) 
			axisLengths = new int[0];
		else {
			// Each axis length is that axis's tuple count, and CellData is built from these
			// lengths before it reads the cells.
			axisLengths = new int[axes.length];
			for (int i = 0; i < axes.length; i++)
				axisLengths[i] = axes[i].length;
		}

		CellData cellData = new CellData( axisLengths);
		// The cells must be read last, because the server writes cell values after the slicer.
		cellData.unpack(this);

		resultSet = new ResultSet(stmtId, cube, axes, cellData, slicer, propNames,calcMembers);
	}

	/**
	 * Matches on unique name. Every matching array entry is replaced with the axis member instance
	 * and that member is flagged, so the result's calcMembers share objects with the axes.
	 */
	private void setIfQueryScopeCalculatedMember(Member member,ICalcMember[] calcMembers) throws MDXException
	{
		for (int i=0;i<calcMembers.length;i++)
		{
			if (member.getUniqueName().equals(calcMembers[i].getUniqueName()))
			{
				calcMembers[i] = member;
				member.setIsQueryScopeCalculatedMember();
			}
		}
	}

	private void unpackDDLResult() throws Exception {
		int ddlType			= readInt();
		String cubeName 	= readString();
		String name			= readString();
		Member calcMember   = null;
		NamedSet namedSet   = null;

		// Type 1 carries a dimension number and one member, which is flagged as session scope.
		// Type 3 carries one discarded string, then a set in readSet's layout. Any other type
		// carries only the cube and object names.
		if (ddlType == 1) { // calculated member
			ICube cube = (Cube)con.getCube(cubeName);
			int dimid = readInt();
			calcMember = (Member) Cube.readMember(cube, dimid, this);
			calcMember.setIsSessionScopeCalculatedMember();
			resultSet = new DDLResult(ddlType, cubeName, name, calcMember);
		} else if (ddlType == 3) { // named set
			ICube cube = (Cube)con.getCube(cubeName);
			readString();
			namedSet = (NamedSet) readSet(cube, this);
			namedSet.setIsSessionScopeNamedSet();
			resultSet = new DDLResult(ddlType, cubeName, name, namedSet);
		} else {
			resultSet = new DDLResult(ddlType, cubeName, name);
		}
	}

	private void unpackDrillThroughResultSet() throws Exception {
		int numColumns = readInt();
		String[] columnNames = new String[numColumns];
		int[] columnTypes = new int[numColumns];
		for (int i = 0; i < numColumns; i++) {
			columnNames[i] = readString();
			columnTypes[i] = readInt();
		}
		ArrayList rows = new ArrayList();
		// Each row is preceded by a true flag, and the list ends at the first false, as
		// packJDBCResultSet writes it.
		while (readBoolean()) {
			Object[] aRow = new Object[numColumns];
			for (int j = 0; j < numColumns; j++) {
				aRow[j] = readObject();
			}
			rows.add(aRow);
		}

		resultSet = new DrillThroughResultSet(columnNames, columnTypes, rows);
	}
	
	public IResultSet getResultSet() {
		return resultSet;
	}

	public void pack() throws Exception {
		assert(false);
	}

	/**
	 * Key for the per-axis member map, where equality needs both dimension and member id; for
	 * example, dim 2 and member 5 hash to 2*17 + 5*23 = 149.
	 */
	private class MemberIdentifier {
		private int dimID;
		private int memID;

		private MemberIdentifier(int d, int m) {
			dimID = d;
			memID = m;
		}

		public int getDimNumber() {
			return dimID;
		}

		public int getMemberID() {
			return memID;
		}

		public int hashCode() {
			return ( dimID*17 + memID * 23);
		}

		public boolean equals(Object o) {
			if ( this == o) return true;
			if ( !(o instanceof MemberIdentifier)) return false;
			MemberIdentifier mId2 = (MemberIdentifier)o;
			if ( memID == mId2.memID && dimID == mId2.dimID) return true;
			else return false;
		}
	}

	/**
	 * resultCube is set only on the multidimensional path of unpack; it stays null for
	 * drill-through and DDL results.
	 */
	public ICube getCube() {
		return resultCube;
	}

	/**
	 * Reads the unique name, WITH spec and set expression, then a tuple count, and for each tuple
	 * a member count and members each prefixed by a dimension number. The WITH spec is also passed
	 * as the expression argument.
	 */
	public static INamedSet readSet(ICube cube, Message msg) throws Exception {
		String uniqueName 		= msg.readString();
		String withSpec 		= msg.readString();
		String setExpr			= msg.readString();
		String expr                   = withSpec;
		
		int numTuples = msg.readInt();
		Tuple[] tuples = new Tuple[numTuples];
		for (int i = 0; i < numTuples; i++)
		{
			int numMembers = msg.readInt();
			IMember[] members = new IMember[numMembers];
			for (int m=0; m<numMembers; m++) {
				int dimid = msg.readInt();
				IMember member = Cube.readMember(cube, dimid, msg);
				members[m] = member;
			}
			Tuple tuple = new Tuple(members);
			tuples[i] = tuple;
		}
		NamedSet newNamedSet	= new NamedSet((Cube)cube, uniqueName, tuples, withSpec, expr,setExpr);
		newNamedSet.setUniqueName();
		return newNamedSet;
	}
}
