package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AutoReleaseResource is released by the ResourceReleaseService when its parent object is no longer reachable.
 * 
 * The object is pinned by the service until it is released, so it stays reachable itself while only weakly referring to its
 * parent. Once the parent has been garbage collected, the service calls the release method of the AutoReleaseResource object,
 * which can then release the resources held by itself.
 * 
 * AutoReleaseResource is an abstract class. To use it, an appropriate derived class must be created and overriding the releaseImpl()
 * method.
 * 
 */

public abstract class AutoReleaseResource extends WeakReference<Object> implements IReleasable {

	/** Whether the resource has been released. */
	private final AtomicBoolean bReleased = new AtomicBoolean(false);

	/** Whether this is a safety net. */
	private boolean bSafetyNet;

	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"Resources", LogLevel.ERROR);

	/**
	 * Constructs a new <code>AutoReleaseResource</code> instance with a weak reference to the specified referent.
	 * 
	 * @param parent The referent for this instance.
	 */
	public AutoReleaseResource(final Object parent) {

		this(parent, true);
	}

	/**
	 * Constructs a new <code>AutoReleaseResource</code> instance with a weak reference to the specified referent.
	 * 
	 * @param parent The referent for this instance.
	 * 
	 * @param safetyNet value of the safetyNet for this object
	 */
	public AutoReleaseResource(final Object parent, final boolean safetyNet) {

		// Registers with the service queue, so the service receives this object once the parent is
		// collected.
		super(parent, ResourceReleaseService.getReferenceQueue());

		bSafetyNet = safetyNet;

		final Class<?> clazz = getClass();

		// Local, anonymous and synthetic classes may capture the enclosing instance. That strong
		// path to the parent would stop it from ever being collected, and so from being
		// auto-released.
		if (clazz.isLocalClass() || clazz.isSynthetic() || clazz.isAnonymousClass()) {
			throw new IllegalArgumentException(
					"The auto-release functionality cannot be used with a local, synthetic or anonymous class, because it may prevent the parent from being garbage-collected.");
		}

		if (clazz.isMemberClass()) {
			// A non-static member class holds its outer instance and would keep the parent
			// reachable in the same way.
			if ((clazz.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
				throw new IllegalArgumentException(
						"The auto-release functionality cannot be used with a non-static, inner class, because it may prevent the parent from being garbage-collected.");
			}
		}

		// Pin resource
		ResourceReleaseService.pinResource(this);
	}

	/**
	 * Checks if this object acts as a safety net. The automatic release of a safety-net resource by the release service is
	 * logged.
	 * 
	 * @return true if this object is a safety net, false otherwise.
	 */
	public boolean isSafetyNet() {

		return bSafetyNet;
	}

	/**
	 * Releases the resources. The parent has to call release when it is no longer needed.
	 */
	public final void release() {
		// Check against double release
		if (bReleased.compareAndSet(false, true)) {
			// Clear internal reference
			clear();

			// Remove to allow GC
			ResourceReleaseService.unPinResource(this);

			// The flag is set, the referent cleared and the pin removed before releaseImpl runs,
			// so an exception in releaseImpl is only logged and can never cause a second release.
			try {
				// Notify subclass
				releaseImpl();
			} catch (Throwable e) {
				ERROR_LOGGER.log("Error releasing resource: ", e);
			}
		}
	}

	/**
	 * Releases the resources held by this object. Called once from release().
	 * 
	 */
	protected abstract void releaseImpl() throws Exception;

}
