package com.norbevia.pogo.logging;

import java.io.InputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Priority;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * Sets the priorities of the LogKit categories from a logging configuration file:
 *
 * <pre>
 * &lt;logkit&gt;
 *   &lt;categories&gt;
 *     &lt;category name="..." log-level="INFO"&gt;
 *       &lt;category name="..." log-level="DEBUG"/&gt;   (a sub-category: "parent.child")
 * </pre>
 *
 * A category with an empty name is the root; a level LogKit does not know leaves the category as
 * it is.
 */
public class PogoLogkitManager {

    private final ICCLConfiguration mConfiguration;

    public PogoLogkitManager(ICCLConfiguration configuration) {
        mConfiguration = configuration;
    }

    public ICCLConfiguration getConfiguration() {
        return mConfiguration;
    }

    public void configure(InputStream in) {
        Document document;
        try {
            document = new SAXReader().read(in);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Unreadable logging configuration: " + e.getMessage(), e);
        }
        Element root = document.getRootElement();
        // The root may be categories itself or hold it; with neither, no priority changes.
        Element categories = "categories".equals(root.getName()) ? root : root.element("categories");
        if (categories != null) {
            configureCategories(categories, "");
        }
    }

    private static void configureCategories(Element parent, String prefix) {
        for (Object o : parent.elements("category")) {
            Element category = (Element) o;
            String name = category.attributeValue("name", "");
            // Example: prefix "a" and name "b" give "a.b"; an empty name under "a" stays "a", so
            // its level applies to the parent.
            String full = prefix.length() == 0 ? name : (name.length() == 0 ? prefix : prefix + "." + name);
            Priority priority = Priority.getPriorityForName(category.attributeValue("log-level", ""));
            String level = category.attributeValue("log-level");
            // The looked-up priority is used only when its name matches the attribute, ignoring
            // case. A missing or unknown level leaves the category unchanged.
            if (level != null && priority.getName().equalsIgnoreCase(level)) {
                if (full.length() == 0) {
                    // An empty full name is the root, so the level becomes the hierarchy's
                    // default.
                    Hierarchy.getDefaultHierarchy().setDefaultPriority(priority);
                } else {
                    Hierarchy.getDefaultHierarchy().getLoggerFor(full).setPriority(priority);
                }
            }
            // Sub-categories are read even when this level was skipped; their names build on this
            // one.
            configureCategories(category, full);
        }
    }
}
