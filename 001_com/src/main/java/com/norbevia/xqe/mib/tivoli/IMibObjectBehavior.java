package com.norbevia.xqe.mib.tivoli;

/**
 * This interface can be implemented by MIB object to provide custom behavior to get/set calls.
 */
public interface IMibObjectBehavior {

  /**
   * Behavior when get is called on this object. Need to return back the value
   * associated with the MIB object
   * 
   * @return The value of the object.
   */
  public Object get();

  /**
   * Behavior when object set is called. Need to use the value that is passed in.
   * 
   * @param value
   *          Value to set the object to.
   */
  public void set(Object value);


  /**
   * Set the MIBObjectPair that this behavior is attached to.
   * 
   * @param owner
   *          (String)
   */
  public void initialize(String owner);

  /**
   * Description of what this object represents and how it is used.
   * @return
   * 	Description of what this object represents and how it is used.
   */
  public String getDescription();

}
