package com.ibm.cubeservices.mdx.xmla;

/**
 * This class reuses a StringBuilder to accumulate a set of concatenations,
 * avoiding the need to create a new builder for every join.
 * 
 *  
 */
public class XMLAUtility
{      
    public static String concatenate(StringBuilder stringBuilder, String... strings)
    {
        // Clearing first is what makes the builder reusable; a builder shared between threads
        // would mix their output.
        stringBuilder.setLength(0); // clear previous contents if any
        for (String string : strings)
        {
            stringBuilder.append(string);
        }
        // With no arguments this returns an empty string.
        return stringBuilder.toString();
    }
}
