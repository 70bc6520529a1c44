package com.norbevia.xqe.format.string;

/** 
 * Provides a mechanism for internal format parsers to pass format string data to the parsing procedures in a type
 * safe way.
 */
public interface IFormatInfo
{

}
