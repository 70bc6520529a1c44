package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Ends a producer because another producer had an error.
 */
public class OtherProducerHadError extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;

}
