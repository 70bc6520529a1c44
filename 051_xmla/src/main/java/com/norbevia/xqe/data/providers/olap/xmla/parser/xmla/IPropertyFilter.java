/*
 * Decides by name which properties or columns a parser keeps.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

public interface IPropertyFilter
{
	boolean canRetain(final String propertyName);
}
