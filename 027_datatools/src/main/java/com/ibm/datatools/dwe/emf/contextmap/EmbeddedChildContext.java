/*
 * Child context subtype that declares no members beyond ChildContext.
 */
package com.ibm.datatools.dwe.emf.contextmap;

public interface EmbeddedChildContext extends ChildContext {
}
