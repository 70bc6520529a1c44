package com.ibm.norbevia.pogo.zipi;

/**
 * RequestAdapter with all values that are null. Subclasses can override
 * the methods they are interested in. 
 */
public abstract class BaseRequestAdapter implements RequestAdapter {

    @Override
    public String getSoapAction() {
        return null;
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public String getSourceService() {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p/> 
     * {@code ZipiEvent#NULL.getStep()}. This is the current implementation but
     * can change without notice.
     */
    @Override
    public String getStep() {
        return ZipiEvent.NULL.getStep();
    }

    /** {@inheritDoc} {@code ZipiID#NULL}. This is the current implementation but
     * can change without notice.
     */
    @Override
    public ZipiID getZipiID() {
        return ZipiID.NULL;
    }

    @Override
    public String getId() {
        // Formats the ZipiID with String.valueOf, so a null from an overriding getZipiID gives the
        // text "null" rather than a NullPointerException.
        return String.valueOf(getZipiID());
    }

    @Override
    public String toString() {
        // Goes through the getters, not fields, so subclass overrides show up in the output; any
        // getter left alone prints as null here.
        return getClass().getSimpleName()
            + "(id: " + getId()
            + ", step: " + getStep()
            + ", action: " + getSoapAction()
            + ", source: " + getSource()
            + ", source service: " + getSourceService()
            + ")";
    }

}
