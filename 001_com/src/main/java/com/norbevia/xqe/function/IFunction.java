package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

public interface IFunction 
{
    String getName();
    
    /**
     * @return the native name of the function; implementations may return the same name as getName().
     */
    String getNativeName();
    
    String getMangledName();

    IDataType getResultDataType(IDataType[] argumentTypes);

    /**
     * Throws XQERuntimeException when the count or types do not fit the function.
     */
    void validateArgumentTypes(IDataType[] argumentTypes);
    void validateArgumentTypesImpl(IDataType[] argumentTypes);
    
    boolean hasSignature(IDataType[] argTypes);
    /**
     * With strict false, argument types promotable to the declared ones also match.
     */
    boolean hasSignature(IDataType[] argTypes, boolean strict);
    
    /**
    * 
    * Get the starting index for funcitons that support variable number of arguments aka optional types.
    * 
    * @return variableStartIdx if starting index exist otherwise -1 will be used.
    */
    int getVariableStartIndex();
    
    /**
     * Return an integer (not necessarily positive) that lets CCL choose 
     * between various function matches. The rank is based on how far 
     * the argument types are down the type promotion tree. 
     * It can be negative if one or more argument types cannot be promoted from the original
     * argument type.
     */
    int getSignatureRank(IDataType[] argumentTypes);

    /**
     * Return true if the function can be shared between multiple threads of execution, 
     * otherwise false is returned.
     */
    boolean isShareable();
    
    /**
     * Determine if this function is a user defined function.
     */
    boolean isUDFunction();
    
    /**
     * Determine if this function is a database function.
     */
    boolean isDbFunction();
    
    boolean isScalarFunction();
    
    boolean isAggregate();
    
    boolean isTableFunction();

    boolean isSQLFunction();
    
}
