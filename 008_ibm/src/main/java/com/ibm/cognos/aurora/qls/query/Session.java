/*
 * Session holds per-user query state: the content and product locales, a time zone, a resource
 * container, and a list of observers. terminate notifies the observers first, then drops them,
 * then releases the container, so observers still see an intact session. The observer list is
 * guarded by synchronizing on the list itself.
 */
package com.ibm.cognos.aurora.qls.query;

import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.util.IObserver;
import com.ibm.cognos.aurora.api.util.IResourceContainer;
import com.ibm.cognos.aurora.api.util.ResourceContainerSynchronized;
import com.ibm.icu.util.TimeZone;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Session implements ISession {

	/**
	 * Duplicates are rejected in addObserver; every access locks on this list.
	 */
	private List<IObserver<ISession>> mObservers = new LinkedList<>();

	private Locale mContentLocale = null;
	private Locale mProductLocale = null;
	/**
	 * Captured from the ICU default zone when the session is constructed.
	 */
	private TimeZone mTimeZone = TimeZone.getDefault();

	private final IResourceContainer resourceContainer;

	/**
	 * The no-argument form uses ResourceContainerSynchronized.
	 */
	public Session() {
		this(new ResourceContainerSynchronized());
	}

	public Session(IResourceContainer resourceContainer) {
		this.resourceContainer = resourceContainer;
	}

	@Override
	public void terminate() {
		notifyObservers();

		synchronized (mObservers) {
			mObservers.clear();
		}

		resourceContainer.release();
	}

	public void addObserver(IObserver<ISession> observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	public void deleteObserver(IObserver<ISession> observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	/**
	 * The list is copied under the lock and update is called outside it, so an observer may add or
	 * remove observers during update without a ConcurrentModificationException; such changes apply
	 * to the next notification.
	 */
	public void notifyObservers() {
		List<IObserver<ISession>> observers;

		synchronized (mObservers) {
			observers = new LinkedList<>(mObservers);
		}

		for (IObserver<ISession> observer : observers) {
			observer.update(this);
		}
	}

	public List<IObserver<ISession>> getObservers() {
		synchronized (mObservers) {
			return new LinkedList<>(mObservers);
		}
	}

	@Override
	public Locale getContentLocale() {
		return mContentLocale;
	}

	@Override
	public Locale getProductLocale() {
		return mProductLocale;
	}

	@Override
	public TimeZone getTimeZone() {
		return mTimeZone;
	}

	/**
	 * Package-private, so only code in this package, such as the createSession overload that takes
	 * locales, can set them.
	 */
	void setContentLocale(Locale contentLocale) {
		this.mContentLocale = contentLocale;
	}

	void setProductLocale(Locale productLocale) {
		this.mProductLocale = productLocale;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.mTimeZone = timeZone;
	}

	public IResourceContainer getResourceContainer() {
		return resourceContainer;
	}

}
