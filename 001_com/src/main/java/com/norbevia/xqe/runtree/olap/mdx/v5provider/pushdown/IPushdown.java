/*
 * Contract for an object that owns a PushdownManager, can reset it, and exposes a pushdown
 * adapter.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

public interface IPushdown
{
	PushdownManager getPushdownManager();
	void setPushdownManager(PushdownManager value);
	void resetPushdownManager();
	boolean getPushDownMode();
	IPushdownAdapter getPushdownAdapter();
}
