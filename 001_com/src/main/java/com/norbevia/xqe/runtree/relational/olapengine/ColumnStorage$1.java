/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

class ColumnStorage$1 {
}
