package com.norbevia.xqe.bibushandler;

public interface ICancelable
{
  /**
   * Cancel the work.
   * @throws CancelUnsuccessfulException 
   */
  public void cancel() throws CancelUnsuccessfulException;
  
  /**
   * Cancel the work on behalf of the given request source.
   * @throws CancelUnsuccessfulException 
   */
  public void cancel(CancelRequestSourceEnum source) throws CancelUnsuccessfulException;
}
