/*
 * Holds the id of a native CAM crypto handle and frees it when AutoReleaseResource calls
 * releaseImpl. The id is first removed from the CMEntityPool registry, and then the native handle
 * is released.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.data.providers.secbridge.CAMImpersonate;
import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.resource.AutoReleaseResource;

import java.util.Locale;

public class CAMCryptoHandle extends AutoReleaseResource implements ICryptoHandle {
	private final String mHandleId;

	protected CAMCryptoHandle(final String handleId, Object auto) {
		super(auto);
		mHandleId = handleId;
	}

	/**
	 * @see com.norbevia.xqe.bibushandler.content.ICryptoHandle#getHandleId()
	 */
	@Override
	public String getHandleId() {
		return mHandleId;
	}

	/**
	 * @see com.norbevia.xqe.util.resource.AutoReleaseResource#release()
	 * @throws XQERuntimeException if the native handle can't be released.
	 */
	@Override
	public void releaseImpl() {
		ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		// Error messages use US unless an execution environment is available, in which case the
		// request's product locale is used.
		Locale errMsgLocale = Locale.US;
		if (null != env) {
			errMsgLocale = env.getRequestEnvironment().getProductLocale();
		}		
		try {
			// A null id makes release a no-op; a native failure surfaces as an XQERuntimeException
			// with the could-not-release message key.
			if (mHandleId != null) {
				CMEntityPool.instance().removeCryptoHandle(mHandleId);
				CAMImpersonate.releaseHandle(errMsgLocale, mHandleId);				
			}				
		} catch (NativeException ex) {
			throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_COULD_NOT_RELEASE);
		}
	}
}
