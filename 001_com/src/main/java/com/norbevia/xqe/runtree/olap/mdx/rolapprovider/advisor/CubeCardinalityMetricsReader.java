package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an XML serialized version of a CubeCardinalityMetrics and creates an appropriate instance.
 * Unexpected elements cause an exception; unknown attributes of a slice element are ignored.
 */
public class CubeCardinalityMetricsReader {

    //the reader that reads the xml
    private XMLStreamReader reader;
    
    //the cube for which cardinality metrics are being read
    private ROLAPMetaCube metaCube;
    
    //the resulting cube cardinality metrics instance
    private CubeCardinalityMetrics cubeCardinalityMetrics;
    
    //flag to indicate that parsing of levels of a slice was successful (false=an error occurred)
    //(used to ignore the cardinality metrics for a slice if the levels that define it weren't parsed properly)
    private boolean levelsValid;

    /**
     * Creates the cube cardinality metrics instance for the specified XML and cube.
     * @param xml an XML serialization of a CubeCardinalityMetrics instance
     * @param aMetaCube the cube for which CubeCardinalityMetrics are being read
     * @return a new instance of the XML parsed into a CubeCardinalityMetrics instance
     *         (note that metrics in the XML for levels of a cube that are no longer part of the cube will be ignored,
     *         so the CubeCardinalityMetrics instance may not reflect everything that was serialized into the XML)
     * @throws Exception if the specified XML is invalid
     */
    public static CubeCardinalityMetrics generateCubeCardinalityMetricsFromXML(String xml, ROLAPMetaCube aMetaCube) throws Exception {
        // The whole XML is parsed in memory; the reader is created per call and is never closed
        // here.
        XMLStreamReader reader = StaxUtil.createXMLStreamReader(xml);
        CubeCardinalityMetricsReader cubeCardinalityMetricsReader = new CubeCardinalityMetricsReader(reader, aMetaCube);
        return cubeCardinalityMetricsReader.parseCubeCardinalityMetrics();
    }
    
    /**
     * Instantiates a reader for the specified XML.
     * @param aReader a reader that is reading an XML serialized CubeCardinalityMetrics instance
     * @param aMetaCube the cube for which CubeCardinalityMetrics are being read
     */
    public CubeCardinalityMetricsReader(XMLStreamReader aReader, ROLAPMetaCube aMetaCube) {
        reader = aReader;
        metaCube = aMetaCube;
        cubeCardinalityMetrics = new CubeCardinalityMetrics(metaCube);
    }
        
    /**
     * Reads the XML as a cube cardinality metrics instance.
     * Any parse failure is reported as an XQERuntimeException.
     */
    public CubeCardinalityMetrics parseCubeCardinalityMetrics() {
        try {
            // Advances past the start of the document onto the root element so the iterator below
            // walks the root's children rather than the root itself.
            reader.next();
            //parse each child element of the root element
            ChildElementIterator childElementIterator = new ChildElementIterator(reader);
            while (childElementIterator.next()) {
                String elementName = reader.getLocalName();
                if (CubeCardinalityMetricsXMLConstants.ELEMENT_FACT.equals(elementName)) {
                    parseFact();
                } else if (CubeCardinalityMetricsXMLConstants.ELEMENT_SLICES.equals(elementName)) {
                    parseSlices();
                } else {
                    //we found an element that we didn't expect to see
                    throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
                }
            }
        } catch (Exception ex) {
            // Every failure, including unexpected elements, bad numbers and stream errors, is
            // rewrapped as a workload-log parse error naming the cube; no partial result is
            // returned.
            throw new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogFileCouldNotBeParsed, ex, "<no file>", metaCube.getName());
        }
        return cubeCardinalityMetrics;
    }
    
    /**
     * Parses the current fact element.
     */
    private void parseFact() throws XMLStreamException {        
        //parse the attributes
        for (int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_FACT_CARDINALITY.equals(attributeName)) {
                // A non-numeric or overflowing value throws NumberFormatException, which aborts
                // the whole parse rather than just this fact element.
                long cardinality = Long.valueOf(attributeValue); 
                cubeCardinalityMetrics.setFactCardinality(cardinality);
            } else {
                //unexpected attribute
                throwXQERuntimeExceptionThatElementWasUnexpected(attributeName);
            }
        }
        
        //skip the fact element end tag
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        // Any child content of the fact element is skipped unread, leaving the reader at its end
        // tag for the enclosing iterator.
        childElementIterator.skipToEnd();
    }
    
    /**
     * Parses the current slices element.
     */
    private void parseSlices() throws XMLStreamException {
        //parse each slice element
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while (childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if (CubeCardinalityMetricsXMLConstants.ELEMENT_SLICE.equals(elementName)) {
                parseSlice();
            } else {
                //unexpected element
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
    }
    
    /**
     * Parses the current slice element.
     */
    private void parseSlice() throws XMLStreamException {        
        //parse attributes
        long actualSliceCardinality = 0;
        long estimatedSliceCardinality = 0;
        long factCardinalityForSliceCardinality = 0;
        // Reset for each slice; any level of this slice that cannot be set clears it, and then the
        // slice's metrics are dropped.
        levelsValid = true;
        //parse the attributes
        for (int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_ACTUAL_SLICE_CARDINALITY.equals(attributeName)) {
                actualSliceCardinality = Long.valueOf(attributeValue); 
            } else if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_ESTIMATED_SLICE_CARDINALITY.equals(attributeName)) {
                estimatedSliceCardinality = Long.valueOf(attributeValue);
            } else if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_FACT_CARDINALITY_FOR_SLICE_CARDINALITY.equals(attributeName)) {
                factCardinalityForSliceCardinality = Long.valueOf(attributeValue); 
            } else {
                //it's ok to ignore unknown attributes
            }
        }
        
        //parse the levels of the slice
        Aggregate aggregate = new Aggregate(metaCube);
        
        //parse each element that defines levels that define a slice
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while (childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if (CubeCardinalityMetricsXMLConstants.ELEMENT_LEVELS.equals(elementName)) {
                parseLevels(aggregate);
            } else {
                //unexpected element
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
        
        //store the metrics for the slice
        if (levelsValid == true) {
            //get the slice represented by the specified levels
            SliceCombination sliceId = aggregate.getSliceId();
            //store the metrics for the slice
            SliceCardinalityMetrics sliceCardinalityMetrics = cubeCardinalityMetrics.getSliceCardinalityMetrics(sliceId);
            // Values are copied onto whatever metrics object the cube already holds for this
            // slice, so a duplicate slice element overwrites the earlier one.
            sliceCardinalityMetrics.setActualCardinality(actualSliceCardinality);
            sliceCardinalityMetrics.setEstimatedCardinality(estimatedSliceCardinality);
            sliceCardinalityMetrics.setFactCardinality(factCardinalityForSliceCardinality);
            cubeCardinalityMetrics.setSliceCardinalityMetrics(sliceId, sliceCardinalityMetrics);
        }
    }
    
    /**
     * Parses the current levels element.
     */
    private void parseLevels(Aggregate aggregate) throws XMLStreamException {
        //parse each level element
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while (childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if (CubeCardinalityMetricsXMLConstants.ELEMENT_LEVEL.equals(elementName)) {
                parseLevel(aggregate);
            } else {
                //unexpected element
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
    }
    
    /**
     * Parses the current level element.
     */
    private void parseLevel(Aggregate aggregate) throws XMLStreamException {
        //parse attributes
        String dimensionName = "";
        String hierarchyName = "";
        String levelName = "";
        //parse the attributes
        for (int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_DIMENSION_NAME.equals(attributeName)) {
                dimensionName = attributeValue;
            } else if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_HIERARCHY_NAME.equals(attributeName)) {
                hierarchyName = attributeValue;
            } else if (CubeCardinalityMetricsXMLConstants.ATTRIBUTE_LEVEL_NAME.equals(attributeName)) {
                levelName = attributeValue; 
            } else {
                // Unknown level attributes abort the whole parse, unlike unknown slice attributes.
                throwXQERuntimeExceptionThatElementWasUnexpected(attributeName);
            }
        }
        
        //set the specified level as a level that defines a slice
        try {
            // Any failure here, such as a level no longer present in the cube, marks only this
            // slice invalid; the remaining levels are still read so the reader stays aligned.
            aggregate.setLevel(dimensionName, hierarchyName, levelName);
        } catch (Exception ex) {
            //couldn't set the level, so the levels are invalid
            levelsValid = false;
        }
        
        //skip the level element end tag
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        // Leaves the reader on this level's end tag so the caller's iterator can move to the next
        // sibling.
        childElementIterator.skipToEnd();
    }
    
    /**
     * Also used for unexpected attribute names, which are reported under the same message key.
     */
    private void throwXQERuntimeExceptionThatElementWasUnexpected(String elementName) throws XQERuntimeException {
        throw new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogParserFoundUnexpectedElement, elementName);
    }
}
