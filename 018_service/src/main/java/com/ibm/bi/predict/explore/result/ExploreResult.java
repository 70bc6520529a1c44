package com.ibm.bi.predict.explore.result;

import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;

/**
 * The outcome of an exploration: its status, messages, the list of {@link RelationshipResult}s
 * (getContent) and the same as a JSON object of nodes and links (getNodesDataset).
 */
public class ExploreResult {
    private final StatusCode status;
    private final List<RelationshipResult> content;
    private final String nodesDataset;
    private final List<Message> errorMessages;
    private final List<Message> warningMessages;

    public ExploreResult(StatusCode status, List<RelationshipResult> content, String nodesDataset,
            List<Message> errorMessages, List<Message> warningMessages) {
        this.status = status;
        // Lists are kept as passed, not copied.
        this.content = content;
        this.nodesDataset = nodesDataset;
        this.errorMessages = errorMessages;
        this.warningMessages = warningMessages;
    }

    public StatusCode getStatus() {
        return status;
    }

    /**
     * The List of RelationshipResult passed in, typed as Object.
     */
    public Object getContent() {
        return content;
    }

    /** @return JSON text: {"nodes": [{"id": ...}], "links": [{"a": ..., "b": ..., "strength": ...}]} */
    public String getNodesDataset() {
        return nodesDataset;
    }

    /**
     * ExploreService always passes a list here, possibly empty.
     */
    public List<Message> getErrorMessages() {
        return errorMessages;
    }

    public List<Message> getWarningMessages() {
        return warningMessages;
    }
}
