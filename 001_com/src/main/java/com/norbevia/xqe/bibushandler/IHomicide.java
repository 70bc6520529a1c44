package com.norbevia.xqe.bibushandler;

/**
 * Links a killer to a single victim. Killing the victim lets the holders detect it and fail,
 * either by returning a boolean or by throwing.
 */
public interface IHomicide {
    
    /**
     * Determines the unique victim associated with this {@link IHomicide} object
     * 
     * @return a killer's victim
     */
    public IHomicide getVictim();
    
    public IHomicide getVictimById(Object anId);
    
    /**
     * Used to try to assign a {@link #getVictim}
     * 
     * @param aVictim
     * @return <code>true</code> if this killer successfully is assigned the given victim
     */
    public boolean kill(IHomicide aVictim);
    
    /**
     * Called when a holder of the actual victim dies
     * 
     * @return true if the victim has also been killed   
     */
    public boolean commitSuicide();
    
    /**
     * A non-throwing way check if a victim has been killed
     * 
     * @return true if the victim has been killed
     */
    public boolean victimIsDead();
    
    /**
     * A throwing way to check if a victim has been killed
     */
    public void throwExceptionIfVictimIsDead() throws Throwable;
    
    /**
     * Throws the given throwable if the victim has been killed.
     */
    public void throwExceptionIfVictimIsDead(Throwable aThrowable) throws Throwable;
    
    /**
     * Similar to {@link #throwExceptionIfVictimIsDead(Throwable)} except throws an {@link IllegalStateException}
     */
    public void throwHomicideExceptionIfDead() throws IllegalStateException;
}
