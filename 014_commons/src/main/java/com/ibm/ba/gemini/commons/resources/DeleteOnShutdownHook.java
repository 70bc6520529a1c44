package com.ibm.ba.gemini.commons.resources;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeleteOnShutdownHook is a shutdown hook that maintains a queue a deletable objects.
 * When the system shuts down, the hook will iterate over the queue (in reverse insertion order) and 
 * delete the objects.
 *
 */
public class DeleteOnShutdownHook extends Thread {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(DeleteOnShutdownHook.class);
    /**
     * Built when the class loads, so the hook is registered with the runtime once, on first use of
     * the class.
     */
    private static final DeleteOnShutdownHook INSTANCE = new DeleteOnShutdownHook();

    /**
     * @return the one and only shutdown hook instance
     */
    public static DeleteOnShutdownHook getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because enqueue can be called from any thread while the hook thread iterates.
     */
    private List<Deletable> deleteQueue = Collections.synchronizedList(new LinkedList<Deletable>());


    private DeleteOnShutdownHook() {
        super("DeleteOnShutdownHook");
        Runtime.getRuntime().addShutdownHook(this);
        LOGGER.debug("Runtime.getRuntime().addShutdownHook({})", this);
    }

    /**
     * Adds an item to the delete queue. The deleteable item will be deleted when the shutdown hook executes
     * @param deletable - The deletable item
     */
    public void enqueue(Deletable deletable) {
        // Inserting at the head makes run visit items newest first, so children added after their
        // parent folder are deleted before it.
        deleteQueue.add(0, deletable);
        LOGGER.debug("Enqueuing '{}' for deletion on shutdown", deletable);
    }

    @Override
    public void run() {
        LOGGER.debug("running...");
        // Iterating a synchronized list is not itself locked; an enqueue during shutdown can make
        // this loop fail.
        for (Deletable deletable : deleteQueue) {
            // One failure does not stop the loop; remaining items are still tried.
            if (!deletable.delete()) {
                LOGGER.warn("Unable to delete '{}' on shutdown", deletable);
            }
        }
        LOGGER.debug("finished");
    }
}
