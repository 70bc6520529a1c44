// Stand-in for the fragment bundle type of older Eclipse Equinox releases
// (org.eclipse.osgi.framework.internal.core), gone from the org.eclipse.osgi the build uses.
package org.eclipse.osgi.framework.internal.core;

import org.osgi.framework.Bundle;

/** A fragment bundle: one attached to a host bundle rather than started on its own. */
public abstract class BundleFragment implements Bundle {
}
