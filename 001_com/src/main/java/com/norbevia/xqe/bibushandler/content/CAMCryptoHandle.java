/*
 * Holds a crypto handle id and, on release, removes it from CMEntityPool and releases it through
 * CAMImpersonate.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.xqe.data.providers.secbridge.CAMImpersonate;
import com.norbevia.xqe.data.providers.secbridge.NativeException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.resource.AutoReleaseResource;

import java.util.Locale;

public class CAMCryptoHandle extends AutoReleaseResource
{
	private final String mHandleId;
	
	protected CAMCryptoHandle(String handleId, Object parent)
	{
		super(parent);
		mHandleId = handleId;
	}
	
	public String getHandleId()
	{
		return mHandleId;
	}

	@Override
	public void releaseImpl()
	{
		ExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
		// Error messages use Locale.US unless an execution environment is available, in which case
		// its product locale is used.
		Locale errMsgLocale = Locale.US;
		if( null != env )
		{
			errMsgLocale = env.getRequestEnvironment().getProductLocale();
		}

		try {	
			// With a null id, release does nothing.
			if (mHandleId != null)
			{
				CMEntityPool.instance().removeCryptoHandle(mHandleId);
				CAMImpersonate.releaseHandle(errMsgLocale, mHandleId);
			}
		}
		catch (NativeException ex) {
			throw new XQERuntimeException(
					XQEMessageKeys.WSB_CAM_COULD_NOT_RELEASE);
		}
	}
}
