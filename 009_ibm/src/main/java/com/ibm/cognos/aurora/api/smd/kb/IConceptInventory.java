package com.ibm.cognos.aurora.api.smd.kb;

/**
 * The concepts known for a data source, by name.
 */
public interface IConceptInventory
{
    /**
     * @return the concept with the name, or null.
     */
    IConcept getConcept(String conceptName);
}
