package com.norbevia.xqe.transformation.v5updatetosql;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;

/**
 * Library with a single pass, 0, which rewrites update subjects into SQL calls.
 */
public class V5UpdateToSQLQuery
extends TransformationLibrary
{
  
  /** 
   * The following are the range of pass numbers that are needed
   * to be executed in order to rewrite the update statement to a 
   * SQLCall node
   */
  
  // Pass for rewriting update subject to SQLCall node.
  public static final int UPDATESUBJECT_TO_SQLCALL_PASS_NUMBER 
      = 0;
  public static final String UPDATESUBJECT_TO_SQLCALL_PASS_NAME 
      = "Convert Update Subject To SQL Call Node.";
  
  /** 
   * Keep in mind that the first pass is 0.
   */
  public static final int HIGHEST_PASS_NUMBER = 0;
    
  public V5UpdateToSQLQuery(int startingPassNumber)
  {
    // The range runs from startingPassNumber up to HIGHEST_PASS_NUMBER, which is 0. Both values
    // come from the constants in this class.
    super(startingPassNumber,HIGHEST_PASS_NUMBER );
    assignPassName( UPDATESUBJECT_TO_SQLCALL_PASS_NUMBER, UPDATESUBJECT_TO_SQLCALL_PASS_NAME);
  }

  /**
   * This is where the actual plug-ins are added
   */
  protected void buildTransformationLibrary()
  {
    // This is the only transformation registered. Its pass number and types must match the
    // constants above.
    Transformation transformation = new V5UpdateSubjectToSQLCall();
    transformations.add(transformation);
  } 

}
