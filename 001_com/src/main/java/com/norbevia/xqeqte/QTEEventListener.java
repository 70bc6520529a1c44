package com.norbevia.xqeqte;

/**
 * Base interface for an observer of query transformation events.
 */
public interface QTEEventListener<N extends QTEQueryNode, P extends QTEPlanningEnvironment<N>> {

  /**
   * Notification that transformations are to be applied on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query to be optimized.
   */
  void beginQueryTransformations(P planningEnvironment, N queryTree);

  /**
   * Notification that transformations were all applied on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query that was optimized.
   */
  void endQueryTransformations(P planningEnvironment, N queryTree);

  /**
   * Notification that transformations passes are to be performed.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query for which transformations passes are to be performed.
   */
  void beginTransformationPasses(P planningEnvironment, N queryTree);

  /**
   * Notification that transformations passes were all performed on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query for which transformations passes were performed.
   */
  void endTransformationPasses(P planningEnvironment, N queryTree);

  /**
   * Notification that transformations are to be applied for a given pass number on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query to be optimized.
   * @param passNumber
   *          the passNumber to be optimized for.
   */
  void beginPassNumber(P planningEnvironment, N queryTree, int passNumber);

  /**
   * Notification that transformations where all applied for a given pass number on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query that was optimized.
   * @param passNumber
   *          the passNumber that was optimized for.
   * @param transformationCount
   *          the number of transformations that was applied for the given pass number
   * @param transformations
   *          the transformations used for this pass.
   */
  void endPassNumber(P planningEnvironment, N queryTree, int passNumber, int transformationCount,
      QTEPassTransformations<N, P> transformations);

  /**
   * Notification that transformations are to be applied for a given pass number at an iteration on the
   * representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query to be optimized.
   * @param passNumber
   *          the passNumber to be optimized for.
   * @param applicabilityOperation
   *          the iteration of the pass loop.
   */
  void beginPassIteration(P planningEnvironment, N queryTree, int passNumber, int applicabilityOperation);

  /**
   * Notification that transformations where all applied for a given pass number at an iteration on the
   * representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query that was optimized.
   * @param passNumber
   *          the passNumber that was optimized for.
   * @param applicabilityOperation
   *          the iteration of the pass loop.
   * @param transformationCount
   *          the number of transformations that was applied for the given pass number at this iteration.
   */
  void endPassIteration(P planningEnvironment, N queryTree, int passNumber, int applicabilityOperation,
      int transformationCount);

  /**
   * Notification that a transformation group is to be processed.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param passNumber
   *          the pass number for which to notify the event.
   */
  void beginTransformationGroup(P planningEnvironment, int passNumber);

  /**
   * Notification that a transformation group was processed.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   */
  void endTransformationGroup(P planningEnvironment);


  /**
   * Notification that a transformation is to be applied on the representation of the query.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param transformation
   *          the transformation to be applied
   * @param queryTree
   *          the queryTree upon which the transformation is to be applied.
   */
  void beginApplyTransformation(P planningEnvironment, QTEAbstractTransformation<N, P> transformation, N queryTree);

  /**
   * Notification that a transformation application has ended.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param queryTree
   *          the query that was optimized.
   * @param applied
   *          if transformation was applied or not.
   */
  void endApplyTransformation(P planningEnvironment, N queryTree, boolean applied);


  /**
   * Notification the transformations tree operations are being performed.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param nodelineage
   *          the node transformed.
   * @param transformation
   *          the transformation applied.
   */
  void beginTreeOperations(P planningEnvironment, QTEAbstractTransformation<N, P> transformation,
      N nodelineage);

  /**
   * Notification the transformations tree operations were performed.
   * 
   * @param planningEnvironment
   *          the planning-environment for which to notify the event.
   * @param nodeLineage
   *          the node transformed.
   * @param transformation
   *          the transformation applied.
   */
  void endTreeOperations(P planningEnvironment, QTEAbstractTransformation<N, P> transformation,
      N nodeLineage);
}
