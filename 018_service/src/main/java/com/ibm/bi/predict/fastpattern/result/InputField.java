package com.ibm.bi.predict.fastpattern.result;

import java.util.List;

/**
 * An input field of a key driver: its id and label, how important it is to the target, and the
 * categories of it that matter (for a categorical field).
 */
public class InputField {
    private final String id;
    private final String label;
    /**
     * Boxed, so a field may come without an importance. No range is checked.
     */
    private final Double importance;
    /**
     * Kept as given, not copied. Nothing here checks it for null.
     */
    private final List<String> categories;

    public InputField(String id, String label, Double importance, List<String> categories) {
        this.id = id;
        this.label = label;
        this.importance = importance;
        this.categories = categories;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Double getImportance() {
        return importance;
    }

    public List<String> getCategories() {
        return categories;
    }
}
