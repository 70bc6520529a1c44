/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package com.norbevia.xqe.resultsets.md;

class CubeCache$1
{
}
