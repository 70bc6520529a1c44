/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.norbevia.xqe.data.providers.relational.xml;

class XMLDataProvider$1
{
}
