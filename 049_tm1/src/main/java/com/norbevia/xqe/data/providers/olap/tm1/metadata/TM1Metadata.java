/*
 * Common base of the metadata tree. Each object keeps the parent passed to its constructor, along
 * with the name, unique-name and caption fields that subclasses fill in. Subclasses print
 * themselves through dump, using the shared header, field and indentation helpers.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import java.io.PrintWriter;

/**
 * Base of the TM1 metadata objects (cube, dimension, hierarchy, level, member, attribute); each
 * object keeps the parent it was built with.
 */
public abstract class TM1Metadata {
    protected static final String PRINT_FIELD_PREFIX = " + ";
    protected static final String PRINT_FIELD_EQUALS = " = ";

    /**
     * Final and set only in the constructor, so an object never changes its parent.
     */
    private final TM1Metadata mParent;
    protected String mName;
    protected String mProviderUniqueName;
    protected String mUniqueName;
    protected String mProviderCaption;
    protected String mCaption;

    protected TM1Metadata(TM1Metadata parent) {
        mParent = parent;
    }

    public abstract TM1MetadataType getType();

    public final TM1Metadata getParent() {
        return mParent;
    }

    public String getName() {
        return mName;
    }

    public final String getProviderUniqueName() {
        return mProviderUniqueName;
    }

    /**
     * Gets the MDDS unique name of this metadata object.
     */
    public abstract String getUniqueName();

    public String getProviderCaption() {
        return mProviderCaption;
    }

    /**
     * Returns the provider caption unless a subclass overrides this method.
     */
    public String getCaption() {
        return getProviderCaption();
    }

    public final void dump(PrintWriter writer) {
        dump(writer, 0);
    }

    public abstract void dump(PrintWriter writer, int indent);

    protected static void printHeader(PrintWriter writer, int indent, String header) {
        printIndentation(writer, indent);
        writer.println(header);
    }

    /**
     * With indent 2, field name and value x, this writes two spaces, then " + name = x", then a
     * line break.
     */
    protected static void printField(PrintWriter writer, int indent, String fieldName, String fieldValue) {
        printIndentation(writer, indent);
        writer.append(PRINT_FIELD_PREFIX).append(fieldName).append(PRINT_FIELD_EQUALS).append(fieldValue);
        writer.println();
    }

    protected static void printIndentation(PrintWriter writer, int size) {
        for (int i = 0; i < size; ++i) {
            writer.append(' ');
        }
    }
}
