/*
 * WrapperCollator passes every Collator call, under its own lock, to stateCollator, which starts
 * as a DummyCollator built from the pool factory and key. The first DummyCollator call that needs
 * real collation runs makeCollator, which borrows the implementation from CollatorPool by key and
 * installs it in stateCollator, so later calls reach the borrowed collator directly. Serialization
 * stores only the factory and key, and readObject installs a fresh DummyCollator, so a read copy
 * borrows again on first use. getCollatorImpl reports the real collator only once it has been
 * borrowed.
 */
package com.norbevia.xqe.data.collators;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RawCollationKey;
import com.ibm.icu.util.VersionInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Wrapper collator around an ICU Collator.  Until it is first used it
 * holds a placeholder; the real collator is then borrowed from the
 * collator pool by its key.
 */
public class WrapperCollator
        extends Collator
        implements Serializable {

    private static final long serialVersionUID = -7372060232638001907L;
    // The collator state object
    private Collator stateCollator = null;
    /**
     * Handed to each DummyCollator and written out by writeObject.
     */
    CollatorPoolFactory collatorFactory;

    // Object serialization support ******************************************

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Only the factory and key are written; the collator is recreated on read.
        out.writeObject(collatorFactory);
        out.writeObject(collatorKey);
    }
    /**
     * Pool key used to borrow the collator; its string form may carry a ":abbreviation" suffix
     * that picks the strength, and it is the text reported when creation fails.
     */
    private Object collatorKey;

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        collatorFactory = (CollatorPoolFactory) in.readObject();
        collatorKey = in.readObject();
        // The borrowed collator is never written, so after reading the wrapper is back in its
        // placeholder state.
        stateCollator = new DummyCollator(collatorFactory,collatorKey);
    }

    public WrapperCollator(CollatorPoolFactory factory, Object key) {
        collatorFactory = factory;
        collatorKey = key;
        stateCollator = new DummyCollator(factory, key);
    }

    /**
     * Before the first borrow this only records the level inside the dummy; afterwards it goes to
     * the borrowed collator.
     */
    public synchronized void setStrength(int strengthLevel) {
        stateCollator.setStrength(strengthLevel);
    }

    public synchronized int getStrength() {
        return stateCollator.getStrength();
    }

    public synchronized Object clone()
            throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public synchronized Collator cloneAsThawed() {
    	throw new UnsupportedOperationException();
    }

    public synchronized int compare(Object source, Object target) {
        return stateCollator.compare(source, target);
    }

    public synchronized int compare(String source, String target) {
        return stateCollator.compare(source, target);
    }

    public synchronized boolean equals(String first, String second) {
        return stateCollator.equals(first, second);
    }

    /**
     * On a placeholder the inner freeze does nothing. The result is a new wrapper with the same
     * factory and key, starting again from a placeholder, not this instance.
     */
    public synchronized Collator freeze() {
        stateCollator.freeze();
        return new WrapperCollator(collatorFactory, collatorKey);
    }

    public synchronized CollationKey getCollationKey(String source) {
        return stateCollator.getCollationKey(source);
    }

    public synchronized int getDecomposition() {
        return stateCollator.getDecomposition();
    }

    public synchronized RawCollationKey getRawCollationKey(String source,
            RawCollationKey rawKeyIn) {
        return stateCollator.getRawCollationKey(source, rawKeyIn);
    }

    public synchronized int[] getReorderCodes() {
        return stateCollator.getReorderCodes();
    }

    public synchronized VersionInfo getUCAVersion() {
        return stateCollator.getUCAVersion();
    }

    public synchronized int getVariableTop() {
        return stateCollator.getVariableTop();
    }

    public synchronized VersionInfo getVersion() {
        return stateCollator.getVersion();
    }

    public synchronized int setVariableTop(String value) {
        return stateCollator.setVariableTop(value);
    }

    public synchronized void setVariableTop(int value) {
    	stateCollator.setVariableTop(value);
    }

    public synchronized boolean isFrozen() {
        return stateCollator.isFrozen();
    }

    /**
     * Lets callers see whether a real collator is installed without causing a borrow; null means
     * none has been borrowed yet.
     */
    protected synchronized Collator getCollatorImpl() {
        if (stateCollator instanceof DummyCollator) return null;
        return stateCollator;
    }

    /**
     * Class to fill in for the collator until it is first needed. Its methods
     * wrap the real Collator methods and ensure that the collator has been created.
     * <p>
     * When the collator is created, we replace the DummyCollator in the wrapper.
     */
    private class DummyCollator extends Collator implements Serializable {


    private static final long serialVersionUID = 6447001720121811738L;
    private Object key;
        /**
         * Default used when the key has no colon or no abbreviation matches.
         */
        private int strengthLevel =2;
        DummyCollator(CollatorPoolFactory afactory, Object akey) {
            key = akey;
            setStrengthLevelFromKey(key);
        }
        // A key of the form "name:abbreviation" selects the strength by weight abbreviation.
        private void setStrengthLevelFromKey(Object bkey) {

            String name = bkey.toString();
            // For a key "de:x" the parts are "de" and "x"; the first CollatorWeight whose
            // abbreviation equals "x", ignoring case, supplies the strength. Only the second part
            // is checked.
            String[] parts = name.split("\\:");
            if (parts.length > 1) {
                CollatorPoolFactory.CollatorWeight[] weights = CollatorPoolFactory.CollatorWeight.values();
                for(int i=0;i<weights.length;i++) {
                    if(weights[i].abbreviation.equalsIgnoreCase(parts[1])) {
                        strengthLevel = weights[i].weight;
                        return;
                    }
                }
            }
            return;
        }

        /**
         * Runs inside the wrapper's synchronized methods when reached through the wrapper, which
         * keeps the check and the swap of stateCollator together.
         */
        private void makeCollator() {
            try {
                // Only the dummy that is still installed swaps itself out. Another dummy, such as
                // a clone sharing the same wrapper, skips the borrow and forwards to whatever the
                // wrapper currently holds.
                if (stateCollator == this) {
                    stateCollator = CollatorPool.borrowCollatorImpl(key);
                }


            } catch (Exception e) {
                // Any pool failure becomes an XQERuntimeException naming the key; stateCollator
                // stays the dummy, so the next call tries the borrow again.
                throw new XQERuntimeException(XQEMessageKeys.GEN_LocaleCollatorCreation, key.toString());

            }
        }


        /**
         * After makeCollator, stateCollator names the borrowed collator, so this call goes there
         * and not back into this dummy.
         */
        public int[] getReorderCodes() {
            makeCollator();
            return stateCollator.getReorderCodes();
        }


        /**
         * Answered from the local level, so reading strength never triggers a borrow.
         */
        public int getStrength() {
            return strengthLevel;
        }

        public boolean isFrozen() {
            makeCollator();
            return stateCollator.isFrozen();
        }


        public void setStrength(int astrLevel) {
            strengthLevel = astrLevel;
        }

        /**
         * The constructor does not keep its factory argument, so null is harmless; the copy
         * derives its strength from the key again rather than copying strengthLevel.
         */
        public Object clone() {
            return  new DummyCollator( null, key);
        }

        public Collator cloneAsThawed() {
            return  new DummyCollator( null, key);
        }

        public int compare(Object source, Object target) {
            makeCollator();
            return stateCollator.compare(source, target);
        }

        public int compare(String source, String target) {
            makeCollator();
            return stateCollator.compare(source, target);
        }


        public boolean equals(String first, String second) {
            makeCollator();
            return stateCollator.equals(first, second);
        }

        /**
         * Returns the dummy unchanged and does not borrow, so the wrapper's freeze stays cheap
         * before first use.
         */
        public Collator freeze() {
        	return this;
        }

        public CollationKey getCollationKey(String source) {
            makeCollator();
            return stateCollator.getCollationKey(source);
        }



        public RawCollationKey getRawCollationKey(String source,
                RawCollationKey rawKeyIn) {
            makeCollator();
            return stateCollator.getRawCollationKey(source, rawKeyIn);
        }

        public VersionInfo getUCAVersion() {
            makeCollator();
            return stateCollator.getUCAVersion();
        }

        public int getVariableTop() {
            makeCollator();
            return stateCollator.getVariableTop();
        }

        public VersionInfo getVersion() {
            makeCollator();
            return stateCollator.getVersion();
        }

        public int setVariableTop(String value) {
            makeCollator();
            return stateCollator.setVariableTop(value);
        }

        public void setVariableTop(int value) {
            makeCollator();
            stateCollator.setVariableTop(value);
        }

    }


}
