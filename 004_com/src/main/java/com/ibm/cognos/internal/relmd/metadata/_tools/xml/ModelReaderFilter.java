/*
 * Declares a class with no state or behaviour beyond a no-argument constructor.
 */
package com.ibm.cognos.internal.relmd.metadata._tools.xml;

public class ModelReaderFilter
{


    public ModelReaderFilter()
    {
    }

}
