/*
 * Carries a trace message, the traced object as text and an action code, and exposes them to
 * renderers through ILogTraceIndication. Message and object are never null: both start empty and
 * their setters turn null into an empty string. The error message stays nullable and is the only
 * trace field LogIndicationRenderer writes.
 */
package com.norbevia.indications;

/**
 * A trace record: a message, method entry or exit of a component, with the traced object.
 */
public class LogTraceIndication extends LogIndication implements ILogTraceIndication
{
    /** Action codes. */
    public static final byte ACTION_METHOD_ENTRY = 5;
    public static final byte ACTION_METHOD_EXIT = 6;
    public static final byte ACTION_MESSAGE = 11;

    private String message = "";
    private String object = "";
    private String errorMessage;
    /**
     * A new trace is a plain message until setAction changes it.
     */
    private byte action = ACTION_MESSAGE;

    public LogTraceIndication(String component, int version)
    {
        super(component, version);
    }

    @Override
    public String getType() { return "Trace"; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message == null ? "" : message; }
    public String getObject() { return object; }
    /**
     * The object is turned into text when set, so later changes to it don't show in the record.
     */
    public void setObject(Object object) { this.object = object == null ? "" : object.toString(); }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public byte getAction() { return action; }
    public void setAction(byte action) { this.action = action; }

    public String getActionString()
    {
        switch (action)
        {
        case ACTION_METHOD_ENTRY: return "MethodEntry";
        case ACTION_METHOD_EXIT: return "MethodExit";
        case ACTION_MESSAGE: return "Message";
        // Codes outside the three constants render with their number, e.g. 7 gives "Action7".
        default: return "Action" + action;
        }
    }

    /** The component that issued the trace. */
    public String getRequester()
    {
        return getComponent();
    }
}
