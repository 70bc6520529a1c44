/*
 * Declares the planning state that QTE transformations and libraries are parameterized over: the
 * query root and its node index, a tree-modified flag, node-count, multiplier and time limits,
 * lineage construction and release, and randomization settings.
 */
package com.norbevia.xqeqte;

import java.util.Random;

public interface QTEPlanningEnvironment<N extends QTEQueryNode> {

	/**
	 * Enumeration for query planning mode.
	 */
	public enum PlanningMode
	{
		None,
		Compiling,
		Compiled
	}

	/**
	 * The returned index answers hasNodeOfType, which QTEPassTransformations.targetNodeExists asks
	 * for each node type that has transformations in a pass.
	 */
	public  QTENodeIndex<N> getNodeIndex();

	public void resetTreeHasBeenModified();

	public boolean getTreeHasBeenModified();

	public void setTreeHasBeenModified();

	public void disableLockNodeQueryPlanning();

	public int getCheckTransformationAppliedTwiceToNodeInSamePass();

	public int getLockNodeType();

	public String getNodeTypeName(int nodeType);

	public boolean getLockNodeQueryPlanningEnabled();

	public void setMaximumNumberOfNodesInQueryTree(int maximumNumberOfNodesInQueryTree);

	public int getMaximumNumberOfNodesInQueryTree();

	public boolean getLoadingOfConfigurationInformation();

	public void setRoot(N root);

	public N getRoot();

	public void constructQueryLineage();

	public void releaseQueryLineage();

	public void setQueryNodeMultiplierLimit(int multiplier);

	public int getQueryNodeMultiplerLimit();

	public int getQueryNodeIndexMultiplierLimit();

	public void setQueryNodeIndexMultiplierLimit(int indexMultiplierLimit);

	/**
	 * The limit is passed in milliseconds and read back unchanged as a long by
	 * getQueryPlanningTimeLimit.
	 */
	public void setQueryPlanningTimeLimit(long timeLimitInMiliseconds);

	public long getQueryPlanningTimeLimit();

	public void setCheckTransformationAppliedTwiceToNodeInSamePass(int checkTransformationAppliedTwiceToNodeInSamePass);
	
	public int getRandomSeed();

	public Random getRandom();

	public void setRandom(Random random);

	public void setRandomizeTransformations(boolean randomizeTransformations);

	public boolean getRandomizeTransformations();

	PlanningMode getPlanningMode();

}
