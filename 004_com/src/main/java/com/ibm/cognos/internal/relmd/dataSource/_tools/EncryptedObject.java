/*
 * Keeps a string value only as bytes encrypted through CAMCryptoProvider and decrypts it on
 * demand, so the provider must be initialized before a non-null value is set or read. A null value
 * is stored as no data and decrypts back to null. Crypto failures surface as a client
 * RelmdException.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;

public class EncryptedObject<T> implements IEncryptedObject<T> {
	
	private static final String UTF_8 = "UTF-8";
	
	private byte[] mSecureData = null;
	

	public EncryptedObject() {
		
	}
	
	public EncryptedObject(T value)
	{
		set( value );
	}
	public void set(T value ) {
		
		if( null == value )
		{
			mSecureData = null;
			return;
		}
		
		// At run time set accepts only String values; any other type throws ClassCastException
		// here.
		encryptString( (String)value );
	}	
	@SuppressWarnings("unchecked")
	public T decrypt() {

		if( null == mSecureData )
		{
			return null;
		}
		
		return (T) decryptString();
	}
		
	public boolean hasValue() {
		return mSecureData != null;
	}
	
	private void encryptString(String value)  
	{	
		
		try {
			byte[] stringData  = value.getBytes(UTF_8);
			mSecureData = CAMCryptoProvider.encrypt(stringData);			
						
		}
		catch (Exception ex) {			
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.camCryptoError, ex);
		}
		
	}

	private String decryptString()	
	{
		
		try {
			
			byte[] stringData = CAMCryptoProvider.decrypt(mSecureData);
			return new String(stringData, UTF_8);			
			
		}
		catch (Exception ex) {			
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.camCryptoError, ex);
		}
	}

}
