/*
 * Test scaffold that runs through a message-read sequence: set a read status, optionally trace,
 * read data, check for end of stream, then read a four-byte length from the received bytes. The
 * private inner Session and the helpers getStream and isOk are stubs with fixed results. main only
 * prints a greeting.
 */
package com.ibm.cubeservices.mdx.comms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Just for testing
 */
public class Tester
{

	public static void main(String[] args)
	{
		System.out.print("hi ");
		System.out.println("there.");
	}

	/**
	 * Each unwrapMsg call resets this to OK; 50 means no stream and 55 means no readable length.
	 */
	int status = OK;

	private static final int OK = 0;

	private static final int EOS = -1;

	private static final int MIN_LENGTH = 50;
	
	private static final int FLAGS_COM_READ_START = 2;

	
	Session comSys;

	Session session = null;

	ByteBuffer buf = null;

	protected int unwrapMsg(Session sesRead)
	{
		this.status = OK;
		this.session = sesRead;
		SocketChannel ch1 = null;

		session.setStatus(FLAGS_COM_READ_START);
		if (comSys.traceEnabled())
		{
			comSys.traceStartRead(session);
		}

		// The stub readData returns 2 for any input, so count never equals EOS here.
		int count = session.readData(ch1, MIN_LENGTH, sesRead);

		session.removeTick();

		if (!isOk())
		{
			return status;
		}

		// At end of stream, op 10 is set and status is returned still OK.
		if (count == EOS)
		{
			// End of stream
			session.setOp(10);
			return status;
		}

		byte[] dataStream = getStream(buf);
		if (dataStream == null)
		{
			this.status = 50;
			return status;
		}

		ByteArrayInputStream bs = new ByteArrayInputStream(dataStream);
		DataInputStream ds = new DataInputStream(bs);

		int dataLen = -1;

		try
		{
			// readInt needs four bytes; the empty array from getStream has none, so it throws
			// EOFException, an IOException, and the method returns 55.
			dataLen = ds.readInt();
		}
		catch (IOException e)
		{
			dataLen = -1;
		}


		if (dataLen == -1)
		{
			this.status = 55;
			return status;
		}

		// On success the read-start flag, 2, is returned instead of status.
		return FLAGS_COM_READ_START;
	}

	private byte[] getStream(ByteBuffer x)
	{
		return new byte[0];
	}
	
	private boolean isOk()
	{
		return true;
	}

	/**
	 * Stub session: every int-returning method returns 2, and the void methods do nothing.
	 */
	private class Session
	{
		private int readData(SocketChannel s, int y, Session sesRead)
		{
			return FLAGS_COM_READ_START;

		}

		private void removeTick()
		{
			
		}

		private int setStatus(int y)
		{
			return FLAGS_COM_READ_START;
		}

		private int setOp(int x)
		{
			return FLAGS_COM_READ_START;
		}

		private boolean traceEnabled()
		{
			return true;
		}

		private void traceStartRead(Session sess)
		{
			
		}




	}

}
