/*
 * Tests the selected-aggregates utility end to end through its main method, the same way its
 * command line calls it. Each test writes input files into a JUnit temporary folder and calls main
 * with that folder followed by in-memory XML and selection-file pairs. It then checks what main
 * leaves in the folder. The first test reads back the merged output XML, and the second expects
 * the folder to stay empty.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the utility as its command line does: output folder, then in-memory XML / selections file pairs. */
class SelectedAggregatesUtilityApplicationTest {

    @Test
    void mergesSelectedAggregatesOfEachPair(@TempDir Path dir) throws Exception {
        Path xml1 = Files.writeString(dir.resolve("inMem1.xml"),
                "<inMemoryAggregates><aggregate name=\"A\"/><aggregate name=\"B\"/><aggregate name=\"C\"/></inMemoryAggregates>");
        // The selection file holds one aggregate name per line. A and C are picked out of A, B and
        // C, so B must not reach the output.
        Path sel1 = Files.writeString(dir.resolve("inMem1.txt"), "A\nC\n");
        Path xml2 = Files.writeString(dir.resolve("inMem2.xml"),
                "<inMemoryAggregates><aggregate name=\"D\"/><aggregate name=\"E\"/></inMemoryAggregates>");
        Path sel2 = Files.writeString(dir.resolve("inMem2.txt"), "E\n");

        SelectedAggregatesUtilityApplication.main(new String[] {
            dir.toString(), xml1.toString(), sel1.toString(), xml2.toString(), sel2.toString() });

        Document out = new SAXReader().read(dir.resolve("output_SelectedAggregatesUtility.xml").toFile());
        List<String> names = new ArrayList<String>();
        for (Object o : out.getRootElement().elements()) {
            names.add(((Element) o).attributeValue("name"));
        }
        // Sorting in natural order (sort(null)) makes the check independent of the order in which
        // the utility writes the aggregates of the two pairs.
        names.sort(null);
        assertEquals(List.of("A", "C", "E"), names);
    }

    @Test
    void wrongArgumentCountWritesNothing(@TempDir Path dir) throws Exception {
        SelectedAggregatesUtilityApplication.main(new String[] { dir.toString(), "only-one.xml" });
        // The temporary folder starts empty, and main got only the folder and one XML path with no
        // selection file for it. Any file counted here was therefore written despite the
        // incomplete arguments.
        assertEquals(0, Files.list(dir).count());
    }
}
