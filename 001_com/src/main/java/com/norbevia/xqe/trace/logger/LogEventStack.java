/*
 * Keeps a separate LIFO stack of LogEvents per thread id, created lazily on the first push for
 * that thread. All access is synchronized on the shared map, so threads can push and pop at the
 * same time; a stack, once created, stays in the map even after it empties.
 */
package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.util.LinkedStack;

import java.util.HashMap;
import java.util.Map;

public class LogEventStack
{
    private final Map<Long, LinkedStack<LogEvent>> threadEvents;

    public LogEventStack()
    {
        threadEvents = new HashMap<Long, LinkedStack<LogEvent>>();
    }

    public void push(LogEvent event)
    {
        synchronized (threadEvents) {
            // Keyed by the event's own thread id, not the calling thread's.
            LinkedStack<LogEvent> threadStack = threadEvents.get(event.getThreadId());
            if (threadStack == null) {
                threadStack = new LinkedStack<LogEvent>();
                threadEvents.put(event.getThreadId(), threadStack);
            }

            threadStack.push(event);
        }
    }

    public LogEvent pop(long threadId)
    {
        synchronized (threadEvents) {
            LinkedStack<LogEvent> threadStack = threadEvents.get(threadId);
            // An unknown thread or an empty stack yields null rather than an exception.
            if (threadStack != null && !threadStack.isEmpty()) {
                return threadStack.pop();
            }
        }

        return null;
    }
}
