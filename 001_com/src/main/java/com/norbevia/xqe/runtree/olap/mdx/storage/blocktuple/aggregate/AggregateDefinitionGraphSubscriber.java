package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraphSubscriber;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.List;

/**
 *Creates a graph subscriber for an AggregateDefinition
 *
 */
public class AggregateDefinitionGraphSubscriber implements AggregateCalculationGraphSubscriber{

	private final boolean loaded;
	private final AggregateDefinition aggregateDefinition;
	private final int[][] levels;
	
	/**
	 * Creates an AggregateDefinitionGraphSubscriber based on the given arguments
	 * @param cube
	 * @param alreadyLoaded
	 * @param theAggregateDefinition
	 */
	public AggregateDefinitionGraphSubscriber(final ROLAPCube cube, boolean alreadyLoaded, AggregateDefinition theAggregateDefinition){
		this.loaded = alreadyLoaded;
		this.aggregateDefinition = theAggregateDefinition;
		this.levels = createLevels(cube);
	}
	
	/**
	 * Creates all levels for this aggregate.  For all levels found in the aggregate definition,
	 * uses that specific level index.  If there is not a level for any given hierarchy, level index
	 * 0 is used instead.
	 * @param cube
	 * @return
	 */
	private int[][] createLevels(final ROLAPCube cube){
		List<ILevel> allLevels = this.aggregateDefinition.getLevels();
		
		// The map returns -1 for hierarchies missing from the definition. If a hierarchy has
		// several levels, the last one listed wins.
		HashMapObjectInt<IHierarchy> hierToLevelNumber = new HashMapObjectInt<IHierarchy>(-1);
		for (ILevel l: allLevels){
			hierToLevelNumber.put(l.getHierarchy(), l.getIndex());
		}
		
		List<IHierarchy> allHiers = cube.getHierarchies();
		
		// One entry per cube hierarchy, in cube order, each holding exactly one level index.
		int[][] theLevels = new int[allHiers.size()][];
		
		for (int i = 0; i < allHiers.size(); i++){
			theLevels[i] = new int[1];
			//Set the level number to the level index found in the aggregate definition
			int levelNumber = hierToLevelNumber.get(allHiers.get(i));
			if (levelNumber >= 0){
				theLevels[i][0] = levelNumber;
			}
			//If there was not a level found in the aggregate definition for this 
			//hierarchy, then use the all - level 0
			else{
				// Index 0 stands for the all level, so a hierarchy not named in the definition is
				// fully rolled up.
				theLevels[i][0] = 0;
			}
		}
		return theLevels;		
	}
	
	@Override
	public int[][] getLevels() {
		return levels;
	}

	@Override
	public IMember[] getMeasures() {
		return this.aggregateDefinition.getMeasures();
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * @return the aggregateDefinition
	 */
	public AggregateDefinition getAggregateDefinition() {
		return aggregateDefinition;
	}

	/**
	 * Gets the level indexes in a one dimensional array - can only be used when there is not
	 * more than one level on any given hierarchy.
	 * @return
	 * @throws IllegalStateException If a single level is not found on a given hierarchy.
	 */
	public int[] getLevelsAsSingleArray() {
		int[] indexes = new int[this.levels.length];
		
		for (int i=0; i<this.levels.length; i++) {
			// The length check comes after the copy, but it still throws before returning. Arrays
			// built by createLevels always have length 1.
			indexes[i] = this.levels[i][0];
			if (this.levels[i].length > 1){
				throw new IllegalStateException("Can only have one level per hierarchy.");
			}
		}
		
		return indexes;
	}
}
