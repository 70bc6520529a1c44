/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

class DMRQueryStrategy$1 {
}
