/*
 * An empty abstract base class with only a no-argument constructor.
 */
package com.ibm.datatools.dwe.emf.util;

public abstract class EObjectRepository {

  public EObjectRepository() {
    super();
  }
}
