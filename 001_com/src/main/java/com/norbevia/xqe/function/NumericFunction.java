package com.norbevia.xqe.function;

/**
 * NumericFunctions are ScalarFunctions with Numeric return types. In the most
 * general case, the return type may vary depending on the exact types of the
 * arguments, and can only be computed by additional interrogation of this class.
 */
public abstract class NumericFunction extends ScalarFunction
{

    /**
     * Only passes name and argument type rows to ScalarFunction; these constructors add no
     * numeric-specific state, so the return type is left to subclasses.
     */
    public NumericFunction(String fName, byte[][] fArgumentTypes) {
        super(fName, fArgumentTypes);
    }

    public NumericFunction(String fName,
                           String fSyntacticName,
                           byte[][] fArgumentTypes) {
        super(fName, fSyntacticName, fArgumentTypes);
    }

    public NumericFunction(String fName,
                           byte[][] fArgumentTypes,
                           boolean fIsSharedFunction) {
        super(fName, fArgumentTypes, fIsSharedFunction);
    }

    /**
     * The variable start index is passed through unchanged; its meaning is defined by the
     * superclass.
     */
    public NumericFunction(String fName,
                           byte[][] fArgumentTypes,
                           int fVariableStartIdx) {
        super(fName, fArgumentTypes, fVariableStartIdx);
    }

    public NumericFunction(String fName,
                           byte[][] fArgumentTypes,
                           boolean fIsSharedFunction,
                           int fVariableStartIdx) {
        super(fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
    }

    
}
