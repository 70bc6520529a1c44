/*
 * Declares an empty, package-private class with no fields or methods.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util;

class QuerySubjectSQLGenerator$1 {
}
