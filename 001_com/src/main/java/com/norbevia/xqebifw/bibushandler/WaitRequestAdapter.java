package com.norbevia.xqebifw.bibushandler;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.ConversationContext;
import com.norbevia.pogo.pdk.common.Tracking;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

/**
 * Handles the wait operation of an asynchronous request. The response cached
 * for the request's conversation is returned if it becomes available within
 * the wait threshold; otherwise a 'working' status is returned.
 * 
 */
public class WaitRequestAdapter extends RequestAdapter
{

	//
	// Constants.
	//
	
	//
	// Define the element names for the XML request elements.
	//

    public static final String WAIT_ELEMENT_NAME = "wait";

    public static final String WAIT_RESPONSE_ELEMENT_NAME = "waitResponse";
	
	/**
	 * Used as the sleep between retries in executeRequest, so each step of the wait loop takes off
	 * one second of the wait threshold.
	 */
	public static final long MILLIS_IN_SECOND = 1000L;
	
	/**
	 * Time after which a cached response is discarded.
	 */
	public static final long EXPIRATION_PERIOD = TimeUnit.MINUTES.toNanos(30L);
	
	/**
	 * Together with the count below, a conversation that is not yet registered is polled for up to
	 * 20 x 250 ms = 5 seconds before retrieveCachedResponse gives up.
	 */
	private static final long MILLIS_TO_WAIT_FOR_CONVERSATION_ID= 250L;
	
	private static final int NUM_TIMES_TO_WAIT_FOR_CONVERSATION_ID_TO_BE_ADDED = 20;

	//
	// Non-exception messages keys.
	//
	
	private static final String CONVERSATION_ID_UNAVAILABLE = "Conversation ID is missing from request envelope";

	//
	// Class variables.
	//

	/**
	 * Registered conversations, keyed by conversation ID.
	 */
	private static ConcurrentHashMap<String, ConversationRecord> mResultMap =
		new ConcurrentHashMap<String, ConversationRecord>();

	//
	// Class definitions.
	//

	private static class ConversationRecord
	{
		//
		// Instance variables.
		// 
		
		private Element		mResponse  = null;
		/**
		 * Zero means no response has been cached yet; cleanMap never expires such a record, so a
		 * conversation that never gets a response stays in the map.
		 */
		private final AtomicLong	mTimestamp  = new AtomicLong(0);

		//
		// Instance methods.
		//
		
		public Element getResponse()
		{
			// Null until cacheResponse runs for this conversation.
			return mResponse;
		}

		public void setResponse(
			Element response)
		{
			mResponse = response;
		}

		public long getTimestamp()
		{
			return mTimestamp.get();
		}

		public void setTimestamp(
			long timestamp)
		{
			mTimestamp.set(timestamp);
		}
	}
	
	//
	// Instance methods.
	//
	
	/**
	 * Wait for a configured period of time for the cached response.
	 * If no response, return a 'working' status.
	 * 
	 * @param requestEnvironment
	 * 
	 * @return bi.bus response element if found or a generic 'working' response
	 * @throws IOException 
	 * @throws XQEException 
	 */
	public ResponseAdapter executeRequest(
		RequestEnvironment requestEnvironment)
		throws XQEException, IOException
	{
		// Collect the metric before the capability check, so rejected wait requests are counted as
		// well.
		MetricsService.collectMetricInfo(requestEnvironment, "requestType", WAIT_ELEMENT_NAME);
		BIBusEnvelope requestEnvelope = requestEnvironment.getRequestEnvelope();
		
		boolean hasRequiredCapabilities;
		try
		{
			// Any failure during the check is wrapped, so callers only see XQEException.
			hasRequiredCapabilities = ROLAPCubeAdminCommandRequestUtility.
				ROLAPCubeAdminCommandRequestUtlityAdaptor.hasRequiredCapabilities(requestEnvelope);
		}
		catch (Exception e)
		{
			throw new XQEException(e);
		}
		if (!hasRequiredCapabilities)
		{
			throw new XQEException(
				XQEMessageKeys.ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist,
				"canUseDataSourcesTool,canUseServerAdministrationTool");
		}

		
		//
		// Attempt to retrieve the response, if it is available.
		//
		Element cachedResponse = retrieveCachedResponse(requestEnvelope);
		// Check once before reading the wait threshold, so a response that is already cached comes
		// back without any sleeping.
		if (cachedResponse == null)
		{
			//
			// Get the first child element.
			//
			Element requestBody = (Element) requestEnvelope.getBody().elementIterator().next();
			// The threshold is in seconds; zero or a negative value means no waiting, and a
			// 'working' status is returned right away.
			int maxWaitSeconds = AsyncBIBusXMLHelper.getPrimaryWaitThreshold(requestBody);
			
			if (maxWaitSeconds > 0)
			{
				//
				// Loop, waiting for response.
				//
				
				while (maxWaitSeconds > 0 && cachedResponse == null)
				{
					try
					{
						// An interrupt only cuts this one-second sleep short; the countdown
						// carries on, so the total wait can end up shorter than the threshold.
						Thread.sleep(MILLIS_IN_SECOND);
					}
					catch(InterruptedException ignore) {}
	
					//
					// Retry.
					//
					cachedResponse = retrieveCachedResponse(requestEnvelope);
					// Each retry may also block up to 5 seconds in retrieveCachedResponse if the
					// conversation is missing, so the real wait can run well past maxWaitSeconds.
					--maxWaitSeconds;
				}
			}
		}
		
		//
		// Construct the response envelope.
		//		
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		if (cachedResponse == null)
		{
			// No response yet: build a waitResponse whose result is an asynch reply with the
			// 'working' status.
			Element commandResponseElement = DOMDocumentFactory.getInstance()
					.createElement(WAIT_RESPONSE_ELEMENT_NAME);
		 	responseEnvelope.getBody().add(commandResponseElement);
			Element resultElement = commandResponseElement.addElement(ROLAPAsyncBIBusXMLHelper.QN_RESULT);
			resultElement.addAttribute(
				SOAPEnvelope.XSI_TYPE,
				ROLAPAsyncBIBusXMLHelper.QN_BUS_ASYNCH_REPLY.getQualifiedName());
			ROLAPAsyncBIBusXMLHelper.addStatusElement(
				responseEnvelope,
				resultElement,
				AsynchReplyStatusEnum.working);
		}
		else
		{
			//
			// Clone the cached response.
			//
			responseEnvelope.getBody().add((Element) cachedResponse.clone());
		}
		
		return new SimpleResponseAdapter(
			responseEnvelope, 
			Collections.<java.io.InputStream> emptyList());
	}
	
	public String getOperationName()
	{
		return WAIT_ELEMENT_NAME;
	}
	
	protected boolean requiresCancelableRegistration()
	{
		// Wait requests do not register themselves as cancelable.
		return false;
	}
	/*
     * (non-Javadoc)
     * @see com.norbevia.xqebifw.bibushandler.RequestAdapter#requiresMultiRequestContext()
     */
    public boolean requiresMultiRequestContext()
    {
    	return false;
    }

	/**
	 * 
	 * @param requestEnvelope
	 * @return the conversation ID from the tracking header, or null if absent
	 */
	private static String getConversationID(
		BIBusEnvelope requestEnvelope)
	{
		
		BiBusHeader header = requestEnvelope.getBiBusHeader();
		// Any missing link in header, tracking or conversation context gives null; callers turn
		// that into an internal error.
		String id = null;
		if (header != null)
		{
			Tracking tracking= header.getTracking();
			if (tracking != null)
			{
				ConversationContext context = tracking.getConversationContext();
				if (context != null)
				{
					id = context.getId();
				}
				
			}
		}
		
		return id;
	}

	/**
	 * Register the request's conversation so that its response can be cached.
	 * 
	 * @param requestEnvelope
	 */
	public static void registerConversation(
		BIBusEnvelope requestEnvelope)
	{
		String id = getConversationID(requestEnvelope);
		if (id == null)
		{
			throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				CONVERSATION_ID_UNAVAILABLE);
		}
			
		// A re-registered ID replaces the old record, dropping any response already cached for it.
		mResultMap.put(id, new ConversationRecord());
		// Cleaning on register as well as on retrieve keeps expired responses from piling up when
		// waits are rare.
		cleanMap();
	}
	
	/**
	 * Cache the response for a registered conversation.
	 * 
	 * @param requestEnvelope
	 * @param responseEnvelope
	 */
	public static void cacheResponse(
		BIBusEnvelope requestEnvelope,
		BIBusEnvelope responseEnvelope)
	{
		String id = getConversationID(requestEnvelope);
		if (id == null)
		{
			throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				CONVERSATION_ID_UNAVAILABLE);
		}

		// A response for an unregistered or already expired conversation is silently dropped.
		ConversationRecord rec = mResultMap.get(id);
		if (rec != null)
		{
			// Only the first body element is kept, and the timestamp is set after it, so cleanMap
			// never sees a nonzero timestamp without a response.
			rec.setResponse((Element)responseEnvelope.getBody().elementIterator().next());
			rec.setTimestamp(System.nanoTime());
		}
	}
	
	/**
	 * 
	 * @param requestEnvelope
	 * 
	 * @return Element containing the response if found or null if no response
	 * has been cached yet.
	 * 
	 */
	private static Element retrieveCachedResponse(
		BIBusEnvelope requestEnvelope)
	{
		String id = getConversationID(requestEnvelope);
		if (id == null)
		{
			throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				CONVERSATION_ID_UNAVAILABLE);
		}

		ConversationRecord rec = mResultMap.get(id);
		// Registration and the wait may arrive out of order, so a missing record is polled for
		// before the conversation is treated as unknown.
		for (int i = 0; 
			 i < NUM_TIMES_TO_WAIT_FOR_CONVERSATION_ID_TO_BE_ADDED &&
			 rec == null; 
			 ++i)
		{
			try
			{
				Thread.sleep(MILLIS_TO_WAIT_FOR_CONVERSATION_ID);
			}
			catch (InterruptedException ie)
			{
				// Unlike the wait loop in executeRequest, an interrupt here ends the request.
				throw new XQERuntimeException(ie);
			}
			
			rec = mResultMap.get(id);
		}
		
		//
		// Clean the map each time a search is made. This is
		// to dispose of responses that are not requested
		// within the lifetime of EXPIRATION_PERIOD. 
		//
		cleanMap();
		
		if (rec == null)
		{
			throw new XQERuntimeException(
				XQEMessageKeys.ROL_UnknownConversation, id);
		}

		// May be null when the conversation is registered but no response has been cached yet.
		return rec.getResponse();
	}
	
	/**
	 * Remove cached responses older than EXPIRATION_PERIOD.
	 */
	private static void cleanMap()
	{
		// ConcurrentHashMap's key set can be walked while other threads add or remove entries, and
		// removing during the walk is allowed.
		for (String key : mResultMap.keySet())
		{
			ConversationRecord conv = mResultMap.get(key);
			// Records are re-read because another thread may have removed the key already.
			if (conv != null &&
				conv.getTimestamp() != 0L &&
				conv.getTimestamp() + EXPIRATION_PERIOD < System.nanoTime())
			{
				mResultMap.remove(key);
			}
		}
	}
}
