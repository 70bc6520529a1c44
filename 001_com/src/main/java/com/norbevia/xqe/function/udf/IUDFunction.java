/*
 * Describes a user-defined function: the jar, class and method behind it, a settable mangled name,
 * its result type, argument types, names and count, and whether SQL defines it.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.IFunction;

public interface IUDFunction extends IFunction {
	public String getJarName();
	public String getClassName();
	public String getMethodName();
	public String getMangledName();
	public void setMangledName(String mangledName);
	public IDataType getResultType();
        public IDataType[] getArgumentTypes();
        public String [] getArgumentNames();
        public int getArgumentCount();        
        public boolean isSQLFunction();
}
