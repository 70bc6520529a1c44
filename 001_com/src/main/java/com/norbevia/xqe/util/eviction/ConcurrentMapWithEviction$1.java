/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.norbevia.xqe.util.eviction;

class ConcurrentMapWithEviction$1 {}
