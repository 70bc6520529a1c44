package com.norbevia.pogo.pdk.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.dom4j.io.SAXReader;

/**
 * A pool of SAX readers shared by the code that parses messages, so that a reader is not built
 * for each message.
 */
public final class SAXReaderPool {

    private static final Deque<SAXReader> POOL = new ArrayDeque<SAXReader>();
    private static boolean sMergeAdjacentText = true;
    private static int sMaxSize = 10;

    private SAXReaderPool() {
    }

    /**
     * Sets how readers are made and fills the pool with the given number of them.
     *
     * @param mergeAdjacentText whether a reader merges adjacent text nodes
     * @param size the number of readers kept
     */
    public static synchronized void prepare(boolean mergeAdjacentText, int size) {
        sMergeAdjacentText = mergeAdjacentText;
        // Keeps at least one reader, so a size of zero or less still gives one.
        sMaxSize = Math.max(1, size);
        // Readers lent out before this call are kept on return only while the pool is below the
        // new size. They may still use the old text setting.
        POOL.clear();
        for (int i = 0; i < sMaxSize; i++) {
            POOL.push(newReader());
        }
    }

    private static SAXReader newReader() {
        SAXReader reader = new SAXReader();
        reader.setMergeAdjacentText(sMergeAdjacentText);
        return reader;
    }

    public static synchronized SAXReader borrowReader() {
        // An empty pool never blocks: a new reader is made. Readers are lent last in, first out.
        SAXReader reader = POOL.poll();
        return reader != null ? reader : newReader();
    }

    public static synchronized void returnReader(SAXReader reader) {
        // A reader returned to a full pool is dropped.
        if (reader != null && POOL.size() < sMaxSize) {
            POOL.push(reader);
        }
    }
}
