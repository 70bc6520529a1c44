/*
 * Describes one cube deployed into a PMTAStorage, pairing the caption it was deployed under with
 * the identifier the server gave it. exists() looks that identifier up in the storage's open
 * application. drop() passes the caption back to the storage, which removes the entry and drops
 * the server cube.
 */
package com.ibm.cognos.aurora.qls.storage.data.pmta;

import com.ibm.cognos.aurora.api.pmta_bridge.PMTABridgeException;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.pmta.IDeployedCube;
import com.ibm.cognos.aurora.api.storage.data.pmta.ILocalPMTAStorage;

public class DeployedCube implements IDeployedCube
{
  private final PMTAStorage mStorage;
  private final String mName;
  private final String mIdentifier;

  public DeployedCube(PMTAStorage storage, String name, String identifier)
  {
    mStorage = storage;
    mName = name;
    mIdentifier = identifier;
  }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String getIdentifier()
  {
    return mIdentifier;
  }

  public ILocalPMTAStorage getStorage()
  {
    return mStorage;
  }

  /**
   * Needs an initialized storage, because it queries the application that storage opened; a bridge
   * failure surfaces as a StorageException.
   */
  public boolean exists()
  {
    try
    {
      return mStorage.getApplication().getCube(mIdentifier) != null;
    }
    catch (PMTABridgeException ex)
    {
      throw new StorageException(ex);
    }
  }

  public void drop()
  {
    mStorage.dropCube(mName);
  }

  @Override
  public String toString()
  {
    // The output is the identifier followed by the caption in parentheses, e.g. identifier c7 and
    // name Sales give "c7 (Sales)".
    StringBuilder sb = new StringBuilder();
    sb.append(mIdentifier).append(" (").append(mName).append(')'); //$NON-NLS-1$
    return sb.toString();
  }
}
