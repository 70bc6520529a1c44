/*
 * Declares an empty class that only this package can see.
 */
package com.ibm.ba.flint.thrift.query;

/**
 * It has no fields or methods, so it holds no state.
 */
class QueryServiceFieldIndex {
}
