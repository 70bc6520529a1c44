/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norbevia.xqe.function.set;

class RatioToReport$1 {
}
