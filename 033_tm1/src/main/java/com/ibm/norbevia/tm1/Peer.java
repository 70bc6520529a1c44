/*
 * Holds the native pointer for subclasses' native methods; finalization runs dispose, then the
 * superclass finalizer.
 */
package com.ibm.norbevia.tm1;

class Peer
{

	//   Native object pointer.

		protected long
			m_nPointer;

	// Construction.

		protected Peer( long nPointer )
		{
			m_nPointer = nPointer;
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() throws Throwable
		{
			try
			{
				dispose();
			}
			catch (Throwable e)
			{
				// If dispose throws, the error is swallowed and the superclass finalizer still
				// runs.
				try
				{
					super.finalize();
					return;
				}
				catch (Throwable z)
				{
					return;
				}
			}

			try
			{
				super.finalize();
			}
			catch (Throwable x)
			{
			}
		}

	//	Native methods.

		public native void dispose();

}
