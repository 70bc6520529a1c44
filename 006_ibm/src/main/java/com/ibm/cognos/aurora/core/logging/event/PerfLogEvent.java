/*
 * Records a performance step. The class and method are fixed at construction, while the action and
 * message can change afterwards. The two type checks return false here, so callers can tell event
 * kinds apart without instanceof; a subclass overrides the check that names it.
 */
package com.ibm.cognos.aurora.core.logging.event;

/**
 * A performance event: the class and method measured, the step ({@code LogAction} name) and a
 * message. Subclasses say which logger implementation made them.
 */
public class PerfLogEvent extends BaseLogEvent
{
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String methodName;
    private String message = "";
    private String action = "";

    public PerfLogEvent(String className, String methodName)
    {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * False by default; an overriding subclass returns true.
     */
    public boolean isIPFPerfLogEvent()
    {
        return false;
    }

    public boolean isLog4jPerfLogEvent()
    {
        return false;
    }

    @Override
    public String toString()
    {
        // Appends the class, method, action and message after the ids, tab-separated, in that
        // order.
        return super.toString() + '\t' + className + '\t' + methodName + '\t' + action + '\t' + message;
    }
}
