package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;

public class VirtualMeasure extends VirtualMember implements IServerMeasure {
  /**
   * Constructor for a single measures virtual members.
   * 
   * @param measureA - the Member
   * @param name - the name of the measure
   * @param level - the level
   */
  public VirtualMeasure(IMember measureA, String name, Level level) {
    super(measureA, name, level);
  }

  /**
   * Constructor for a combined measures virtual members.
   * 
   * @param measureA - the first
   * @param measureB - the second
   * @param name - the name of the measure
   * @param level - the level
   */
  public VirtualMeasure(IMember measureA, IMember measureB, String name, Level level) {
    super(measureA, measureB, name, level);
  }

  /**
   * Always 0 for virtual measures, whatever the source measures use.
   */
  public int getCSAggrType() {
    return 0;
  }

  /**
   * Overridden so both single and combined virtual measures are treated as measures.
   */
  @Override
  public boolean isMeasure() {
    return true;
  }

}
