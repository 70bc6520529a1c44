package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.util.IReleasable;

/**
 * A resource that can be released and that reports whether it is session or request scoped.
 */
public interface IContextable extends IReleasable, IScopable
{
}
