/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.Serializer (an abstract class in that
 * line; Maven Central serves only the 3.1+ line, where it is an interface that mx4j-tools 3.0.1's
 * JMXSerializer can't extend). Written from the Hessian 1.0 wire format and mx4j's calls.
 */
package com.caucho.hessian.io;

import java.io.IOException;

/**
 * Writes one object of a type to a Hessian stream.
 */
public abstract class Serializer
{
    public abstract void writeObject(Object obj, AbstractHessianOutput out) throws IOException;
}
