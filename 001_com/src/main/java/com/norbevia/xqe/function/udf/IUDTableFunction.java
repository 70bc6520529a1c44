/*
 * A user-defined function whose result type is computed from the table function call it appears
 * in.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.types.IDataType;

public interface IUDTableFunction extends IUDFunction {
	public IDataType getResultDataType(SQLTableFunction tf);
}
