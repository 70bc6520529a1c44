/*
 * Cancels a running JDBC tabular result on request, and refuses any cancel that names a request
 * source.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;

/** 
 * JDBC implementation of ICancelable.
 */

public class JDBCCancelHandler
        implements ICancelable
{
    JDBCTabularResult resultSet;

    public JDBCCancelHandler(JDBCTabularResult rs)
    {
        resultSet = rs;
    }

    @Override
    public void cancel()
            throws CancelUnsuccessfulException
    {
        // A result that cannot be canceled is left alone and nothing is thrown. Otherwise it is
        // marked canceled before cancelImpl runs, and a false return from cancelImpl becomes
        // CancelUnsuccessfulException.
        if (resultSet.canBeCanceled()) {
            resultSet.setCanceled(true);
            if (!resultSet.cancelImpl()) {
                throw new CancelUnsuccessfulException();
            }
        }
    }

    @Override
    public synchronized void cancel(CancelRequestSourceEnum cancelSource)
            throws CancelUnsuccessfulException
    {
        throw new CancelUnsuccessfulException();
    }
}
