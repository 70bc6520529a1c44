package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class parses the aggregate XML and collects:
 * <ul>
 * <li>the aggregate names
 * <li>the dimensions, hierarchies, and levels referenced by the aggregates
 * <li>the measures referenced by the aggregates
 * </ul>
 * The information is stored in simple data model created for the aggregate metadata.
 * 
 */
public class AggregateXMLParser
{
    // the aggregate XML
    private String aggregateXML;
    
    /**
     * Constructs an <code>AggregateXMLParser</code> object for a string with the aggregate XML.
     * 
     * @param theAggregateXML the string with the aggregate XML
     */
    public AggregateXMLParser (String theAggregateXML)
    {
        super ();

        // store the aggregate XML
        aggregateXML = theAggregateXML;
    }

    /**
     * Creates an XML stream reader for the aggregate XML, and moves the reader to the root element. If the root
     * element is not what is expected, an <code>XQERuntimeException</code> is thrown.
     * 
     * @return the XML stream reader or null if no tokens are present
     * @throws XMLStreamException if an XML stream error occurs
     */
    private XMLStreamReader createReader () throws XMLStreamException
    {
        // create an XML stream reader, and throw an exception for an error
        XMLStreamReader reader = StaxUtil.createXMLStreamReader (aggregateXML);

        // move the XML stream reader to the first start element
        if (StaxUtil.moveToElement (reader))
        {        
            // the advisorMemoryAggregates element must be the root element
            String elementName = reader.getLocalName ();
            // Only advisorMemoryAggregates is accepted as the root. Any other root fails before
            // its children are read.
            if (! AggregateXMLConstants.ELEMENT_ADVISOR_MEMORY_AGGREGATES.equals (elementName))
            {
                // This call always throws, so the reader is never returned for a wrong root.
                throwXQERuntimeExceptionThatElementWasUnexpected (elementName);
            }

            // return the XML stream reader
            return reader;
        }
        else
        {
            // no tokens are present, so just return null
            return null;
        }
    }

    /**
     * Parses the aggregate XML and returns a list of aggregate elements.
     * 
     * @return the list of aggregate elements
     */
    public List <AggregateElement> parseAggregateElements ()
    {
        // Every failure, including the XQERuntimeExceptions raised by the structure checks below,
        // is logged and wrapped in one exception that carries the whole XML.
        try
        {
            // create a list of aggregate metadata objects
            List <AggregateElement> aggregateElements = new ArrayList <AggregateElement> ();

            // indicate that the parsing of the aggregate XML is beginning
            ROLAPLog.log ("ROLAPAggregateAdvisor", "Parsing the aggregate XML began."); //$NON-NLS-1$ //$NON-NLS-2$
            // Logs the complete input XML, so the log grows with the size of the document.
            ROLAPLog.log ("ROLAPAggregateAdvisor", String.format ( //$NON-NLS-1$
                "The aggregate XML is: %s", aggregateXML)); //$NON-NLS-1$

            // create the XML stream reader and move to the first start element
            XMLStreamReader reader = createReader ();
            // A null reader means the input has no element at all, and an empty list is returned
            // instead of an error.
            if (reader != null)
            {
                // move into the children of the advisorMemoryAggregates element
                ChildElementIterator rootChildElementIterator = new ChildElementIterator (reader);
                // Any direct child of the root other than aggregate is rejected; text between
                // elements is not seen here.
                while (rootChildElementIterator.next ())
                {
                    // what start element was parsed?
                    String elementName = reader.getLocalName ();
                    if (AggregateXMLConstants.ELEMENT_AGGREGATE.equals (elementName))
                    {
                        // create aggregate metadata from the aggregate element
                        AggregateElement aggregateElement = parseAggregateElement (reader);
                        
                        // add the aggregate element to the list
                        aggregateElements.add (aggregateElement);
                    }
                    else
                    {
                        // throw an exception for the unexpected element
                        throwXQERuntimeExceptionThatElementWasUnexpected (elementName);
                    }
                }
            }

            // indicate that the parsing of the aggregate XML is complete
            ROLAPLog.log ("ROLAPAggregateAdvisor", "Parsing the aggregate XML ended."); //$NON-NLS-1$ //$NON-NLS-2$

            return aggregateElements;
        }
        catch (Exception ex)
        {
            // indicate that the parsing of the aggregate XML has failed
            ROLAPLog.logError ("ROLAPAggregateAdvisor", //$NON-NLS-1$
                "Parsing the aggregate XML failed.", ex); //$NON-NLS-1$

            // create an exception for the aggregate XML
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLCouldNotBeParsed,
                ex,
                // add the aggregate XML to the exception
                aggregateXML);
        }
    }

    /**
     * Parses the aggregate element.
     * 
     * @param reader the XML stream reader
     * @return the aggregate element
     * @throws XMLStreamException if an XML stream error occurs
     */
    private AggregateElement parseAggregateElement (XMLStreamReader reader) throws XMLStreamException
    {
        // create aggregate metadata
        AggregateElement aggregateElement = new AggregateElement ();

        // set the name
        String aggregateName = getName (reader);
        // getName throws when the name attribute is missing, so every aggregate that is built has
        // a non-null name.
        aggregateElement.setName (aggregateName);
        
        // parse the aggregate child elements
        parseAggregateChildElements (reader, aggregateElement);

        return aggregateElement;
    }

    /**
     * Parses the aggregate child elements.
     * 
     * @param reader the XML stream reader
     * @param aggregateElement the aggregate metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseAggregateChildElements (XMLStreamReader reader, AggregateElement aggregateElement)
        throws XMLStreamException
    {
        // for each aggregate child element...
        ChildElementIterator aggregateChildElementIterator = new ChildElementIterator (reader);
        // Children may come in any order and mixed. The dimension and measure counts are checked
        // only after all of them have been read.
        while (aggregateChildElementIterator.next ())
        {
            // parse the aggregate child element, and throw an exception if there is an error
            parseAggregateChildElement (reader, aggregateElement);
        }

        // check for zero dimensions because the aggregate is invalid without one
        if (aggregateElement.getDimensionRefElements ().isEmpty ())
        {
            // throw an exception for zero dimensions
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLContainsNoDimensions,
                // add the aggregate name
                aggregateElement.getName ());
        }

        // check for zero measures because the aggregate is invalid without one
        if (aggregateElement.getMeasureRefElements ().isEmpty ())
        {
            // throw an exception for zero measures
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLContainsNoMeasures,
                // add the aggregate name
                aggregateElement.getName ());
        }
    }

    /**
     * Parses the aggregate child element.
     * 
     * @param reader the XML stream reader
     * @param aggregateElement the aggregate metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseAggregateChildElement (XMLStreamReader reader, AggregateElement aggregateElement)
        throws XMLStreamException
    {
        // what start element was parsed?
        String elementName = reader.getLocalName ();
        if (AggregateXMLConstants.ELEMENT_DIMENSION_REF.equals (elementName))
        {
            // parse the dimensionRef element
            parseDimensionRefElement (reader, aggregateElement);
        }
        else if (AggregateXMLConstants.ELEMENT_MEASURE_REF.equals (elementName))
        {
            // parse the measureRef element
            parseMeasureRefElement (reader, aggregateElement);
        }
        else
        {
            // throw an exception for the unexpected element
            throwXQERuntimeExceptionThatElementWasUnexpected (elementName);
        }
    }

    /**
     * Parses the dimensionRef element.
     * 
     * @param reader the XML stream reader
     * @param aggregateElement the aggregate metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseDimensionRefElement (XMLStreamReader reader, AggregateElement aggregateElement)
        throws XMLStreamException
    {
        // create a dimension reference element
        DimensionRefElement dimensionRefElement = new DimensionRefElement ();

        // set the name
        String dimensionName = getName (reader);
        // Both name and category are required on dimensionRef; a missing one throws before any
        // hierarchy is read.
        dimensionRefElement.setName (dimensionName);
        
        // set the category
        String dimensionCategory = getCategory (reader);
        // The value is stored without checking it against the public and private constants.
        dimensionRefElement.setCategory (dimensionCategory);

        // set the aggregate metadata
        dimensionRefElement.setAggregateElement (aggregateElement);
        
        // parse the hierarchyRef elements
        parseHierarchyRefElements (reader, dimensionRefElement);
        
        // add the dimension reference element to the aggregate metadata
        aggregateElement.addDimensionRefElement (dimensionRefElement);
    }

    /**
     * Parses the hierarchyRef elements.
     * 
     * @param reader the XML stream reader
     * @param dimensionRefElement the dimension reference metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseHierarchyRefElements (XMLStreamReader reader, DimensionRefElement dimensionRefElement)
        throws XMLStreamException
    {
        // for each hierarchyRef child element...
        ChildElementIterator dimensionRefChildElementIterator = new ChildElementIterator (reader);
        // parseLevelElement reads only the first child of a hierarchyRef, so the reader is moved
        // to the end of the hierarchyRef here. Without this, the next call to next() would land in
        // leftover content.
        while (dimensionRefChildElementIterator.next ())
        {
            // parse the hierarchyRef element
            parseHierarchyRefElement (reader, dimensionRefElement);
            
            // move to the end element for the hierarchyRef element
            StaxUtil.moveToEndElement (reader);
        }

        // check for zero hierarchies because the aggregate is invalid without starting with a hierarchy
        if (dimensionRefElement.getHierarchyRefElements ().isEmpty ())
        {
            // get the aggregate metadata
            String aggregateName = dimensionRefElement.getAggregateElement ().getName ();

            // get the dimension reference metadata
            String dimensionName = dimensionRefElement.getName ();

            // throw an exception for zero hierarchies
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLContainsNoHierarchies,
                // add the aggregate and dimension names
                aggregateName, dimensionName);
        }
    }

    /**
     * Parses the hierarchyRef element.
     * 
     * @param reader the XML stream reader
     * @param dimensionRefElement the dimension reference metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseHierarchyRefElement (XMLStreamReader reader, DimensionRefElement dimensionRefElement)
        throws XMLStreamException
    {
        // what element was parsed?
        String elementName = reader.getLocalName ();
        // Only hierarchyRef is allowed under dimensionRef.
        if (AggregateXMLConstants.ELEMENT_HIERARCHY_REF.equals (elementName))
        {
            // create a hierarchy reference element
            HierarchyRefElement hierarchyRefElement = new HierarchyRefElement ();

            // set the name
            String hierarchyName = getName (reader);
            // The name is read before the children because the attributes are only available while
            // the reader is on the start tag.
            hierarchyRefElement.setName (hierarchyName);
            
            // set the dimension reference metadata
            hierarchyRefElement.setDimensionRefElement (dimensionRefElement);

            // parse the level element
            parseLevelElement (reader, hierarchyRefElement);

            // add the hierarchy reference element to the dimension reference metadata
            dimensionRefElement.addHierarchyRefElement (hierarchyRefElement);
        }
        else
        {
            // throw an exception for the unexpected element
            throwXQERuntimeExceptionThatElementWasUnexpected (elementName);
        }
    }

    /**
     * Parses the level element.
     * 
     * @param reader the XML stream reader
     * @param hierarchyRefElement the hierarchy reference metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseLevelElement (XMLStreamReader reader, HierarchyRefElement hierarchyRefElement)
        throws XMLStreamException
    {
        // for the level element...
        ChildElementIterator hierarchyRefChildElementIterator = new ChildElementIterator (reader);
        // Only the first child is used as the level; the caller skips any later siblings. A
        // hierarchyRef with no children leaves the level null, and that is rejected below.
        if (hierarchyRefChildElementIterator.next ())
        {
            // what element was parsed?
            String elementName = reader.getLocalName ();
            // Every branch either assigns this variable or throws, so it is non-null when it is
            // used after the branches.
            LevelElement levelElement = null;
            if (AggregateXMLConstants.ELEMENT_ALL_LEVEL.equals (elementName))
            {
                levelElement = new AllLevelElement ();
            }
            else if (AggregateXMLConstants.ELEMENT_ROOT_LEVEL.equals (elementName))
            {
                levelElement = new RootLevelElement ();
            }
            else if (AggregateXMLConstants.ELEMENT_LEVEL_REF.equals (elementName))
            {
                // create a level reference element
                LevelRefElement levelRefElement = new LevelRefElement ();

                // set the name
                String levelName = getName (reader);
                // Only levelRef requires a name; allLevel and rootLevel are not named.
                levelRefElement.setName (levelName);
                
                // Stored through the LevelElement interface, so callers tell the kinds apart by
                // their runtime class.
                levelElement = levelRefElement;
            }
            else
            {
                // throw an exception for the unexpected element
                throwXQERuntimeExceptionThatElementWasUnexpected (elementName);
            }

            // set the hierarchy reference metadata
            levelElement.setHierarchyRefElement (hierarchyRefElement);
            
            // add the level element to the hierarchy reference metadata
            hierarchyRefElement.setLevelElement (levelElement);
            
            // move to the end element for the level element
            StaxUtil.moveToEndElement (reader);
        }
        
        // check for zero levels because the aggregate is invalid without a level
        if (hierarchyRefElement.getLevelElement () == null)
        {
            // get the dimension reference metadata
            DimensionRefElement dimensionRefElement = hierarchyRefElement.getDimensionRefElement ();

            // get the aggregate metadata
            AggregateElement aggregateElement = dimensionRefElement.getAggregateElement ();

            // get the aggregate, dimension, and hierarchy names
            String aggregateName = aggregateElement.getName ();
            // The back-links were set during parsing, so the whole chain can be resolved here to
            // build the message.
            String dimensionName = dimensionRefElement.getName ();
            String hierarchyName = hierarchyRefElement.getName ();

            // throw an exception to indicate that there is no level for the specified aggregate, dimension, and
            // hierarchy
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLContainsNoLevel,
                // add the aggregate, dimension, and hierarchy names
                aggregateName, dimensionName, hierarchyName);
        }
    }

    /**
     * Parses the measureRef element.
     * 
     * @param reader the XML stream reader
     * @param aggregateElement the aggregate metadata
     * @throws XMLStreamException if an XML stream error occurs
     */
    private void parseMeasureRefElement (XMLStreamReader reader, AggregateElement aggregateElement)
        throws XMLStreamException
    {
        // create a measure reference metadata
        MeasureRefElement measureRefElement = new MeasureRefElement ();

        // set the name
        String measureName = getName (reader);
        // A measureRef has no children that are read; moveToEndElement skips whatever it contains.
        measureRefElement.setName (measureName);
        
        // set the aggregate metadata
        measureRefElement.setAggregateElement (aggregateElement);

        // add the measure reference element to the aggregate metadata
        aggregateElement.addMeasureRefElement (measureRefElement);
        
        // move to the end element for the measureRef element
        StaxUtil.moveToEndElement (reader);
    }

    /**
     * Returns the name attribute value.
     * 
     * @param reader the XML stream reader
     * @return the name attribute value
     * @throws XQERuntimeException if the attribute is missing
     */
    private static String getName (XMLStreamReader reader)
    {
        // Throws XQERuntimeException and never returns null.
        return getAttributeValue (reader, AggregateXMLConstants.ATTRIBUTE_NAME);
    }

    /**
     * Returns the category attribute value.
     * 
     * @param reader the XML stream reader
     * @return the category attribute value
     * @throws XQERuntimeException if the attribute is missing
     */
    private static String getCategory (XMLStreamReader reader)
    {
        // Required attribute; it is only read for dimensionRef.
        return getAttributeValue (reader, AggregateXMLConstants.ATTRIBUTE_CATEGORY);
    }

    /**
     * Returns the attribute value for the specified attribute name.
     * 
     * @param reader the XML stream reader
     * @param attributeName the attribute name
     * @return the attribute value
     * @throws XQERuntimeException if the attribute is missing
     */
    private static String getAttributeValue (XMLStreamReader reader, String attributeName)
    {
        // get the attribute value
        String attributeValue = reader.getAttributeValue (null, attributeName);
        // The lookup uses a null namespace URI, and a missing attribute fails with the element and
        // attribute names. An empty value is still accepted.
        if (attributeValue == null)
        {
            // throw an exception for a null attribute value
            throw new XQERuntimeException (
                XQEMessageKeys.ROL_AggregateXMLIsMissingAttribute,
                // add the element name
                reader.getLocalName (),
                // add the attribute name
                attributeName);
        }

        // Never null at this point.
        return attributeValue;
    }

    /**
     * Throws an <code>XQERuntimeException</code> for the unexpected element.
     * 
     * @param elementName the element name
     * @throws XQERuntimeException always
     */
    private void throwXQERuntimeExceptionThatElementWasUnexpected (String elementName) throws XQERuntimeException
    {
        // throw an exception for the unexpected element
        throw new XQERuntimeException (
            XQEMessageKeys.ROL_AggregateXMLParserFoundUnexpectedElement,
            // add the element name
            elementName);
    }
}
