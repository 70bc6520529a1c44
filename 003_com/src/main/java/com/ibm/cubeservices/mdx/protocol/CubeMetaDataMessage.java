/*
 * Serves a cube's metadata. A request carries only the cube name; the response writes a tree of
 * cube header, dimensions, hierarchies, calculated members and levels through Message's write
 * methods. putData runs the whole pack inside an execution environment and exits it on every path.
 * The header is written for any cube, but dimensions and the description follow only after the
 * cube is reserved for the current session. The write order must match the reads in
 * CubeMetaDataMessageClient field for field.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.Iterator;

public class CubeMetaDataMessage extends Message {

	private ICSCube cube;

	private String cubeName;

	public CubeMetaDataMessage() {
    }

	public CubeMetaDataMessage(ICSCube cube) {
		super((byte) 0x1B, (byte) 2);
		this.cube = cube;
    }

	public CubeMetaDataMessage(String cubeName) {
		this.cubeName = cubeName;
    }

	void unpack() throws Exception {
		assert (getMsgType() == Message.MSG_TYPE_REQUEST);
		cubeName = readString();
    }

	/** Packs the metadata in an execution environment, as ResultSetMessage does: a session's calculated members' captions read its run locale. */
	public byte[] putData() throws Exception {
		ExecutionEnvironmentContext exContext = CSProvider.enterExecutionEnvironment();
		try {
			return super.putData();
		} finally {
			exContext.exit();
		}
	}

	void pack() throws Exception {
		assert (getMsgType() == Message.MSG_TYPE_RESPONSE);
		writeCubeMetadata(cube);
    }

	private void writeCubeMetadata(ICSCube cube) throws Exception {
        writeString(cube.getName());
        writeString(cube.getModelSchemaVersion());
        writeDate(cube.getCreateDate());
        writeDate(cube.getStartDate());
        writeDate(cube.getStopDate());
        writeDate(cube.getLastSchemaUpdate());
        writeDate(cube.getLastDataUpdate());

		writeInt(cube.getState());

		// Stop now if the cube can't be reserved
		Session session = Common.getLocal();
		// Returning here ends the message after the state; CubeMetaDataMessageClient reads a
		// dimension count only when that state is running.
		if (!cube.reserveRunningCubeForSession(session)) {
            return;
        }

		try {
            IServerDimension[] dimHier = cube.getSecuredDimensions();
            // A null dimension array is sent as a count of 0, so the reader still finds an integer
            // here.
            if (dimHier != null) {
                writeInt(dimHier.length);
				for (int i = 0; i < dimHier.length; i++) {
                    writeDimensionMetadata(dimHier[i]);
                }
            } else {
                writeInt(0);
            }
            writeString(cube.getDescription());
        } finally {
            // Runs whether or not a write throws, so the reservation is released on both paths.
            cube.removeCubeReservationForSession(session);
        }
    }

	private void writeDimensionMetadata(IServerDimension dim) throws Exception {
        writeString(dim.getName());
		// The dimension number is taken from the first hierarchy, and the default hierarchy index
		// is always written as 0.
		writeInt(dim.getCSHierarchies()[0].getDimNumber());
		writeInt(0); // default hierarchy
		writeInt(dim.getCSType());
		writeInt((int) dim.getCSCardinality());

        IServerMember defaultMember = dim.getDefaultCSMember();
		if (defaultMember != null) {
            writeString(defaultMember.getUniqueName());
		} else {
			// A missing default member still fills its string slot, so the fields after it keep
			// their positions.
			writeString(null);
		}

		// Only the first hierarchy is sent, announced as a count of 1, so getCSHierarchies must
		// return at least one entry or the index above fails.
		int numHierarchies = 1;
        writeInt(numHierarchies);

		for (int i = 0; i < numHierarchies; i++) {
            writeHierarchyMetadata(dim.getCSHierarchies()[i]);
        }
    }

	private void writeHierarchyMetadata(IServerHierarchy hier) throws Exception {
        writeString(hier.getName());
        writeString(hier.getUniqueName());
		writeInt(hier.getDimNumber());
		writeInt(hier.getCSHierarchyType());
		writeInt(hier.getCSDeploymentType());
		writeInt((int) hier.getCSCardinality());

        IServerMember defaultMember = hier.getDefaultCSMember();
		if (defaultMember != null) {
            writeString(defaultMember.getUniqueName());
		} else {
			writeString(null);
		}

        // The all member is written like the default member: its unique name, or a null string in
        // the same slot.
        IServerMember allMember = hier.getCSAllMember();
		if (allMember != null) {
            writeString(allMember.getUniqueName());
		} else {
			writeString(null);
		}

		writeBoolean(hier.isMeasure());

		// Write calculated members and levels
		ArrayList<IServerCalcMember> calcMembers = hier.getCSCalculatedMembers(false);
		// Null and empty lists both give a count of 0; otherwise each calculated member is written
		// onto this message by MemberSetMessage.writeMember, after its count.
		if (calcMembers != null && calcMembers.size() > 0) {
			writeInt(calcMembers.size());
            Iterator<IServerCalcMember> it = calcMembers.iterator();
			while (it.hasNext()) {
                MemberSetMessage.writeMember(it.next(), this);
            }
        } else {
			writeInt(0);
		}

        // A null level array gives a count of 0; otherwise each level follows its count.
        IServerLevel[] levels = hier.getCSLevels();
		if (levels != null) {
            writeInt(levels.length);
			for (int i = 0; i < levels.length; i++) {
                writeLevelMetadata(levels[i]);
            }
        } else {
			writeInt(0);
		}
    }

	private void writeLevelMetadata(IServerLevel level) throws Exception {
        writeString(level.getName());
		writeInt(level.getCSHierarchy().getDimNumber());
		writeInt(level.getCSGeneration());
		writeInt(level.getType());
		writeInt(level.getCSCardinality());
		IServerPropertyName[] pNames = level.getPropertyNames();
		// getPropertyNames must return an array, because its length is used directly; only each
		// property's name is sent.
		String[] propNames = new String[pNames.length];
		
		for (int i = 0; i<pNames.length; i++){
			propNames[i] = pNames[i].getName();
		}
		
		if (propNames != null) {
            writeStringArray(propNames);
		} else {
			writeInt(0);
		}
		// Property types go out as an int array, or as a bare count of 0 when absent.
		if (level.getPropertyTypes() != null) {
            writeIntArray(level.getPropertyTypes());
		} else {
			writeInt(0);
		}
    }

	public String getCubeName() {
        return cubeName;
    }

	public ICSCube getCube() throws MDXException {
        return cube;
    }
}
