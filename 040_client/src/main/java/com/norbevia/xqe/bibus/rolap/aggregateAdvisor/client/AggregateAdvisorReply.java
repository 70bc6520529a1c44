package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the reply to an AggregateAdvisor request: the state the server reports
 * and its messages.
 */
public class AggregateAdvisorReply
{
	/**
	 * Stays null until setState is called (a reply without a state element).
	 */
	private AggregateAdvisorState state;
	/**
	 * Never null; messages keep the order they arrive in, and duplicates are kept.
	 */
	private List<String> messages = new ArrayList<String>();

	public AggregateAdvisorReply()
	{
	}

	public AggregateAdvisorState getState()
	{
		return state;
	}

	public void setState(AggregateAdvisorState theState)
	{
		this.state = theState;
	}

	/** This is for getting the server messages, in the order they came. */
	public List<String> getMessages()
	{
		// The list itself is returned, so changes made by a caller show in this reply.
		return messages;
	}

	/** This is for adding a server message. */
	public void addMessage(String message)
	{
		messages.add(message);
	}
}
