package com.norbevia.xqe.format;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The format service's resources: the format schema's types and properties, then the query
 * service's own property definitions added to them.
 */
class FormatServiceLoaderTest
{
  @Test
  void numberPropertyWithoutADefaultValueLoads()
  {
    // Loaded from the classpath relative to this class's package.
    InputStream schema = getClass().getResourceAsStream("V5_format.xsd");
    // The number property has no default value attribute.
    InputStream definitions = new ByteArrayInputStream(("<formatPropertyDefinitions>"
        + "<propertyDefinition name='rounding' valueType='number'><formatType type='all'/></propertyDefinition>"
        + "</formatPropertyDefinitions>").getBytes(StandardCharsets.UTF_8));
    FormatServiceLoader loader = new FormatServiceLoader(null, "V5_format.xsd", "xqe.propertyDefinition.xml");
    // Returns true when the definitions were loaded.
    assertTrue(loader.loadPropertyDefinitions(schema, definitions));
  }
}
