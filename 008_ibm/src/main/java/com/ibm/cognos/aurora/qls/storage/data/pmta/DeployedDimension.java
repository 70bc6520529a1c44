/*
 * Describes one dimension deployed into a PMTAStorage, pairing its caption with its server element
 * identifier. exists() asks the storage's open application for that identifier. drop() hands the
 * caption to the storage, which removes the entry, drops the server dimension and rewrites the
 * descriptor.
 */
package com.ibm.cognos.aurora.qls.storage.data.pmta;

import com.ibm.cognos.aurora.api.pmta_bridge.PMTABridgeException;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.pmta.IDeployedDimension;
import com.ibm.cognos.aurora.api.storage.data.pmta.ILocalPMTAStorage;

public class DeployedDimension implements IDeployedDimension
{
  private final PMTAStorage mStorage;
  private final String mName;
  private final String mIdentifier;

  public DeployedDimension(PMTAStorage storage, String name, String identifer)
  {
    mStorage = storage;
    mName = name;
    mIdentifier = identifer;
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
   * Needs an initialized storage; a bridge failure is rethrown as a StorageException.
   */
  public boolean exists()
  {
    try
    {
      return null != mStorage.getApplication().getDimension(mIdentifier);
    }
    catch (PMTABridgeException ex)
    {
      throw new StorageException(ex);
    }
  }

  public void drop()
  {
    // The storage looks the dimension up by caption, not by identifier, so nothing happens if this
    // caption is no longer registered.
    mStorage.dropDimension(mName);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(mIdentifier).append(" (").append(mName).append(')'); //$NON-NLS-1$
    return sb.toString();
  }
}
