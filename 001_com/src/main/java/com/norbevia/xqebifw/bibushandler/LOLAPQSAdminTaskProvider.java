package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;

import org.dom4j.Element;

/**
 * Admin task provider for the LOLAP provider type.
 */

public class LOLAPQSAdminTaskProvider extends QSAdminTaskProvider
{
  /**
   * The provider type
   */
  public static final String PROVIDER_TYPE = "LOLAP";

  public LOLAPQSAdminTaskProvider(Element options)
  {
    super(options);
  }

  /**
   * Returning null means no response is produced; callers must accept a null response.
   */
  @Override
  public ResponseAdapter execute(BIBusEnvelope env)
  {
    // No admin tasks are performed; no response is produced
    return null;
  }

}
