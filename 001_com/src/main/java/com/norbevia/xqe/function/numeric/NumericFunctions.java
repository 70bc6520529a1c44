package com.norbevia.xqe.function.numeric;

/**
 * This class is used as a container for a list of classes which are the built-in numeric functions
 * in XQE.
 */
public abstract class NumericFunctions
{
    /** The classes which are the built-in numeric functions. */
    public static final Class<?>[] CLASSES = {
        com.norbevia.xqe.function.numeric.Abs.class,
        com.norbevia.xqe.function.numeric.Arccos.class,
        com.norbevia.xqe.function.numeric.Arcsin.class,
        com.norbevia.xqe.function.numeric.Arctan.class,
        com.norbevia.xqe.function.numeric.Ascii.class,
        com.norbevia.xqe.function.numeric.Asciiz.class,
        com.norbevia.xqe.function.numeric.Ceiling.class,
        com.norbevia.xqe.function.numeric.Cos.class,
        com.norbevia.xqe.function.numeric.Coshyp.class,
        com.norbevia.xqe.function.numeric.Exp.class,
        com.norbevia.xqe.function.numeric.Floor.class,
        com.norbevia.xqe.function.numeric.Ln.class,
        com.norbevia.xqe.function.numeric.Log10.class,
        com.norbevia.xqe.function.numeric.Power.class,
        com.norbevia.xqe.function.numeric.Random.class,
        com.norbevia.xqe.function.numeric.Round.class,
        com.norbevia.xqe.function.numeric.Sign.class,
        com.norbevia.xqe.function.numeric.Sin.class,
        com.norbevia.xqe.function.numeric.Sinhyp.class,
        com.norbevia.xqe.function.numeric.Sqrt.class,
        com.norbevia.xqe.function.numeric.Tan.class,
        com.norbevia.xqe.function.numeric.Tanhyp.class,
        com.norbevia.xqe.function.numeric.WidthBucket.class
    };
    
}
