/*
 * Carries the outcome of an advisor command as an advisor state and a list of localized message
 * strings. Subclasses add their own data and override tearDown to clear it before calling this
 * tearDown, which empties the message list.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.List;

public class AdvisorCommandResult
{
    private AggregateAdvisorState state;
    /**
     * Protected so that subclasses can add or reorder messages directly, as the recommendation
     * result does.
     */
    protected List<String> messages = new ArrayList<String>();

    public AdvisorCommandResult()
    {
    }

    public AdvisorCommandResult(AggregateAdvisorState advisorState)
    {
        this.state = advisorState;
    }

    public AdvisorCommandResult(AggregateAdvisorState advisorState, XQERuntimeException message)
    {
        this(advisorState);
        // A null exception leaves the list empty, the same as the state-only constructor.
        if (message != null)
        {
            messages.add(message.getLocalizedMessage());
        }
    }

    public AggregateAdvisorState getState()
    {
        return state;
    }

    public void setState(AggregateAdvisorState theState)
    {
        this.state = theState;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    /**
     * Chooses whose text is stored. Without a cause, or when the key is neither of the two advisor
     * keys, the given exception's own message is used. For ROL_AdvisorMessage, a runtime cause
     * replaces the exception outright, and any other cause has its stack trace wrapped in a new
     * advisor message. For ROL_AdvisorInternalError, the cause's text, either its localized
     * message or its stack trace, is always wrapped in a new internal-error exception.
     */
    public void addMessage(XQERuntimeException messageEx)
    {
        XQERuntimeException finalEx = messageEx;
        Throwable cause = messageEx.getCause();

        if (cause != null)
        {
            String causeMessage = null;
            if (cause instanceof XQERuntimeException)
            {
                causeMessage = ((XQERuntimeException) cause).getLocalizedMessage();
            }
            else
            {
                causeMessage = XQEException.getStackTraceString(cause);
            }

            if (messageEx.getMessageKey() == XQEMessageKeys.ROL_AdvisorMessage)
            {
                if (cause instanceof XQERuntimeException)
                {
                    finalEx = (XQERuntimeException)cause;
                }
                else
                {
                    finalEx = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorMessage, causeMessage);
                }
            }
            else if (messageEx.getMessageKey() == XQEMessageKeys.ROL_AdvisorInternalError)
            {
                finalEx = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInternalError, causeMessage);
            }
        }

        this.messages.add(finalEx.getLocalizedMessage());
    }

    public void tearDown()
    {
        if (this.messages != null)
        {
            if (!this.messages.isEmpty())
            {
                this.messages.clear();
            }
        }
    }
}
