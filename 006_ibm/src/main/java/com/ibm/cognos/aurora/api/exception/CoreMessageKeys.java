/*
 * Defines the message keys that the aurora core raises with LocalizedRuntimeException. Each
 * constant is a key object whose name matches the constant's own name, and all of them share one
 * bundle base name and one key prefix. So LocalizedRuntimeException looks a constant's text up
 * under "CORE_" plus that name. The ParamN interface a constant is declared with picks which
 * LocalizedRuntimeException constructors accept it, and so how many arguments must come with it.
 */
package com.ibm.cognos.aurora.api.exception;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Message keys of the aurora core (query tree, planner, configuration); their texts are in the
 * "coremsgs" bundle under the prefix "CORE".
 */
public class CoreMessageKeys {

    /**
     * Base for every key here. It holds only the name and answers the bundle and prefix questions
     * with the same constants for all keys.
     */
    private static class MessageKey implements IMessageKey {
        private static final long serialVersionUID = 1L;

        private final String name;

        public MessageKey(String nam) {
            name = nam;
        }

        /**
         * Printing or concatenating a key gives its bare name, without the prefix.
         */
        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * Base name passed to ResourceBundle.getBundle, so the texts live in coremsgs.properties
         * and its locale variants.
         */
        public String getBundleFileName() {
            return "coremsgs";
        }

        /**
         * Joined to the name with an underscore by LocalizedRuntimeException, so the bundle entry
         * for QTE_PlanningTimeout is CORE_QTE_PlanningTimeout.
         */
        public String getBundleKeyPrefix() {
            return "CORE";
        }
    }

    /**
     * These subclasses add no behaviour; they only attach a ParamN marker, so that the compiler
     * checks the argument count when the exception is built.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        private static final long serialVersionUID = 1L;

        public MessageKey0Param(String name) {
            super(name);
        }
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
        private static final long serialVersionUID = 1L;

        public MessageKey1Param(String name) {
            super(name);
        }
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
        private static final long serialVersionUID = 1L;

        public MessageKey2Param(String name) {
            super(name);
        }
    }

    /**
     * Each constant's name string has to equal the key in the bundle after the prefix. Renaming a
     * constant without its string, or the string without the bundle entry, makes the text fall
     * back to the bare key.
     */
    public static final IMessageKey.Param0 GEN_FoundInternalError = new MessageKey0Param("GEN_FoundInternalError");
    public static final IMessageKey.Param1 GEN_FoundInternalErrorParam = new MessageKey1Param("GEN_FoundInternalErrorParam");
    public static final IMessageKey.Param1 GEN_MethodNotImplemented = new MessageKey1Param("GEN_MethodNotImplemented");
    public static final IMessageKey.Param1 GEN_NotYetSupported = new MessageKey1Param("GEN_NotYetSupported");
    /**
     * A Param2 key, so only the constructors taking two arguments accept it, and its bundle text
     * can use {0} and {1}.
     */
    public static final IMessageKey.Param2 AST_DeletedNodeReused = new MessageKey2Param("AST_DeletedNodeReused");
    public static final IMessageKey.Param1 CFG_FileExistError = new MessageKey1Param("CFG_FileExistError");
    public static final IMessageKey.Param1 CFG_FileLoadError = new MessageKey1Param("CFG_FileLoadError");
    public static final IMessageKey.Param1 CFG_FileSaveError = new MessageKey1Param("CFG_FileSaveError");
    public static final IMessageKey.Param1 PLN_InvalidChildNode = new MessageKey1Param("PLN_InvalidChildNode");
    public static final IMessageKey.Param0 PLN_PlanFailed = new MessageKey0Param("PLN_PlanFailed");
    public static final IMessageKey.Param2 PLN_XQEQueryNodeInternalError = new MessageKey2Param("PLN_XQEQueryNodeInternalError");
    public static final IMessageKey.Param0 QTE_EmptyQueryTree = new MessageKey0Param("QTE_EmptyQueryTree");
    public static final IMessageKey.Param1 QTE_LockedNodeModeAlreadyEnabled = new MessageKey1Param("QTE_LockedNodeModeAlreadyEnabled");
    public static final IMessageKey.Param1 QTE_MaximumNodesExceeded = new MessageKey1Param("QTE_MaximumNodesExceeded");
    public static final IMessageKey.Param1 QTE_NoApplicableTransformationsForLockedNode = new MessageKey1Param("QTE_NoApplicableTransformationsForLockedNode");
    public static final IMessageKey.Param1 QTE_NoOpTransformation = new MessageKey1Param("QTE_NoOpTransformation");
    public static final IMessageKey.Param0 QTE_NoPlanningEnvironment = new MessageKey0Param("QTE_NoPlanningEnvironment");
    public static final IMessageKey.Param1 QTE_NodeNotAddedToTree = new MessageKey1Param("QTE_NodeNotAddedToTree");
    public static final IMessageKey.Param1 QTE_PlanningTimeout = new MessageKey1Param("QTE_PlanningTimeout");
    public static final IMessageKey.Param2 QTE_TransformationAppliedTwiceToSameNode = new MessageKey2Param("QTE_TransformationAppliedTwiceToSameNode");
}
