package com.norbevia.xqe.ast.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The on-error policy of table functions in a planned SQL tree. */
class SQLTableFunctionMendsTest
{
    /** A table function told to give null on error leaves the other functions' error policy as it was. */
    @Test
    void nullPolicyOnATableFunctionLeavesOtherFunctionsRaisingErrors()
    {
        new SQLTableFunction().setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy.NULL);
        assertEquals("error", new SQLFunction().getOnErrorPolicy().getOnErrorPolicyValue());
    }
}
