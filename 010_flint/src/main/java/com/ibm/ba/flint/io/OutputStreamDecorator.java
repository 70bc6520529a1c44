package com.ibm.ba.flint.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * An {@link OutputStream} transformer that can be serialized.
 */
@FunctionalInterface
public interface OutputStreamDecorator extends Serializable {
   
    /**
     * A transformer that returns its input.
     * 
     * @return the identity transformer that returns its input.
     */
    public static OutputStreamDecorator identity() { return out -> out; }
    
    /**
     * Decorate an {@link OutputStream}.
     * 
     * @param out the output stream to transform
     * @return the transformed output stream
     * @throws IOException if unable to transform the stream
     */
    public OutputStream decorate(OutputStream out) throws IOException;
    
    /**
     * Returns a stream decorator that decorates its output with the given {@code before} function
     * then applies this decorator to that output.
     * 
     * @param before a function to transform an {@link OutputStream} yielding another {@link OutputStream}
     * @return a composed {@link OutputStreamDecorator} that returns the output of this decorator
     * when this decorator is passed the output of {@code before}
     */
    public default OutputStreamDecorator compose(OutputStreamDecorator before) {
        // The null check runs here so a missing decorator fails when the chain is built, not when
        // a stream is opened.
        Objects.requireNonNull(before);
        // before wraps the raw stream first and this decorator wraps that, so writes pass through
        // this decorator before reaching before's stream.
        return out -> decorate(before.decorate(out));
    }
    
    /**
     * Returns a stream decorator that passes to the given decorator the output of this decorator.
     * 
     * @param after a function to transform an {@link OutputStream} yielding another {@link OutputStream}
     * @return a composed {@link OutputStreamDecorator} that returns the output of the {@code after} decorator
     * when passed the output of this decorator
     */
    public default OutputStreamDecorator andThen(OutputStreamDecorator after) {
        Objects.requireNonNull(after);
        // after wraps the output of this decorator, so writes pass through after's stream first.
        return out -> after.decorate(decorate(out));
    }
}
