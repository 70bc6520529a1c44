package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

/**
 * The IMockMetadata interface defines the interface required to be used by a 
 * mock provider (for a particular cube).
 * 
 */
public interface IMockMetadata {

    /**
     * Return the Cube name for this MockMetatadata
     * @return  the single supported cube name
     */
    String getCubeName();
    
    /**
     * Return the number of Dimensions in this MockMetatadata
     * @return  the number of dimensions
     */
    int getDimensionCount();
    
    /**
     * Return the name of a specific Dimension in this MockMetatadata
     * @param dimIndex  the index of the dimension
     * @return  the name of the specified dimension
     */
    String getDimensionName(int dimIndex);
    
    /**
     * Return the member prefix (name) of a specific dimension
     * @param dimIndex  the index of the dimension
     * @return  the member prefix to associate with the specified dimension
     */
    String getDimensionPrefix(int dimIndex);
    
    /**
     * Return the names of the Levels in a specific Dimension of the Cube
     * @param noddyCube  the cube
     * @param dimIndex  the index of the dimension
     * @return  the requested names
     */
    String[] getLevelNames(NoddyCube noddyCube, int dimIndex);
    
    /**
     * Return the cardinality(size) of the specified level of the specified dimension
     * of the cube.
     * @param noddyCube  the cube
     * @param dimIndex  the index of the dimension
     * @param levelIndex  the index of the level
     * @return  the cardinality of the specified level
     */
    int getLevelCardinality(NoddyCube noddyCube, int dimIndex, int levelIndex);
    
    /**
     * Return the names of the root members of the specified dimension of the cube
     * @param noddyCube the noddy cube
     * @param dimIndex  the index of the dimension 
     * @return  the requested names
     */
    String[] getRootMemberNames(NoddyCube noddyCube, int dimIndex);
}
