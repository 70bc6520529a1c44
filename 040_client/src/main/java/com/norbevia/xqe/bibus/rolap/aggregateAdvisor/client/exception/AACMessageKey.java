package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception;

/**
 * This class provide a method to get a key for localized messages
 * and the toString() to return the real key string.
 * 
 * There are subclasses for 0-6 arguments.
 */
public class AACMessageKey {
    
    /**
     * Key for messages with zero arguments
     */
    public static class Param0 extends AACMessageKey {
        /**
         * The ParamN subclasses add no behavior; they exist only so that the constructor overloads
         * can enforce the argument count at compile time.
         */
        public Param0(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with one argument
     */
    public static class Param1 extends AACMessageKey {
        public Param1(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with two arguments
     */
    public static class Param2 extends AACMessageKey {
        public Param2(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with three arguments
     */
    public static class Param3 extends AACMessageKey {
        public Param3(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with four arguments
     */
    public static class Param4 extends AACMessageKey {
        public Param4(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with five arguments
     */
    public static class Param5 extends AACMessageKey {
        public Param5(String nam) {
            super(nam);
        }
    }
    
    /**
     * Key for messages with six arguments
     */
    public static class Param6 extends AACMessageKey {
        public Param6(String nam) {
            super(nam);
        }
    }
    
    /**
     * Set once in the constructor, with no setter; toString and getName both return it unchanged.
     */
    private String name;
    
    /**
     * @param nam the message name without the bundle key prefix
     */
    public AACMessageKey(String nam) {
        name = nam;
    }
    
    /**
     * toString returns the bare name without the prefix. The message helper depends on this when
     * it builds the bundle key.
     */
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * @return name of the message 
     */
    public String getName() {
        return name;
    }
    
    /**
     * Every key shares this one bundle base name, which ResourceBundle resolves per locale.
     */
    public String getBundleFileName() {
        return "rolapAggregateAdvisorClientMessages";
    }
    
    /**
     * Prefixed onto the name with an underscore when the key is looked up; a null or empty value
     * here would mean the bare name is used.
     */
    public String getBundleKeyPrefix() {
        return "AAC";
        
    }
}
