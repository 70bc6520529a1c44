package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads OlapInfo metadata (cube name, axes, hierarchies and cell properties) into the dataset
 * supplied by the base class.
 */
public class OlapInfoHandler extends DatasetAwareComponentHandler 
{
  /**
   * The children that should appear immediately after the OlapInfo element.
   */
  private static final String[] OLAP_INFO_CHILDREN = {
      "CubeInfo",   //$NON-NLS-1$
      "AxesInfo",   //$NON-NLS-1$
      "CellInfo",   //$NON-NLS-1$
  }; 
    
  /**
   * Flag indicating whether an <I>OlapInfo</I> element has been consumed by this handler.
   */
  private boolean consumedOlapInfo = false;
  
  /**
   * The name of the cube associated with the dataset.
   */
  private String cubeName = null;
  
  /**
   * The property filter to use for hierarchies.
   */
  private IPropertyFilter hierarchyPropertyFilter = null;

  /**
   * The property filter to use for cells.
   */
  private IPropertyFilter cellPropertyFilter = null;
  
  /**
   * The number of expected axes in the result.
   */
  private final int expectedEdgeCount;
  
  public OlapInfoHandler() {
    // Zero means no limit on the number of axes kept.
    this.expectedEdgeCount = 0;
  }
  
  public OlapInfoHandler(int nExpectedEdges) {
    this.expectedEdgeCount = nExpectedEdges;
  }
  
  public boolean hasConsumedOlapInfo() {
    return consumedOlapInfo; 
  }
  
  public String getCubeName() {
    return cubeName; 
  }
  
  
  /**
   * Sets the filter that should be used when processing the properties of hierarchies.
   * 
   * @param theHierarchyPropertyFilter The hierarchy property filter, or {@code null} if no
   *        filtering should be performed.
   */
  public void setHierarchyPropertyFilter(final IPropertyFilter theHierarchyPropertyFilter) {
    this.hierarchyPropertyFilter = theHierarchyPropertyFilter;
  }

  /**
   * Sets the filter that should be used when processing the properties of cells.
   * 
   * @param theCellPropertyFilter The cell property filter, or {@code null} if no filtering
   *        should be performed.
   */
  public void setCellPropertyFilter(final IPropertyFilter theCellPropertyFilter) {
    this.cellPropertyFilter = theCellPropertyFilter;
  }

  /**
   * Tests whether a property's metadata should be retained. The test is made using the filter
   * set via {@link #setHierarchyPropertyFilter(IPropertyFilter)}.
   * 
   * @param propertyName The property name.
   * 
   * @return {@code true} if the hierarchy property should be retained; {@code false} if the
   *         property should be discarded and not exposed to higher level logic.
   */
  private boolean canRetainHierarchyProperty(final String propertyName) {
    // A null filter retains every property.
    return ( (null == hierarchyPropertyFilter) || hierarchyPropertyFilter.canRetain(propertyName) );
  }

  /**
   * Tests whether a cell property's metadata should be retained. The test is made using the 
   * filter set via {@link #setCellPropertyFilter(IPropertyFilter)}.
   * 
   * @param propertyName The property name.
   * 
   * @return {@code true} if the cell property should be retained; {@code false} if the
   *         property should be discarded and not exposed to higher level logic.
   */
  private boolean canRetainCellProperty(final String propertyName) {
    return ( (null == cellPropertyFilter) || cellPropertyFilter.canRetain(propertyName) );
  }
  
  @Override
  protected void releaseImpl() {
    // Release drops the dataset and filters; reset only clears per-response state, so filters
    // survive a reset.
    setDataset(null);
    this.cubeName = null;
    this.hierarchyPropertyFilter = null;
    this.cellPropertyFilter = null;
  }

  @Override
  protected void resetImpl() {
    consumedOlapInfo = false; 
    cubeName = null; 
  }

  
  @Override
  public void consume(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "OlapInfo");       //$NON-NLS-1$

    final ChildElementIterator childIter = new ChildElementIterator(reader);
    // An Exception child ends processing of the whole OlapInfo element; any siblings after it are
    // not read.
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "CubeInfo")) {       //$NON-NLS-1$
        consumeCubeInfo(reader);
      }
      else if (StaxUtil.testOnStartElement(reader, "AxesInfo")) {     //$NON-NLS-1$
        consumeAxesInfo(reader);
      }
      else if (StaxUtil.testOnStartElement(reader, "CellInfo")) {    //$NON-NLS-1$
        consumeCellInfo(reader);
      }
      else if (StaxUtil.testOnStartElement(reader, "Exception")) {   //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;
      }
      else {
        // Any child other than the three known ones or Exception fails the parse.
        throwUnexpectedElementException(OLAP_INFO_CHILDREN, reader.getLocalName());
      }
    }
    
    consumedOlapInfo = true; 
  }

  
  private void consumeCubeInfo(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "CubeInfo");      //$NON-NLS-1$
    
    final ChildElementIterator childIter = new ChildElementIterator(reader);
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "Cube")) {        //$NON-NLS-1$
        // Only CubeName is read; other children of Cube are passed over by moving to its end tag,
        // and a later Cube overwrites the name.
        StaxUtil.moveToElement(reader, "CubeName");             //$NON-NLS-1$
        reader.require(XMLStreamConstants.START_ELEMENT, null, "CubeName"); //$NON-NLS-1$
        cubeName = reader.getElementText();
        reader.require(XMLStreamConstants.END_ELEMENT, null, "CubeName");  //$NON-NLS-1$
        
        StaxUtil.moveToEndElement(reader, "Cube");              //$NON-NLS-1$
      }
      else if (StaxUtil.testOnStartElement(reader, "Exception")) {   //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;
      }
      else {
        throwUnexpectedElementException("Cube", reader.getLocalName());
      }
    }
  }

  
  private void consumeAxesInfo(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "AxesInfo");      //$NON-NLS-1$
    
    final ChildElementIterator childIter = new ChildElementIterator(reader);
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "AxisInfo")) {       //$NON-NLS-1$
        consumeAxisInfo(reader);
      }
      else if (StaxUtil.testOnStartElement(reader, "Exception")) {   //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;
      }
      else {
        throwUnexpectedElementException("AxisInfo", reader.getLocalName());
      }
    }
  }

  
  private void consumeAxisInfo(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "AxisInfo");      //$NON-NLS-1$

    // Counted before the limit check, so skipped axes are still included in the logged count.
    XMLALogContext.get().incrementAxisCount();

    // Skip any axes beyond the expected number.
    if ((this.expectedEdgeCount > 0) && (dataset.getAxesInfo().numAxes() == this.expectedEdgeCount)) {
        StaxUtil.skipElement(reader);
        return;
    }

    
    final String axisName = reader.getAttributeValue(null, "name");     //$NON-NLS-1$
    
    final XMLADataset.AxisInfo axisInfo = dataset.getAxesInfo().addAxis(axisName);
    
    final ChildElementIterator childIter = new ChildElementIterator(reader);
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "HierarchyInfo")) {       //$NON-NLS-1$  
        consumeHierarchyInfo(reader, axisInfo);
      }
      else if (StaxUtil.testOnStartElement(reader, "Exception")) {   //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;
      }
      else {
        throwUnexpectedElementException("HierarchyInfo", reader.getLocalName());
      }
    }
  }

  /**
   * "HierarchyInfo" := (Annotation?, (Property | AttrInfo)*)
   */
  private void consumeHierarchyInfo(final XMLStreamReader reader, final XMLADataset.AxisInfo axisInfo) throws XMLStreamException {
    assertAtStartElement(reader, "HierarchyInfo");      //$NON-NLS-1$
    
    // The name attribute may be absent, in which case the hierarchy is added with a null name.
    final String hierarchyName = reader.getAttributeValue(null, "name");    //$NON-NLS-1$

    final XMLADataset.HierarchyInfo hierarchyInfo = axisInfo.addHierarchy(hierarchyName);
    
    
    final ChildElementIterator childIter = new ChildElementIterator(reader);
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "Exception")) {  //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;        
      }
      
      // Either a Property or an AttrInfo element.
      final String tagName = reader.getLocalName();
      final String propertyName = reader.getAttributeValue(null, "name");      //$NON-NLS-1$

      XMLAValue defaultValue = null;
      
      // Filtered properties are skipped whole, so their Default child is never read.
      if (!canRetainHierarchyProperty(propertyName)) {
        StaxUtil.skipElement(reader);
        continue;
      }
      
      // Moves to either the first child or this element's own end tag; in the latter case no
      // default is recorded.
      reader.nextTag();
      if (StaxUtil.testOnStartElement(reader, "Exception")) {  //$NON-NLS-1$ 
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;        
      }
      if (StaxUtil.testOnStartElement(reader, "Default")) {    //$NON-NLS-1$
        defaultValue = XMLAValue.valueOf(reader.getElementText(), ValueTypeEnum.UNKNOWN);  // Form of the value is unknown until we process it.
        reader.require(XMLStreamConstants.END_ELEMENT, null, "Default");   //$NON-NLS-1$
        
        // Moves past anything after Default up to this element's end tag, so the loop resumes at
        // the next sibling.
        StaxUtil.moveToEndElement(reader, tagName);
        reader.require(XMLStreamConstants.END_ELEMENT, null, tagName);         //$NON-NLS-1$
      }
      else if (StaxUtil.testOnStartElement(reader)) {
        throwUnexpectedElementException("Default", reader.getLocalName()); 
      }
      
      if (null != defaultValue) {
        hierarchyInfo.associateTagToProperty(tagName, propertyName, defaultValue);
      } 
      else {
        hierarchyInfo.associateTagToProperty(tagName, propertyName);
      }
    }
  }
  
  
  private void consumeCellInfo(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "CellInfo");       //$NON-NLS-1$

    // Properties are added to the dataset's single CellInfo; this does not create a new one.
    final XMLADataset.CellInfo cellInfo = dataset.getCellInfo();
    
    final ChildElementIterator childIter = new ChildElementIterator(reader); 
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "Exception")) {   //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;        
      }
      
      final String tagName = reader.getLocalName();
      final String propertyName = reader.getAttributeValue(null, "name");    //$NON-NLS-1$
      
      XMLAValue defaultValue = null;
      
      if (!canRetainCellProperty(propertyName)) {
        StaxUtil.skipElement(reader);
        continue;
      }
      
      reader.nextTag();
      if (StaxUtil.testOnStartElement(reader, "Exception")) {  //$NON-NLS-1$
        StaxUtil.skipElement(reader);
        childIter.skipToEnd();
        break;        
      }
      if (StaxUtil.testOnStartElement(reader, "Default")) {  //$NON-NLS-1$
        // Kept as text with an unknown type because the property's type is not known at this
        // point.
        defaultValue = XMLAValue.valueOf(reader.getElementText(), ValueTypeEnum.UNKNOWN);  // Form of the value is unknown until we process it.
        reader.require(XMLStreamConstants.END_ELEMENT, null, "Default");   //$NON-NLS-1$
        StaxUtil.moveToEndElement(reader, tagName);
        reader.require(XMLStreamConstants.END_ELEMENT, null, tagName);         //$NON-NLS-1$
      }
      else if (StaxUtil.testOnStartElement(reader)) {
        throwUnexpectedElementException("Default", reader.getLocalName());  //$NON-NLS-1$
      }
      
      if (null != defaultValue) {
        cellInfo.associateTagToProperty(tagName, propertyName, defaultValue);
      } 
      else {
        cellInfo.associateTagToProperty(tagName, propertyName);
      }
    }
  }
}
