/*
 * An entity builder that also owns a resource which must be closed.
 */
package com.ibm.ba.gemini.commons.rs;

import java.io.Closeable;

public interface CloseableEntityBuilder extends EntityBuilder, Closeable {
}
