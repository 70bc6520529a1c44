/*
 * Runs six native user-administration calls on a container tied to a connection: list users, read
 * details, read password status, lock, unlock and delete. assignConnection has to run first,
 * because each call passes the inherited container handle mHCont to native code. Each public
 * method runs its native call, stores the returned handle in mCurrFunc, and returns a
 * JBapiFunction wrapper kept in a field for that operation. Native failures are rethrown as a new
 * JBapiException whose message starts with the method name.
 */
package com.norbevia.xqe.conn.bapi;

public class JBapiUser extends JBapiContainer
{
	
	/**
	 * Handle returned by the latest native call; every public method overwrites it, whichever
	 * operation ran.
	 */
	private long		mCurrFunc;
	/**
	 * One wrapper per operation, each null until that operation's native call first returns
	 * without throwing.
	 */
	private JBapiFunction   mUserList;
	private JBapiFunction   mUserDetails;
	private JBapiFunction   mUserPWStatus;
	private JBapiFunction   mUserLock;
	private JBapiFunction   mUserUnlock;
	private JBapiFunction   mUserDelete;
	
	public JBapiUser()
	{
		super();
		mCurrFunc	= 0;
		mUserList 	= null;
		mUserDetails 	= null;
		mUserPWStatus 	= null;
		mUserLock 	= null;
		mUserUnlock 	= null;
		mUserDelete 	= null;
		mIType		= 8;		
	}
	
	/**
	 * Always returns true; the result does not reflect anything initContainer does.
	 */
	public final boolean assignConnection (JBapiConnect iConnect)
	{
		boolean		bResult = true;
		initContainer(iConnect, true);
		return bResult;
	}

	public JBapiFunction getUserList(
		int nMaxRows, 
		boolean bWithNames, 
		String selRange, 
		String selExp
	)
	{
		try
		{	
			mCurrFunc = CBUSRGetUserList(mHCont, nMaxRows, bWithNames, selRange, selExp);
			// Only the first call creates the wrapper and binds it to a handle; later calls return
			// that same object without calling assignFunction again.
			if( mUserList == null )
			{
				mUserList = new JBapiFunction();
				mUserList.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            // Rethrows with the operation name added, so a native message "x" becomes "getUserList
            // error: x".
            throw new JBapiException("getUserList error: " + e.getMessage());
        }
		return mUserList;
	}

	public JBapiFunction getUserDetails(String userName, boolean bCacheResult)
	{
		try
		{	
			// bCacheResult goes straight to the native call; this class caches nothing itself.
			mCurrFunc = CBUSRGetUserDetails(mHCont, userName, bCacheResult);
			if( mUserDetails == null )
			{
				mUserDetails = new JBapiFunction();
				mUserDetails.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            throw new JBapiException("getUserDetails error: " + e.getMessage());
        }
		return mUserDetails;
	}

	public JBapiFunction	getUserPasswdStatus(String userName, boolean bPassLogon)
	{
		try
		{	
			mCurrFunc = CBUSRGetUserPasswdStatus(mHCont, userName, bPassLogon);
			if( mUserPWStatus == null )
			{
				mUserPWStatus = new JBapiFunction();
				mUserPWStatus.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            throw new JBapiException("getUserPasswdStatus error: " + e.getMessage());
        }
		return mUserPWStatus;
	}

	public JBapiFunction lockUser(String userName)
	{
		try
		{	
			// Same pattern as the other operations: a native failure leaves mUserLock null, so the
			// next call tries to create it again.
			mCurrFunc = CBUSRLockUser(mHCont, userName);
			if( mUserLock == null )
			{
				mUserLock = new JBapiFunction();
				mUserLock.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            throw new JBapiException("lockUser error: " + e.getMessage());
        }
		return mUserLock;
	}

	public JBapiFunction unlockUser(String userName)
	{
		try
		{	
			mCurrFunc = CBUSRUnlockUser(mHCont, userName);
			if( mUserUnlock == null )
			{
				mUserUnlock = new JBapiFunction();
				mUserUnlock.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            throw new JBapiException("unlockUser error: " + e.getMessage());
        }
		return mUserUnlock;
	}


	public JBapiFunction deleteUser(String userName)
	{
		try
		{	
			// If CBUSRDeleteUser throws, mCurrFunc keeps the handle from the previous operation.
			mCurrFunc = CBUSRDeleteUser(mHCont, userName);
			if( mUserDelete == null )
			{
				mUserDelete = new JBapiFunction();
				mUserDelete.assignFunction(mCurrFunc);
			}
		}
        catch(JBapiException e)
        {
            throw new JBapiException("deleteUser error: " + e.getMessage());
        }
		return mUserDelete;
	}



	/****************** JNI Calls *********************/

	private static native long CBUSRGetUserList(
		long hCont, 
		int nMaxRows, 
		boolean bWithNames, 
		String selRange, 
		String selExp
	) throws JBapiException;

	/**
	 * These static natives get the container handle explicitly as hCont; each returns a function
	 * handle or throws JBapiException.
	 */
	private static native long CBUSRGetUserDetails(
		long hCont, 
		String userName, 
		boolean bCacheResult
	) throws JBapiException;

	private static native long CBUSRGetUserPasswdStatus(
		long hCont, 
		String userName, 
		boolean bPassLogon
	) throws JBapiException;

	private static native long CBUSRLockUser(
		long hCont, 
		String userName
	) throws JBapiException;

	private static native long CBUSRUnlockUser(
		long hCont, 
		String userName 
	) throws JBapiException;
	
	private static native long CBUSRDeleteUser(
		long hCont, 
		String userName 
	) throws JBapiException;
}
