/*
 * Read side of a held encrypted value: check presence, then decrypt.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

public interface IEncryptedObject<T> {

		public T decrypt();
		public boolean hasValue();		
		
	}
