/*
 * Serializes cube cardinality metrics into an XML string. The string has an advisorMetrics root
 * with the xsi schema attributes, then a fact element holding the fact cardinality, then a slices
 * element with one slice per slice ID. Each slice carries its actual, estimated and fact
 * cardinalities, and a levels element that names the level, hierarchy and dimension for each
 * hierarchy that defines the slice. CubeCardinalityMetricsReader reads this layout back, except
 * for the sliceId attribute: the reader ignores it and rebuilds the slice from the levels.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.util.List;

/**
 * Writes a cube cardinality metrics instance as XML.
 */
public class CubeCardinalityMetricsWriter {
	
	/**
	 * Creates the XML serialization of the specified cube cardinality metrics instance.
	 */
	public static String generateXML(CubeCardinalityMetrics cubeCardinalityMetrics) {
		// The StringWriter gathers everything the XMLWriter emits, and it is read only after the
		// root element is closed, so the returned string is a complete document.
		StringWriter stringWriter = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(stringWriter);
        xmlWriter.setIndentString(CubeCardinalityMetricsXMLConstants.INDENT_STRING);
        xmlWriter.writeHeader(CubeCardinalityMetricsXMLConstants.VERSION_VALUE, CubeCardinalityMetricsXMLConstants.ENCODING_UTF8);
        xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_ADVISOR_METRICS, -1);
        xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.NAMESPACE_PREFIX_XSI, CubeCardinalityMetricsXMLConstants.NAMESPACE_URI_XSI);
        xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_NAME, CubeCardinalityMetricsXMLConstants.XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_VALUE);
        writeCubeCardinalityMetrics(xmlWriter, cubeCardinalityMetrics);
        xmlWriter.endElement(); //advisorMetrics
        return stringWriter.toString();
	}
	
	/**
	 * Writes the fact element first, then slices. The reader handles these two root children in
	 * either order.
	 */
	private static void writeCubeCardinalityMetrics(XMLWriter xmlWriter, CubeCardinalityMetrics cubeCardinalityMetrics) {
		//write the fact cardinality
		xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_FACT, -1);
		xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_FACT_CARDINALITY, cubeCardinalityMetrics.getFactCardinality());
		xmlWriter.endElement(); //fact
		
		//write the slices
		List<SliceCombination> sliceIds = cubeCardinalityMetrics.getSliceCardinalityIds();
		xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_SLICES, -1);
		// Slices are written in the order getSliceCardinalityIds returns them. An empty list still
		// writes an empty slices element.
		for (SliceCombination sliceId : sliceIds) {
			xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_SLICE, -1);
			//write the slice ID
			xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_SLICE_ID, sliceId.valueToString());
			//write the slice cardinality metrics
			SliceCardinalityMetrics sliceCardinalityMetrics = cubeCardinalityMetrics.getSliceCardinalityMetrics(sliceId);
			// These three attribute names are the ones parseSlice looks for. A missing attribute
			// would be read back as 0.
			xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_ACTUAL_SLICE_CARDINALITY, sliceCardinalityMetrics.getActualCardinality());
			xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_ESTIMATED_SLICE_CARDINALITY, sliceCardinalityMetrics.getEstimatedCardinality());
			xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_FACT_CARDINALITY_FOR_SLICE_CARDINALITY, sliceCardinalityMetrics.getFactCardinality());
			//write the levels for the slice
			writeLevels(xmlWriter, sliceId, cubeCardinalityMetrics.getMetaCube());
			//end slice
			xmlWriter.endElement();
		}
		xmlWriter.endElement(); //slices
	}
		
	/**
	 * Writes the levels that define the specified slice of the cube.
	 */
	public static void writeLevels(XMLWriter xmlWriter, SliceCombination sliceId, ROLAPMetaCube metaCube) {
		// The aggregate rebuilt from the slice ID supplies one list position per hierarchy. The
		// loop below assumes this order is dimensions, then each dimension's hierarchies, as the
		// cube lists them.
		Aggregate aggregate = Aggregate.createAggregateForSliceId(metaCube, sliceId);
        //write the levels that define this slice
        xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_LEVELS, -1);
        // Starts at -1 so the first increment gives index 0. For example, dimensions with 2 and 1
        // hierarchies give indexes 0, 1 and 2.
        int hierarchyIndex = -1;
        List<ROLAPMetaLevel> levels = aggregate.getLevels();
	        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
	        	for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
	        		hierarchyIndex++;
	        		ROLAPMetaLevel level = levels.get(hierarchyIndex);
	        		// A null entry means this hierarchy does not define the slice, so no level
	        		// element is written for it.
	        		if (level != null) {
	                    xmlWriter.beginElement(CubeCardinalityMetricsXMLConstants.ELEMENT_LEVEL, -1);
	                    // These are the attributes parseLevel passes to Aggregate.setLevel. If
	                    // that name no longer resolves in the cube, the reader drops the whole
	                    // slice.
	                    xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_LEVEL_NAME, level.getName());
	                    xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_HIERARCHY_NAME, hierarchy.getName());
	                    xmlWriter.attribute(CubeCardinalityMetricsXMLConstants.ATTRIBUTE_DIMENSION_NAME, dimension.getName());
	                    xmlWriter.endElement();
	        		}
	        	}
	        }
        xmlWriter.endElement(); //levels
	}
}
