/*
 * Holds the description of one bean property: its name, value type, whether it may be null, and
 * the reflective getter and setter methods. The public constructor sets every field at once. The
 * package-private no-arg constructor and setters let code in this package fill a descriptor step
 * by step.
 */
package com.norbevia.xqe.util.bean;

import java.lang.reflect.Method;

public class BeanPropertyDescriptor 
{
    private String name;
    private Class<?> dataType;
    private boolean nullable;
    private Method accessorMethod;
    private Method mutatorMethod;
    
    /**
     * Leaves every field at its default (null or false) until the package-private setters fill it
     * in.
     */
    BeanPropertyDescriptor() { }
    
    public BeanPropertyDescriptor(String theName, Class<?> theDataType, boolean isNullable, Method theAccessorMethod, Method theMutatorMethod) {
        
        name = theName;
        dataType = theDataType;
        nullable = isNullable;
        accessorMethod = theAccessorMethod;
        mutatorMethod = theMutatorMethod;
    }
    
    public String getName() {
        return name;
    }
    
    public Class<?> getDataType() {
        return dataType;
    }
    
    public boolean isNullable() {
        return nullable;
    }
    
    public Method getAccessorMethod() {
        return accessorMethod;
    }
    
    public Method getMutatorMethod() {
        return mutatorMethod;
    }
    
    /**
     * The setters are package-private, so code outside this package can only read a descriptor.
     */
    void setName(String theName) {
        name = theName;
    }
    
    void setDataType(Class<?> theDataType) {
        dataType = theDataType;
    }
    
    void setNullable(boolean isNullable) {
        nullable = isNullable;
    }
    
    void setAccessorMethod(Method theAccessorMethod) {
        accessorMethod = theAccessorMethod;
    }
    
    void setMutatorMethod(Method theMutatorMethod) {
        mutatorMethod = theMutatorMethod;
    }
    
    /**
     * Returns only the name, which stays null when the no-arg constructor was used and setName was
     * never called.
     */
    @Override
    public String toString() {
        return name;
    }
}
