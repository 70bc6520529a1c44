/*
 * Implements IHomicide while doing nothing: lookups return null, kill and the status checks return
 * false, and the throw methods never throw.
 */
package com.norbevia.xqe.bibushandler;

/*
 * No-op implementation of a homicide. Calling any method on this
 * object has no effect.
 */
public class XQEHomicide implements IHomicide {
	@Override
	public IHomicide getVictim() {
		return null;
	}

	@Override
	public IHomicide getVictimById(Object uniqueId) {
		return null;
	}

	@Override
	public boolean kill(IHomicide victim) {
		return false;
	}

	@Override
	public boolean commitSuicide() {
		return false;
	}

	@Override
	public boolean victimIsDead() {
		return false;
	}

	/**
	 * Returns without throwing, since with this implementation no victim is ever reported dead.
	 */
	@Override
	public void throwExceptionIfVictimIsDead() throws Throwable {
	}

	@Override
	public void throwExceptionIfVictimIsDead(Throwable e) throws Throwable {
	}

	@Override
	public void throwHomicideExceptionIfDead() throws IllegalStateException {
	}
	
}
