/*
 * An empty package-private class declaring no fields, methods or constructors.
 */
package com.norbevia.xqe.runtree.ma;

class XMATabularResultSet$1 {
}
