package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

/**
 * This class consists purely of constants that are used to serialize a CubeCardinalityMetrics to XML and to deserialize from XML.
 */
public class CubeCardinalityMetricsXMLConstants {
	//the name of the advisor metrics file
	public static final String ADVISOR_METRICS_FILE_NAME = "advisor_metrics.xml";
	
	//useful XML constants
	public static final String ENCODING_UTF8 = "UTF-8";
    /**
     * Two spaces per nesting depth in the written XML.
     */
    public static final String INDENT_STRING = "  ";
    public static final String VERSION_VALUE = "1.0";
    public static final String NAMESPACE_PREFIX_XSI = "xmlns:xsi";
    public static final String NAMESPACE_URI_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_NAME = "xsi:noNamespaceSchemaLocation";
    public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_VALUE = "AdvisorMetrics.xsd";
	
	// XML elements and attributes used by the advisor metrics
    public static final String ELEMENT_ADVISOR_METRICS = "advisorMetrics";
    public static final String ELEMENT_FACT = "fact";
    /**
     * The same attribute name is used for the fact element, where the reader rejects unknown
     * attributes.
     */
    public static final String ATTRIBUTE_FACT_CARDINALITY = "cardinality";
    public static final String ELEMENT_SLICES = "slices";
    public static final String ELEMENT_SLICE = "slice";
    /**
     * Emitted by the writer only; the reader ignores it.
     */
    public static final String ATTRIBUTE_SLICE_ID = "sliceId";
    public static final String ATTRIBUTE_ACTUAL_SLICE_CARDINALITY = "actualCardinality";
    public static final String ATTRIBUTE_ESTIMATED_SLICE_CARDINALITY = "estimatedCardinality";
    /**
     * Holds the fact cardinality at the time the slice was measured, separate from the cube-wide
     * fact cardinality.
     */
    public static final String ATTRIBUTE_FACT_CARDINALITY_FOR_SLICE_CARDINALITY = "factCardinality";    
    public static final String ELEMENT_LEVELS = "levels";
    public static final String ELEMENT_LEVEL = "level";
    public static final String ATTRIBUTE_LEVEL_NAME = "name";
    public static final String ATTRIBUTE_HIERARCHY_NAME = "hierarchy";
    public static final String ATTRIBUTE_DIMENSION_NAME = "dimension";    
}
