/*
 * Client-side half of the member-set exchange. The four-argument constructor builds a request that
 * pack sends as cube name, object name, relation and calc-member flag. The connection constructor
 * builds an empty message whose unpack reads the reply, resolves the cube through the connection's
 * cache, and decodes the members into a list returned by getResult.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.Cube;
import com.ibm.cubeservices.mdx.api.CubeServerClient;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.IMember;

import java.util.ArrayList;
import java.util.Date;

public class MemberSetMessageClient extends Message {
  private ArrayList members;
  private CubeServerClient con;
  private ICube cube;
  private String metadataObjectName;
  private int relation;
  private boolean includeCalcMembers;

  public MemberSetMessageClient(ICube cube, String metadataObjectName, int relation, boolean includeCalcMembers) {
    super(MSG_MEMBERSET);
    this.cube = cube;
    this.metadataObjectName = metadataObjectName;
    this.relation = relation;
    this.includeCalcMembers = includeCalcMembers;
  }

  public MemberSetMessageClient(CubeServerClient connection) {
    super(MSG_MEMBERSET);
    this.con = connection;
  }

  void unpack() throws Exception {
    metadataObjectName = readString();
    relation = readInt();

    String cubeName = readString();
    int status = readInt();
    Date lastDataUpdate = readDate();
    Date lastSchemaUpdate = readDate();

    // The cached cube is replaced and registered again when it is missing, has status 4, has no
    // schema date, or has a schema date older than the one just received.
    ICube cube = (Cube)con.lookupCube(cubeName);
    // status 4: cached cube is not usable, rebuild it
    if (cube == null || cube.getStatus(false) == 4 || cube.getLastSchemaUpdate() == null || cube.getLastSchemaUpdate().before(lastSchemaUpdate)) {
      cube = new Cube(con, cubeName, status, lastDataUpdate);
      con.addCube(cube);
    }

    int numMembers = readInt();
    members = new ArrayList();
    // A dimension id follows only when the count is positive, matching the sender; a zero count
    // leaves an empty list.
    if (numMembers > 0) {
      int dimid = readInt();
      for (int i = 0; i < numMembers; i++) {
        IMember m = Cube.readMember(cube, dimid, this);
        members.add(m);
      }
    }
    this.cube = cube;
  }

  public void pack() throws Exception {
    writeString(cube.getName());
    writeString(metadataObjectName);
    writeInt(relation);
    writeBoolean(includeCalcMembers);
  }
  
  public ArrayList getResult() {
    return members;
  }

  public ICube getCube() {
    return cube;
  }
}
