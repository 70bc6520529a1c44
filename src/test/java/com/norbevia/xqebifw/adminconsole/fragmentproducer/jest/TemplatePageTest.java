package com.norbevia.xqebifw.adminconsole.fragmentproducer.jest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatePageTest
{
    @TempDir
    Path dir;

    /** A loaded template keeps its lines apart, so a script line comment ends at its line. */
    @Test
    void aLoadedTemplateKeepsItsLines() throws Exception
    {
        // If the lines were joined, show(); would fall inside the // comment before it.
        Path file = Files.writeString(dir.resolve("page.html"), "<script>// show\nshow();</script>\n<p>two</p>\n");
        TemplatePage page = new TemplatePage();
        page.loadTemplate(file.toString());
        // The expected text is the file's own, including every newline and the final one.
        assertEquals("<script>// show\nshow();</script>\n<p>two</p>\n", page.getPage());
    }
}
