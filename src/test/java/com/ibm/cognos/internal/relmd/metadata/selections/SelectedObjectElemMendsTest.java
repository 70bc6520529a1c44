/*
 * Checks that a selection built from a parsed schemaSelection element keeps its name. A table
 * selection added afterwards must appear as a prefixed child element in its string form.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class SelectedObjectElemMendsTest
{
    @Test
    void aSelectionReadFromAnElementTakesAndWritesChildSelections() throws Exception
    {
        SelectedObjectElem schema = new SelectedObjectElem(DocumentHelper.parseText("<schemaSelection name='S1'/>").getRootElement());
        schema.tableSelections().selectedObjects().add(new SelectedObjectElem("tableSelection", "T1"));
        String xml = schema.toString();
        // The string form is searched rather than parsed, so quoting and element order must match
        // exactly.
        assertTrue(xml.contains("schemaSelection name=\"S1\"><relmd:tableSelection name=\"T1\"/>"), xml);
    }
}
