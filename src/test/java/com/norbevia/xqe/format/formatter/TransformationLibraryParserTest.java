/*
 * Parses a format library held in a string with TransformationLibraryParser and reads back what it
 * filed under the default pass. One assignment transformation has no child elements. The other has
 * only a description and no targetProperty attribute.
 */
package com.norbevia.xqe.format.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

/**
 * A format library read as the format service reads core.library.xml: its four layers, each
 * transformation filed under its pass.
 */
class TransformationLibraryParserTest
{
  @Test
  void assignmentsWithoutChildrenOrWithOnlyADescription() throws Exception
  {
    // The xsi namespace is declared on each transformation element itself, along with the xsi:type
    // that picks the assignment transformation.
    String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='assignmentTransformation'";
    // All four layer elements are present; only the default layer has content.
    XMLStreamReader reader = StaxUtil.createXMLStreamReader("<formatLibrary><defaultTransformationLayer>"
        + "<transformation" + xsi + " targetProperty='whenMissing' value='-'/>"
        + "<transformation" + xsi + " value='@default'><description>the default</description></transformation>"
        + "</defaultTransformationLayer><propertyTransformationLayer/><typeTransformationLayer/>"
        + "<expressionTransformationLayer/></formatLibrary>");
    // The reader is moved onto the formatLibrary element before consume is called.
    StaxUtil.moveToElement(reader, new QName("", "formatLibrary"));
    TransformationLibraryParser parser = new TransformationLibraryParser(null);
    // The parser is built with null, so the library it files into is set directly on the field
    // before consume.
    parser.currentLibrary = new Library("test");
    parser.consume(reader);

    // Both transformations of the default layer land in the default pass's defaultTransformations,
    // in document order.
    List<Transformation> read = parser.currentLibrary.getTransformationPass(TransformationPass.DEFAULT_PASS_NUMBER).defaultTransformations;
    assertEquals(2, read.size());
    AssignmentTransformation first = (AssignmentTransformation) read.get(0);
    AssignmentTransformation second = (AssignmentTransformation) read.get(1);
    assertEquals("whenMissing -", first.getTargetProperty() + " " + first.getValue());
    // A missing targetProperty reads back as null, which string concatenation prints as null.
    assertEquals("null @default", second.getTargetProperty() + " " + second.getValue());
  }
}
