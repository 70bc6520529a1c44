package com.norbevia.xqe.ast.v5.utils;

/**
 * Enumerated type representing the version number of the v5 expression syntax.
 */
public enum V5Version
{
    /** Version one of the v5 expression syntax. */
    ONE(1),
    /** Version two of the v5 expression syntax. */
    TWO(2),
    /** An unknown version of v5 expression. */
    UNKNOWN(-1);

    /** Member field. The schema version of v5 expressions to which this V5Version instance references. */
    private final int v5Version;

    /**
     * Constructor.
     *
     * @param version
     *            An int value representing the v5 expression schema version to which this V5Version instance references.
     */
    V5Version( int version )
    {
        this.v5Version = version;
    }

    /**
     * Method to get internal value representing the v5 expression schema version to which this instance references.
     *
     * @return An int value if valid, or -1 if unknown.
     */
    public int getV5Version()
    {
        return this.v5Version;
    }

    /**
     * Method to retrieve the V5Version value from an integer.
     *
     * @param version
     *            The int value to parse for the V5Version value.
     *
     * @return a V5Version value.
     */
    public static V5Version valueOf(int version){
    	
    	// Linear search over the constants; a value of -1 matches UNKNOWN itself.
    	for (V5Version ver:values()){
    		if (ver.getV5Version()==version){
    			return ver;
    		}
    	}
    	
    	// Any number that is not a known version maps to UNKNOWN instead of throwing.
    	return UNKNOWN;
    	
    }

}
