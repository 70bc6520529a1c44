/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings;

public class OLAPDecorationWarningCodes 
{
}
