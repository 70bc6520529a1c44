/*
 * Checks that a level column with only its id and category set is written by ModelFactory with its
 * columnId and without a hierarchy field.
 */
package com.ibm.bi.qs.model.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.qs.model.marshal.ModelFactory;

import org.junit.jupiter.api.Test;

/** Column metadata as the query service writes it to its callers. */
class ColumnMetadataTest
{
    @Test
    void writesALevelThatHasNoParentColumn() throws Exception
    {
        ColumnMetadata level = new ColumnMetadata();
        level.setColumnId("[sales].[Products].[Product line]");
        level.setSourceCategory(ColumnMetadata.SourceCategory.LEVEL);

        JsonNode json = new ObjectMapper().readTree(new ModelFactory().toJSON(level));
        assertEquals("[sales].[Products].[Product line]", json.get("columnId").asText());
        // get returns null only when the key is absent, since an explicit JSON null reads back as
        // a null node. So this asserts that the field is omitted.
        assertEquals(null, json.get("hierarchy"));
    }
}
