/*
 * Metadata that can be reached through a shortcut, with a flag and a settable shortcut.
 */
package com.norbevia.xqe.metadata;

public interface IAccessedViaShortcut extends IMetadata{
	public boolean isAccessedViaShortcut();
	public IShortcut getShortcut();
	public void setShortcut(IShortcut shortcut);
}
