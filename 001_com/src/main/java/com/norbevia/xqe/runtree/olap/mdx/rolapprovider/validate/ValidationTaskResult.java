package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.validate;

import com.norbevia.xqe.exception.XQEMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that indicates the overall result of a single validation
 * task.Contains zero or more mesages generated and for the most
 * case would only contain one message when the checks fails, but
 * it is fine if a the validation tasks wants to return more than
 * one detailed message.
 */
public class ValidationTaskResult
{
    private boolean success;
    private List<XQEMessage> detailedMessages;
    private XQEMessage summaryMessage;

    public ValidationTaskResult()
    {
        // Stays false until a task sets its outcome explicitly through setSuccess.
        this.success = false;
        this.detailedMessages = new ArrayList<XQEMessage>();
        this.summaryMessage = null;
    }

    /**
     * Return success or failure of the entire task.
     *
     * @return true if the task passed, false if not
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Get the summary message for the task overall.
     *
     * @return summary message, could be null if a validation task does not want
     *      to describe the overall success of failure individual details messages should
     *      be used instead.
     */
    public XQEMessage getSummaryMessage()
    {
        return summaryMessage;
    }

    /**
     * Get the detailed messages for the task. This list could be long.
     *
     * @return list of messages.
     */
    public List<XQEMessage> getDetailedMessages()
    {
        // Returns the live list, so changes made by the caller change this result.
        return detailedMessages;
    }

    public void addDetailedMessage(XQEMessage msg)
    {
        this.detailedMessages.add(msg);
    }

    /**
     * Sets the outcome and the summary together; a null summary means the detailed messages are
     * used instead.
     */
    public void setSuccess(boolean theSuccess, XQEMessage summaryMsg)
    {
        this.success = theSuccess;
        this.summaryMessage = summaryMsg;
    }
}
