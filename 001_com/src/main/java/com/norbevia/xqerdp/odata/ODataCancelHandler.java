/*
 * Cancels an ODataTabularResult on request: the no-argument cancel marks the result canceled once
 * and asks it to stop, while the source-aware cancel always throws.
 */
package com.norbevia.xqerdp.odata;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;

public class ODataCancelHandler implements ICancelable
  {

    ODataTabularResult resultSet;

    public ODataCancelHandler(ODataTabularResult rs)
      {
        resultSet = rs;
      }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.bibushandler.ICancelable#cancel()
     */
    @Override
    public void cancel() throws CancelUnsuccessfulException
      {
        // A result already marked canceled is skipped, so repeated calls do nothing; otherwise the
        // flag is set before cancelImpl runs, and a false return becomes
        // CancelUnsuccessfulException.
        if (!resultSet.isCanceled())
          {
            resultSet.setCanceled(true);
            if (!resultSet.cancelImpl())
              {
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
