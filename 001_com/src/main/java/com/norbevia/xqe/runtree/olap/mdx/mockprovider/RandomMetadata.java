/*
 * Generates a synthetic ten-dimension shape. Dimension 0 is Measures, with one level and four
 * measure members. Every other dimension gets a random number of levels and a single All root
 * member. Level counts come from the cube's generator, so they depend on call order.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

public class RandomMetadata  implements IMockMetadata{
	
    private static final int DIM_COUNT = 10;
    private static final int ROOT_MEM_COUNT = 4;
    private static final int LEVEL_LIMIT = 4;
    
	@Override
	public String getCubeName() {
	    return "Noddy Cube";
	}
	
	@Override
	public int getDimensionCount() {
	    return DIM_COUNT;
	}
	
	@Override
	public String getDimensionName(int dimIndex) {
	    if (dimIndex == 0) 
	        return "Measures";
	    return "Noddy Dim "+dimIndex;
	}
	
	@Override
	public String getDimensionPrefix(int dimIndex) {
	    return "Noddy Member";
	}
	
	@Override
	public String[] getLevelNames(NoddyCube noddyCube,  int dimIndex) {
	    String[] levelNames = null;
	    if(dimIndex ==0) {
	        levelNames = new String[1];
	        levelNames[0] = "MeasuresLevel";
	    }
	    else {
	        // getNextRandom(1, 4) yields 1 to 3, so these dimensions have 2 to 4 levels. The name
	        // lookup needs the cube to resolve this dimension by index already.
	        int levelCount = 1 + noddyCube.getNextRandom(1, LEVEL_LIMIT);
	        levelNames = new String[levelCount];
	        for(int i=0;i<levelCount;i++)
	            levelNames[i] = noddyCube.getDimension(dimIndex).getName()+" Level "+i;
	    }
	    return levelNames;
	}

    @Override
    public String[] getRootMemberNames(NoddyCube noddyCube, int dimIndex) {
        String[] rootMemberNames = null;
        if (dimIndex == 0) {
            rootMemberNames = new String[ROOT_MEM_COUNT];
            for (int i=0; i<ROOT_MEM_COUNT; i++)
                rootMemberNames[i] = "Measure " + i;
        } else {
            rootMemberNames = new String[1];
            rootMemberNames[0] = "All " + noddyCube.getDimension(dimIndex).getName();
        }
        return rootMemberNames;
    }

    @Override
    public int getLevelCardinality(NoddyCube noddyCube, int dimIndex, int levelIndex) {
        // Level 0 matches the root member count. Deeper levels compute (value * 2) XOR value and
        // then halve it, since * binds tighter than ^. Level 1 gives (4 ^ 2) / 2 = 3, and level 2
        // gives (6 ^ 3) / 2 = 2.
        int value = levelIndex + 1;
        if (levelIndex == 0)
            return getRootMemberNames(noddyCube, dimIndex).length;
        else
            return (value * 2 ^ value)/2;
    }
	
}
