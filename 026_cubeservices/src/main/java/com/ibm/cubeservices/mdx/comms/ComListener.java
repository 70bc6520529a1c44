/*
 * Runs a listener thread that waits on an NIO selector, turns each ready key into a session and
 * hands it to the com service to run. The constructors store a ComCommon shared by every listener,
 * a server channel or a selector, and a thread priority. run then drives one of the selector loops
 * until the shared shutdown flag is set. Each pass selects ready keys and resolves them through
 * createSession, which either accepts a new connection and registers it for reads or fetches the
 * session attached to a readable key. Idle sessions are dispatched with a latch sized to the key
 * count, dead keys are cancelled, and the loop waits on that latch for a timeout that ComCommon
 * computes.
 */
package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.Session;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ComListener implements Runnable
{
	private int listenerType = -1;
	private int priority;
	
	/**
	 * Static, so every listener shares it; the first constructor call fixes it and the sys
	 * argument of any later construction is ignored.
	 */
	static private ComCommon comSys = null;
	private ComService comService;
	private ServerSocketChannel serverChannel;
	private Selector selector;
	
	@SuppressWarnings("unused")
	private ComListener()
	{								
	}
	
	/**
	 * Builds a listener around a server channel; only the blocking loops use serverChannel, and
	 * they read accepted connections directly from it.
	 */
	public ComListener (ComCommon sys, int type, 
						ServerSocketChannel channel,
						int threadPriority)
	{
		if (ComListener.comSys == null)
			ComListener.comSys = sys;
		
		listenerType = type;
				
		comService 	  = ComListener.comSys.getComService();
		serverChannel = channel;
		priority	  = threadPriority;
 	}
	
	/**
	 * Builds a listener around a selector, which both non-blocking loops poll; the selector must
	 * already hold registered keys, or select blocks with nothing to report.
	 */
	public ComListener (ComCommon sys, int type, 
						Selector sel,
						int threadPriority)
	{
		if (ComListener.comSys == null)
			ComListener.comSys = sys;
		
		listenerType = type;
				
		comService 	  = ComListener.comSys.getComService();
		selector 	  = sel;
		priority	  = threadPriority;
 	}
	
	/**
	 * Type 0 goes straight to runNonBlocking. Any other type runs listen first, which returns only
	 * once shutdown is set, so runNonBlocking then exits at its first shutdown check.
	 */
	public void run()
	{
		if (listenerType != 0)
			listen();
		
		runNonBlocking();
	}	
	
	private void runBlocking()
	{	
		Thread t = Thread.currentThread();
		t.setPriority(priority);
		
		SocketChannel channel = null;
		
		while (true)
		{
			if (ComListener.comSys.isShutDown())
				return;
			
			try
			{
				// A blocking accept; a null result ends the loop, logs the message and sets the
				// shared shutdown flag for every listener.
				channel = serverChannel.accept();
			}
			catch (ClosedChannelException cce)
			{
				if (!ComListener.comSys.isShutDown())
					assert false;
			}
			catch (NotYetBoundException nybe)
			{
				assert false;
			}
			catch (SecurityException sexc)
			{
				assert false;
			}
			catch (IOException ioe)
			{
				assert false;
			}
			catch (ClosedSelectorException cse)
			{
				assert false; 
			}
			
			if (channel == null)
				break;
			
			// Each accepted connection gets a session created with flag value 4 and is queued at
			// once, without a dispatch latch.
			Session sesAccpt = ComListener.comSys.getNewSession(channel, 4);
			
			comService.execCom(sesAccpt, false);
			
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceSelect(4, 1, 0, 0);			
		}	
	
		ComListener.comSys.getLog().print(2207);
		ComListener.comSys.setShutDown();
	}	
		
	private void runNonBlocking()
	{	
		Thread t = Thread.currentThread();
		t.setPriority(priority);
		
		CountDownLatch dispatched = null;
			
		while (true)
		{
			if (ComListener.comSys.isShutDown())
				return;
						
			int numSelected = 0;
			int numDispatched = 0;
			int numCancelled = 0;

			try				
			{
				// On IOException numSelected stays 0 after shutdown is set, so the continue below
				// reaches the shutdown check and the loop returns.
				numSelected = selector.select();
			}
			catch (IOException ioe)
			{
				ComListener.comSys.getLog().print(2207);
				ComListener.comSys.setShutDown();
			}
			catch (ClosedSelectorException cse)
			{
				assert false; 
			}
				
			
			if (numSelected == 0)
				continue;
					
			// One count per selected key. Keys that are cancelled or skipped count down here. A
			// dispatched session receives the latch through setDispatched, so its own count is
			// released outside this loop.
			dispatched = new CountDownLatch(numSelected);
		
			Set<SelectionKey> readyKeys = selector.selectedKeys();
		
			for (SelectionKey key : readyKeys)
			{
				Session s = createSession(key,selector,4);
											
				if (s != null)
				{
					if (s.isTerminated())
					{
						key.cancel();
						numCancelled++;	
						dispatched.countDown();
						continue;
					}
						
					// A session already in use is not queued a second time. Its count is released
					// here so the await below does not wait for it.
					if (!s.inUse())
					{						
						s.setDispatched(dispatched);
					
						comService.execCom(s,false);
						numDispatched++;
					}
					else
					{					
						s.setNotDispatched();
					
						Thread.yield();
						dispatched.countDown();							
					}
				}
				else
				{
					key.cancel();
					numCancelled++;	
					dispatched.countDown();
				}
			}
			// The selector never removes keys from its selected set by itself, so without this
			// clear the same keys would be handled again on the next pass.
			readyKeys.clear();
		
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceSelect(4, numSelected, numDispatched, numCancelled);
		
			long dispatchTimeout = ComListener.comSys.getDispatchTimeout(numSelected, numDispatched, numCancelled, 0, 4);
			
			try
			{
				// The timeout is in microseconds; on expiry numDispatched becomes -1, and that
				// value is used only in the trace that follows.
				if (!dispatched.await(dispatchTimeout, TimeUnit.MICROSECONDS))
					numDispatched = -1;
			}
			catch (InterruptedException ie)
			{						
			}
			
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceDispatch(4, numDispatched);
		}	
	}	
	
	public void listen()
	{
		listenNonBlocking();
	}	
	
	
	/**
	 * Same accept loop as runBlocking, but it creates query sessions with the listener's flags and
	 * logs a different message on exit.
	 */
	private void listenBlocking() 
	{	
		// set timeout
		int sessFlags = 2;
		
		// Listener type 2 adds the 0x8000000 bit to the base flag value 2. These flags are passed
		// to createSession, to the trace calls and to the timeout calculation.
		if (listenerType == 2)
			sessFlags |= 0x8000000;
		
		Thread t = Thread.currentThread();
		t.setPriority(priority);
		
		SocketChannel channel = null;
		
		while (true)
		{
			if (ComListener.comSys.isShutDown())
				return;
			
			try
			{
				channel = serverChannel.accept();
			}
			catch (ClosedChannelException cce)
			{
				if (!ComListener.comSys.isShutDown())
					assert false;
			}
			catch (NotYetBoundException nybe)
			{
				assert false;
			}
			catch (SecurityException sexc)
			{
				assert false;
			}
			catch (IOException ioe)
			{
				assert false;
			}
			catch (ClosedSelectorException cse)
			{
				assert false; 
			}
			
			if (channel == null)
				break;
			
			// create new session at blocking level
			Session sesAccpt = ComListener.comSys.getNewQuerySession(channel, sessFlags);
			
			comService.execCom(sesAccpt, false);
			
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceQuerySelect(sessFlags, 1, 0, 0);
		}	
	
		ComListener.comSys.getLog().print(2208);
		ComListener.comSys.setShutDown();
	}	
	
	private void listenNonBlocking()
	{	
		int sessFlags = 2;
			
		if (listenerType == 2)
			sessFlags |= 0x8000000;
			
		Thread t = Thread.currentThread();
		t.setPriority(priority);
		
		CountDownLatch dispatched = null;
			
		while (true)
		{
			if (ComListener.comSys.isShutDown())
				return;
						
			int numSelected = 0;
			int numDispatched = 0;
			int numCancelled = 0;

			try				
			{
				numSelected = selector.select();
			}
			catch (IOException ioe)
			{
				ComListener.comSys.getLog().print(2208);
				ComListener.comSys.setShutDown();
			}
			catch (ClosedSelectorException cse)
			{
				assert false; 
			}
				
			
			if (numSelected == 0)
				continue;
					
			dispatched = new CountDownLatch(numSelected);
		
			long tickSumm = 0;
			Set<SelectionKey> readyKeys = selector.selectedKeys();
			for (SelectionKey key : readyKeys)
			{
				Session s = createSession(key,selector,sessFlags);
											
				if (s != null)
				{
					// The tick is added before the checks so that every session seen this pass is
					// counted; the cancel branch takes it back with removeTick.
					s.addTick();
			
					if (s.preventTimingOut() && !s.isTerminated())
					{					
						if (!s.inUse())
						{
							s.setDispatched(dispatched);
					
							comService.execCom(s,false);
							numDispatched++;
						}
						else
						{
							// setNotDispatched returns a tick count. When that count is positive
							// the thread sleeps 1000 ns (one microsecond) between yields, giving
							// the busy session time to finish.
							long ticks = s.setNotDispatched();
							dispatched.countDown();
					
							Thread.yield();
							if (ticks > 0)	
							{
								try
								{
									TimeUnit.NANOSECONDS.sleep(1000);
								}
								catch (InterruptedException ie)
								{						
								}
						
								Thread.yield();
							}					
						}
					}
					else
					{
						key.cancel();
						numCancelled++;	
						dispatched.countDown();
						
						s.removeTick();
					}

					// Saturating sum of session ticks. For example, if tickSumm is
					// Long.MAX_VALUE-5 and getTick() returns 10, the test MAX-5 < MAX-10 fails, so
					// tickSumm is pinned at Long.MAX_VALUE and later keys leave it there.
					if (tickSumm != Long.MAX_VALUE)
					{						
						if (tickSumm < (Long.MAX_VALUE - s.getTick()))
							tickSumm += s.getTick();
						else
							tickSumm = Long.MAX_VALUE;
					}
				}
				else
				{
					key.cancel();
					numCancelled++;	
					dispatched.countDown();
				}
			}
			readyKeys.clear();
		
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceQuerySelect(sessFlags, numSelected, numDispatched, numCancelled);
		
			// Unlike runNonBlocking, which passes 0, this loop passes the tick sum into the
			// timeout calculation.
			long dispatchTimeout = ComListener.comSys.getDispatchTimeout(numSelected, numDispatched, numCancelled, tickSumm, sessFlags);
			
			try
			{
				if (!dispatched.await(dispatchTimeout, TimeUnit.MICROSECONDS))
					numDispatched = -1;
			}
			catch (InterruptedException ie)
			{						
			}
			
			if (ComListener.comSys.traceEnabled())
				ComListener.comSys.traceQueryDispatch(sessFlags, numDispatched);
		}	
	}
		
	
	/**
	 * Returns the session to dispatch for a ready key, or null, which makes the caller cancel the
	 * key. Every null path except a null accept, a missing attachment or a terminated session is
	 * logged through reportError.
	 */
	private static Session createSession (SelectionKey key, Selector sel, int type)
	{
		if (!key.isValid())
		{
			reportError(type,11,43);
			return null;
		}
		
		try
		{
			if (key.isAcceptable())
			{							
				ServerSocketChannel server = (ServerSocketChannel) key.channel();
	
				SocketChannel accptChan = null; 
				try
				{
					// On a non-blocking server channel, accept returns null when no connection is
					// pending; that case returns null without a log entry.
					accptChan = server.accept();
				}
				catch (ClosedByInterruptException aie)
				{
					reportError(type,1,34);
					return null;
				}
				catch (AsynchronousCloseException ace)
				{
					reportError(type,1,33);
					return null;
				}
				catch (ClosedChannelException akc)
				{
					reportError(type,1,32);
					return null;
				}
				catch (NotYetBoundException anb)
				{
					reportError(type,1,35);
					return null;
				}
				catch (SecurityException asec)
				{
					reportError(type,1,36);
					return null;
				}
				catch (IOException aioe)
				{
					reportError(type,1,37);
					return null;
				}
	
				if (accptChan == null)
					return (null);
					
				Socket acptSoc = accptChan.socket();					
					
				try
				{
					acptSoc.setTcpNoDelay(true);
				}
				catch (SocketException se)
				{
					reportError(type,2,54);
					return null;
				}
				
				SelectionKey readKey = null;
				
				try
				{
					// A channel must be non-blocking before register; otherwise register throws
					// IllegalBlockingModeException.
					accptChan.configureBlocking(false);
				}
				catch (ClosedChannelException coc)
				{
					reportError(type,3,33);
					return null;
				}
				catch (IllegalBlockingModeException cbm)
				{
					reportError(type,3,39);
					return null;
				}
				catch (IOException aioe)
				{
					reportError(type,3,37);
					return null;
				}
	
				try
				{
					// Registers the new connection on the same selector for reads, so its later
					// input arrives as a readable key carrying the session attached below.
					readKey = accptChan.register(sel, SelectionKey.OP_READ);
				}
				catch (ClosedChannelException rcc)
				{
					reportError(type,4,33);
					return null;
				}
				catch (IllegalBlockingModeException rbm)
				{
					reportError(type,4,39);
					return null;
				}
				catch (IllegalSelectorException rbs)
				{
					reportError(type,4,40);
					return null;
				}
				catch (CancelledKeyException rck)
				{
					reportError(type,4,32);
					return null;
				}
				catch (IllegalArgumentException ria)
				{
					reportError(type,4,41);
					return null;
				}
				
				if (readKey == null)
				{
					reportError(type,4,42);
					return null;	
				}
				
				if (!readKey.isValid())
				{
					reportError(type,4,43);
					return (null);
				}
	
				Session sesAccpt = ComListener.comSys.getNewQuerySession(readKey, accptChan, type);
				
				// attach returns the previous attachment, so a non-null result means the key was
				// already bound to another session; the new session is terminated instead of
				// replacing it.
				Object att = readKey.attach(sesAccpt);
	
				if (att != null)
				{				
					reportError(type,6,44);
					ComListener.comSys.terminateSession(sesAccpt);
					return (null);
				}	
				
				sesAccpt.setStatus(Session.FLAGS_ACCEPTED);
											
				if (ComListener.comSys.traceEnabled())
					ComListener.comSys.traceAcceptable(sesAccpt);
				
				return (sesAccpt);
			}
		}
		catch (CancelledKeyException cke)
		{
			reportError(type,1,43);
			return (null);			
		}
		
		try
		{
			if (key.isReadable())
			{
				// A readable key with no session attached, or with a terminated one, yields null
				// without a log entry.
				Object obj = key.attachment();
		
				if (obj == null)
					return (null);

				Session sesRead = (Session) obj;
				
				if (sesRead.isTerminated())
					return(null);			
				
				if (ComListener.comSys.traceEnabled())
					ComListener.comSys.traceReadable(sesRead);
				
				return (sesRead);
			}
		}
		catch (CancelledKeyException cke)
		{
			reportError(type,5,43);
			return (null);			
		}
		
		// A key that is neither acceptable nor readable is logged and ignored.
		reportError(type,11,42);					
		return (null);
	}				
	
	/**
	 * Chooses message 2262 for admin session types and 2261 for all others; op and rc are passed
	 * through to the log.
	 */
	private static void reportError (int type, int op, int rc)
	{
		if ( !Session.isAdminType(type) )
			ComListener.comSys.getLog().print(2261, op, rc);
		else
			ComListener.comSys.getLog().print(2262, op, rc);					
	}
		
				
}
