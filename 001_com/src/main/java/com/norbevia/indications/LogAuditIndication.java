/*
 * Holds an audit record's own fields on top of the common ones of LogIndication.
 * LogIndicationRenderer writes the object type, object path, message and error message, in that
 * order, after the status. Subclasses such as the access record change only the type name and keep
 * this layout.
 */
package com.norbevia.indications;

/**
 * An audit record: an operation a component carried out, with its outcome.
 */
public class LogAuditIndication extends LogIndication
{
    private String message;
    private String errorMessage;
    private String objectPath;
    private String objectType;
    /**
     * The action code is stored as given, and the renderer doesn't write it.
     */
    private byte action;

    public LogAuditIndication(String component, int version)
    {
        super(component, version);
    }

    @Override
    public String getType() { return "Audit"; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getObjectPath() { return objectPath; }
    public void setObjectPath(String objectPath) { this.objectPath = objectPath; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public byte getAction() { return action; }
    public void setAction(byte action) { this.action = action; }
}
