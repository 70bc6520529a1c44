/*
 * Carries the members of one metadata object and relation. On the sending side, the four-argument
 * constructor supplies the cube and member list and pack writes them. On the receiving side,
 * unpack reads only the request fields (cube name, object name, relation, calc-member flag) that
 * the getters then expose. writeMember is static so other messages can write members in the same
 * layout.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;

public class MemberSetMessage extends Message {
  private String metadataObjectName = null;
  private int relation;
  private ArrayList members;
  private String cubeName;
  private ICSCube cube = null;
  private boolean includeCalcMembers;

  public MemberSetMessage() {
  }

  public MemberSetMessage(ICSCube cube, String metadataObjectName, int relation, ArrayList members) {
    super(MSG_MEMBERSET_CLIENT);
    this.members = members;
    this.metadataObjectName = metadataObjectName;
    this.relation = relation;
    this.cube = cube;
  }

  /**
   * Layout: object name, relation, cube name, state, data and schema update dates (null dates go
   * out as 0), member count, then, when the count is positive, one dimension number followed by
   * each member.
   */
  void pack() throws Exception {
    writeString(metadataObjectName);
    writeInt(relation);

    writeString(cube.getName()); //cubename - just to be sure!
    writeInt(cube.getState()); //cube-state - just to be sure!
    writeDate(cube.getLastDataUpdate()); //last data update - just to be sure!
    writeDate(cube.getLastSchemaUpdate()); //last schema update - just to be sure!
    
    writeInt(members.size());
    if (members.size() > 0) {
      // The dimension number comes from the first member only and is written once, so every member
      // in the list is treated as belonging to that dimension.
      writeInt(((IServerMember) members.get(0)).getCSHierarchy().getDimNumber());
      for (int i = 0; i < members.size(); i++) {
        writeMember((IServerMember) members.get(i), this);
      }
    }
  }

  /**
   * Reads the fields in the order the client-side pack writes them: cube name, object name,
   * relation, then the calc-member flag.
   */
  public void unpack() throws Exception {
    cubeName = readString();
    metadataObjectName = readString();
    relation = readInt();
    includeCalcMembers = readBoolean();
  }

  public String getCubeName() {
    return cubeName;
  }

  public int getRelation() {
    return relation;
  }

  public String getmetadataObjectName() {
    return metadataObjectName;
  }

  public boolean getIncludeCalcMembers() {
    return includeCalcMembers;
  }

  public static void writeMember(IServerMember aMember, Message msg) throws Exception {

    // The ordinal is written twice, before the unique name and again after the generation, so a
    // reader must consume both.
    msg.writeInt(aMember.getCSOrdinal());
    msg.writeString(aMember.getUniqueName()); // uniquename
    msg.writeInt(aMember.getCSLevel().getCSGeneration()); // generation
    msg.writeInt(aMember.getCSOrdinal()); // memberordinal
    int childrenCount = aMember.getCSChildrenCount();
    msg.writeInt(childrenCount); // number of children
    msg.writeBoolean(aMember.isMeasure());
    msg.writeBoolean(aMember.isCalculatedMember());
    msg.writeBoolean(aMember.isNonNullLeaf());
    msg.writeInt(aMember.getCSParentCount()); // number of parents

    if (aMember.getProperties().length > 0) {
      msg.writeInt(aMember.getProperties().length);
      for (int i = 0; i < aMember.getProperties().length; i++)
      	msg.writeObject(aMember.getProperties()[i]);
    } else {
      msg.writeInt(0);
    }
    // The trailing fields depend on flags already written above. Stored measures add an
    // aggregation type. Calculated members add the with-spec, member expression, expression, solve
    // order and tuple flag. A reader has to branch on the same flags in the same order.
    if (aMember.isMeasure() && !aMember.isCalculatedMember()) {
      msg.writeInt(((IServerMeasure) aMember).getCSAggrType());
    }
    if (aMember.isCalculatedMember()) {
      IServerCalcMember calcMember = (IServerCalcMember) aMember;
      msg.writeString(calcMember.getCSWithSpec());
      msg.writeString(calcMember.getCSMemberExpression());
      msg.writeString(calcMember.getCSExpression());
      msg.writeInt(calcMember.getSolveOrder());
      msg.writeBoolean(calcMember.hasCSTupleValueExpression());
    }

  }
}
