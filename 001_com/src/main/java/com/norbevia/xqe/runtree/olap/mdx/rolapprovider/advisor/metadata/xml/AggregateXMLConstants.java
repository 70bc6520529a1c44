package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class contains the constants for the aggregate XML reader.
 * 
 */
public class AggregateXMLConstants
{
    // Constants: values
    public static final String CHARSET_UTF_8 = "UTF-8"; //$NON-NLS-1$

    // the namespace and prefix used for the aggregate XML elements
    public static final String NAMESPACE = "http://www.ibm.com/olap"; //$NON-NLS-1$

    /**
     * The parser compares only local names, so the namespace and prefix are not checked while
     * reading.
     */
    public static final String PREFIX = "olap"; //$NON-NLS-1$

    // Constants: elements
    public static final String ELEMENT_ADVISOR_MEMORY_AGGREGATES = "advisorMemoryAggregates"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE = "aggregate"; //$NON-NLS-1$

    public static final String ELEMENT_DIMENSION_REF = "dimensionRef"; //$NON-NLS-1$

    public static final String ELEMENT_HIERARCHY_REF = "hierarchyRef"; //$NON-NLS-1$

    public static final String ELEMENT_LEVEL_REF = "levelRef"; //$NON-NLS-1$

    /**
     * allLevel and rootLevel carry no name attribute; only levelRef is named.
     */
    public static final String ELEMENT_ALL_LEVEL = "allLevel"; //$NON-NLS-1$

    public static final String ELEMENT_ROOT_LEVEL = "rootLevel"; //$NON-NLS-1$
    
    public static final String ELEMENT_MEASURE_REF = "measureRef"; //$NON-NLS-1$

    
    // Constants: attributes
    public static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    public static final String ATTRIBUTE_CATEGORY = "category"; //$NON-NLS-1$


    // Constants: values
    public static final String CATEGORY_PUBLIC = "public"; //$NON-NLS-1$

    /**
     * The parser reads the category of a dimensionRef as free text and does not compare it with
     * these two values.
     */
    public static final String CATEGORY_PRIVATE = "private"; //$NON-NLS-1$

}
