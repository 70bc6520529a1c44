package com.ibm.cubeservices.advisor;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the result of info.
 */

public class InfoResponse {

    /**
     * The status starts as a new AdvisorMessage, so getStatus returns non-null until setStatus is
     * given null.
     */
    private AdvisorMessage mStatus = new AdvisorMessage();
    private List<AdvisorMessage> mDetailedMessages = new ArrayList<AdvisorMessage>();

    public InfoResponse() {
    }

	/**
	 * Get the status of the InfoResponse.
	 * @return Status.
	 */
	public AdvisorMessage getStatus() {
		return mStatus;
	}
    
	/**
	 * Get the list of detailed messages from the InfoResponse.
	 * @return List of detailed messages.
	 */
	public List<AdvisorMessage> getDetailedMessages() {
		// Returns the live list, which InfoResponseHandler appends to directly.
		return mDetailedMessages;
	}
    
	/**
	 * Set status.
	 * @param pStatus Status.
	 */
	public void setStatus(AdvisorMessage pStatus) {
		mStatus = pStatus;
	}
    
	/**
	 * Set list of detailed messages.
	 * @param pDetailedMessages List of detailed messages.
	 */
	 public void setDetailedMessages(List<AdvisorMessage> pDetailedMessages) {
		mDetailedMessages = pDetailedMessages;
	}
    
}
