package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Session class tracks the
 * state of a given request. It holds the selectionKey, the Id of the current
 * session as well as the information about the current session usage.
 */
public class Session implements Cloneable
{

	

	// Holds an Id for the current socket connection. This id is matched with
	// the session id sent by the client.
	protected long mId;

	/**
	 * Cleared by setTerminated and cleanup; only setTerminated sets it to true.
	 */
	protected AtomicBoolean isTerminated;
	/**
	 * Set by setUsed and setDispatched, and cleared by setFree, setTerminated and cleanup.
	 */
	protected AtomicBoolean isUsed;

	// Returns a selection key that holds the current session
	private SelectionKey mSelKey;

	// Returns the channel of this selection key.
	private SocketChannel mChannel;
	
	// Holds the lock that notifies the receive side to continue its processing.
	private CountDownLatch mDispatched;

	// Holds the last message received by the session just before processing
	private Message lastInputMessage;

	// Holds the last message sent to the client
	private Message lastOutputMessage;

	/**
	 * Largest base that addTick may square without overflow; squaring anything at or above this
	 * could exceed Long.MAX_VALUE.
	 */
	private static final long LMAX = (long) Math.sqrt(Long.MAX_VALUE) - 1;

	/**
	 * Grows as a square of (previous value + 1) and saturates at Long.MAX_VALUE; zero means no
	 * ticks since the last reset.
	 */
	private long comTick;

	// Create Disp logger.
	protected static final XQELogger LOGGER = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Disp", LogLevel.TRACE);

	public Session()
	{
		isTerminated = new AtomicBoolean();
		isUsed = new AtomicBoolean();
		mId = 0;
		comTick = 0;

		mSelKey = null;
		mChannel = null;
		mDispatched = null;

		lastInputMessage = null;
		lastOutputMessage = null;
	}

	/**
	 * Clears both flags, so a terminated session reads as live and free again.
	 */
	public void cleanup()
	{
		if (LOGGER.isOn(LogLevel.TRACE))
		{
			LOGGER.log("\nCleanup " + toString());
		}
		isTerminated.set(false);
		isUsed.set(false);
	}

	public void setTerminated()
	{
		if (LOGGER.isOn(LogLevel.TRACE))
		{
			LOGGER.log("\nTerminate " + toString());
		}
		// Sets terminated before clearing the in-use flag, so a reader that sees in-use as false
		// can already see terminated as true.
		isTerminated.set(true);
		isUsed.set(false);
	}

	public boolean isTerminated()
	{
		return isTerminated.get();
	}

	public boolean inUse()
	{
		return isUsed.get();
	}

	public void setUsed()
	{
		isUsed.set(true);
	}

	public void setFree()
	{
		isUsed.set(false);
		if (LOGGER.isOn(LogLevel.TRACE))
		{
			LOGGER.log("\nFree " + toString());
		}
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long pId)
	{
		mId = pId;
	}

	public SelectionKey getSelKey()
	{
		return mSelKey;
	}

	public void setSelKey(SelectionKey selKey)
	{
		mSelKey = selKey;
	}

	public SocketChannel getChannel()
	{
		return mChannel;
	}

	public void setChannel(SocketChannel channel)
	{
		mChannel = channel;
	}

	public Message getLastInputMessage()
	{
		return lastInputMessage;
	}

	public void setLastInputMessage(Message msg)
	{
		lastInputMessage = msg;
	}

	public Message getLastOutputMessage()
	{
		return lastOutputMessage;
	}

	public void setLastOutputMessage(Message msg)
	{
		lastOutputMessage = msg;
	}

	/*
	 * This method is Called to set the catch for the session to be in use.
	 * @param The lock associated with the session that is currently in
	 * sendRequest.
	 */
	public void setDispatched(CountDownLatch dispatched)
	{
        // The latch is stored before the session is marked used, so setRunning can find it once
        // the session reads as in use.
        mDispatched = dispatched;
        setUsed();
		if (LOGGER.isOn(LogLevel.TRACE))
		{
			LOGGER.log("\nUsed " + toString());
		}
	}

	/*
	 * This method is called when the send side is done sending and  is going to
	 * perform a read from the socket to obtain it's response. It should
	 * call countdow on the CountDownLatch in question to indicate that it is not
	 * the case that it is waiting.
	 */
	public void setRunning ()
	{
		// The latch is released at most once per setDispatched, because the field is cleared
		// afterwards; with no latch this does nothing.
		if (mDispatched != null)
		{
			mDispatched.countDown();
			if (LOGGER.isOn(LogLevel.TRACE))
			{
				LOGGER.log("\nDispatched " + toString());
			}
		}
		mDispatched = null;
	}

	/**
	 * Add a tick. The tick value grows quadratically and saturates at Long.MAX_VALUE.
	 *
	 */
	public void addTick()
	{
		// Once saturated, the value stays at Long.MAX_VALUE until removeTick resets it.
		if (comTick == Long.MAX_VALUE)
		{
			return;
		}

		// The sequence is 0, 1, 4, 25, 676, 458329, and so on, since each value is (previous + 1)
		// squared.
		long tick = comTick + 1;

		// Saturates instead of squaring whenever the square could exceed the range.
		if (tick >= LMAX)
		{
			comTick = Long.MAX_VALUE;
		}
		else
		{
			comTick = tick * tick;
		}
	}

	/**
	 * Get tick.
	 *
	 */
	public long getTick()
	{
		return comTick;
	}

	/**
	 * Reset the tick.
	 *
	 */
	public void removeTick()
	{
		comTick = 0;
	}

	public String toString()
	{
		String msg = null;

		if (mSelKey != null)
		{
			msg = String.format("Session %d," + "   Key: %s", mId, mSelKey
					.toString());
		}
		else
		{
			msg = String.format("Session %d", mId);
		}

		return msg;
	}
	public void runSocketReader()
	{
		
	}
}
