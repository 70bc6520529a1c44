/*
 * Reads a cube's metadata on the client. pack sends only the cube name, and unpack rebuilds a Cube
 * by descending through dimensions, hierarchies, calculated members and levels in the exact order
 * CubeMetaDataMessage writes them. Each reader consumes one record and calls the next reader once
 * for each nested record, counted by the integer before them. Zero or negative counts give empty
 * arrays, not null.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.Cube;
import com.ibm.cubeservices.mdx.api.CubeServerClient;
import com.ibm.cubeservices.mdx.api.Dimension;
import com.ibm.cubeservices.mdx.api.Hierarchy;
import com.ibm.cubeservices.mdx.api.ICalcMember;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.Level;
import com.ibm.cubeservices.mdx.api.Member;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;

import java.util.Date;

public class CubeMetaDataMessageClient extends Message {

	private ICube cube;

	private String cubeName;

	private CubeServerClient con;

    /**
     * The connection kept here is handed to the built Cube; the other constructors leave it null.
     */
    public CubeMetaDataMessageClient(CubeServerClient con) {
		super();
		this.con = con;
    }

	public CubeMetaDataMessageClient(String cubeName) {
		super((byte) 0x1A, (byte) 1);
		this.cubeName = cubeName;
    }

	public CubeMetaDataMessageClient(ICube cube) {
		this.cube = cube;
    }

	void unpack() throws Exception {
		assert (getMsgType() == Message.MSG_TYPE_RESPONSE);
		cube = readCubeMetadata();
    }

	void pack() throws Exception {
		assert (getMsgType() == Message.MSG_TYPE_REQUEST);
		writeString(cubeName);
    }

	/**
	 * Header fields come first, in the order they were written: name, version, five dates, then
	 * the state.
	 */
	private ICube readCubeMetadata() throws Exception {
        Dimension[] dimensions = null;
        cubeName = readString();
        String version = readString();
        Date createDate = readDate();
        Date startDate = readDate();
        Date stoppedTime = readDate();
        Date lastSchemaUpdate = readDate();
        Date lastDataUpdate = readDate();
		int status = readInt();

		// Dimensions are only sent for a running cube
		if (status == CubeServerConstants.CUBE_STATE_RUNNING) {
			int numDimensions = readInt();
			if (numDimensions > 0) {
                dimensions = new Dimension[numDimensions];
				for (int i = 0; i < numDimensions; i++) {
                    dimensions[i] = readDimensionMetadata();
                }
			} else {
				dimensions = new Dimension[0];
			}
		} else {
			dimensions = new Dimension[0];
		}

        String desc = "";
		// If reading the description throws, it stays an empty string and the cube is still built.
		try {
            desc = readString();
		} catch (Exception e) {

		}

		return new Cube(con, cubeName, version, createDate, startDate, stoppedTime, lastSchemaUpdate, lastDataUpdate,
                status, dimensions, desc);
    }

	private Dimension readDimensionMetadata() throws Exception {
        String name = readString();
        int dimNumber = readInt();
        // Read to keep the stream aligned; CubeMetaDataMessage always writes 0 here.
        int defaultHierarchy = readInt();
        int dimType = readInt();
        int memberCount = readInt();
        String defaultMemberName = readString();
        int numHierarchies = readInt();
		Hierarchy[] hier = null;
		if (numHierarchies > 0) {
            hier = new Hierarchy[numHierarchies];
			for (int i = 0; i < numHierarchies; i++) {
                hier[i] = readHierarchyMetadata();
            }
		} else {
			hier = new Hierarchy[0];
		}
		return new Dimension(name, dimNumber, defaultHierarchy, dimType, memberCount, defaultMemberName, hier);
    }

	private Hierarchy readHierarchyMetadata() throws Exception {
        String name = readString();
        String uniqueName = readString();
        int dimNumber = readInt();
        int type = readInt();
        int deployment = readInt();
        int memberCount = readInt();
        String defaultMemberName = readString();
        String allMemberName = readString();
        boolean isMeasure = readBoolean();
        // The calculated-member count is read after the measure flag, where the server writes it.
        int numCalcMembers = readInt();
		ICalcMember[] calcMembers = null;
		if (numCalcMembers > 0) {
			calcMembers = new ICalcMember[numCalcMembers];
			for (int i = 0; i < numCalcMembers; i++) {
				// Each calculated member is read against the cube field as it stands during
				// unpack, then marked as a global-scope calculated member.
				calcMembers[i] = (ICalcMember) Cube.readMember((Cube) cube, dimNumber, this);
				((Member) calcMembers[i]).setIsGlobalScopeCalculatedMember();
            }
		} else {
			calcMembers = new ICalcMember[0];
		}
        int numLevels = readInt();
        Level[] levels = null;
		if (numLevels > 0) {
            levels = new Level[numLevels];
			for (int i = 0; i < numLevels; i++) {
                levels[i] = readLevelMetadata();
            }
        } else {
			levels = new Level[0];
		}
		return new Hierarchy(name, uniqueName, dimNumber, type, deployment, memberCount, defaultMemberName,
                allMemberName, isMeasure, calcMembers, levels);
    }

	private Level readLevelMetadata() throws Exception {
        String name = readString();
        int dimNumber = readInt();
        int gen = readInt();
        int type = readInt();
        int memberCount = readInt();
        String[] propNames = readStringArray();
		// A null array from readStringArray becomes empty, so Level always receives arrays;
		// property types get the same treatment below.
		if (propNames == null) {
            propNames = new String[0];
        }
        int[] propTypes = readIntArray();
		if (propTypes == null) {
            propTypes = new int[0];
        }
		return new Level(name, dimNumber, gen, type, memberCount, propNames, propTypes);
    }

	public ICube getCube() {
        return cube;
    }

	public String getCubeName() {
        return cubeName;
    }
}
