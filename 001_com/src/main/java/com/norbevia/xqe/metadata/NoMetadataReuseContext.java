/*
 * Marks a scope in which metadata must not be reused: enter installs a marker context, canReuse
 * checks for it, and exit removes it, so enter and exit must be paired around that scope.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.util.context.Context;
import com.norbevia.xqe.util.context.ContextTransfer;

/**
 * Context marker; while it is entered, metadata must not be reused.
 */
public class NoMetadataReuseContext extends Context {
    protected NoMetadataReuseContext() {}


    @Override
    protected boolean isTransferable() {
        return true;
    }

    @Override
    protected Context transferableClone() throws UnsupportedOperationException
    {
        // The marker holds no state, so a fresh instance is an exact copy for transfer.
        return new NoMetadataReuseContext();
    }

    @Override
    protected void onEnter() {}

    @Override
    protected void onExit() {}

    public static NoMetadataReuseContext enter() {
        NoMetadataReuseContext ctx = new NoMetadataReuseContext();
        Context.enter(ctx);
        return ctx;
    }

    public static boolean canReuse() {
        NoMetadataReuseContext context = NoMetadataReuseContext.getCurrent(NoMetadataReuseContext.class);
        // Reuse is allowed only when no marker is current.
        return (null == context);
    }

    public static NoMetadataReuseContext exit() {
        return (NoMetadataReuseContext) Context.exit(NoMetadataReuseContext.class);
    }

    public static ContextTransfer createTransfer() {
        return Context.createTransfer(NoMetadataReuseContext.class);
    }

}
