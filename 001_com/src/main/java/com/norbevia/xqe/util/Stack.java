package com.norbevia.xqe.util;

/**
 * Unsynchronized stack; the same as {@link LinkedStack} (push, pop, peek, size, iteration from
 * the top).
 */
public class Stack<T> extends LinkedStack<T>
{
}
