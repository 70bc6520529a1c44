package com.ibm.ba.flint.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * An {@link InputStream} transformer that can be serialized.
 */
@FunctionalInterface
public interface InputStreamDecorator extends Serializable {
   
    /**
     * A transformer that returns its input.
     * 
     * @return the identity transformer that returns its input.
     */
    public static InputStreamDecorator identity() { return in -> in; }
    
    /**
     * Decorate an {@link InputStream}.
     * 
     * @param in the input stream to transform
     * @return the transformed input stream
     * @throws IOException if unable to transform the stream
     */
    public InputStream decorate(InputStream in) throws IOException;
    
    /**
     * Returns a stream decorator that decorates its input with the given {@code before} function
     * then applies this decorator to that output.
     * 
     * @param before a function to transform an {@link InputStream} yielding another {@link InputStream}
     * @return a composed {@link InputStreamDecorator} that returns the output of this decorator
     * when this decorator is passed the output of {@code before}
     */
    public default InputStreamDecorator compose(InputStreamDecorator before) {
        // The null check runs here so a missing decorator fails at composition time rather than on
        // first use.
        Objects.requireNonNull(before);
        // before runs first on the raw stream and this decorator wraps its result, so this
        // decorator ends up outermost.
        return in -> decorate(before.decorate(in));
    }
    
    /**
     * Returns a stream decorator that passes to the given decorator the output of this decorator.
     * 
     * @param after a function to transform an {@link InputStream} yielding another {@link InputStream}
     * @return a composed {@link InputStreamDecorator} that returns the output of the {@code after} decorator
     * when passed the output of this decorator
     */
    public default InputStreamDecorator andThen(InputStreamDecorator after) {
        Objects.requireNonNull(after);
        // This decorator wraps first and after wraps its result, so after ends up outermost; the
        // reverse of compose.
        return in -> after.decorate(decorate(in));
    }
}
