/*
 * Wraps a FunctionPoolDLL for one FunctionDefinition. It maps each pool function to that owner's
 * FunctionNode once, at construction.
 */
package com.norbevia.xqe.util.fds;

import java.util.ArrayList;

public class FunctionDLL implements IFunctionDLL {

    private FunctionPoolDLL functionPoolDLL;
    private ArrayList<FunctionNode> functions;

    /**
     * A null pool leaves the list empty and makes getDLLName return an empty string. Nodes are
     * added in the pool's order, and the owner's mapping decides each one, null included.
     */
    public FunctionDLL(FunctionPoolDLL poolDLL, FunctionDefinition owner) {
        functionPoolDLL = null;
        functions = new ArrayList<FunctionNode>();

        functionPoolDLL = poolDLL;
        if (functionPoolDLL != null) {
            ArrayList<FunctionPoolNode> flist = poolDLL.getFunctions();
            int size = flist.size();
            for (int k = 0; k < size; k++) {
                FunctionPoolNode fPoolNode = flist.get(k);
                FunctionNode fnode = owner.getNodeForPoolNode(fPoolNode);
                functions.add(fnode);
            }

        }
    }

    @Override
    public String getDLLName() {
        if (functionPoolDLL == null) return ""; //$NON-NLS-1$
        return functionPoolDLL.getDLLName();
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the stored nodes;
     * the nodes themselves are shared.
     */
    @Override
    public ArrayList<FunctionNode> getFunctions() {
        ArrayList<FunctionNode> fList = new ArrayList<FunctionNode>();
        int size = functions.size();
        for (int k = 0; k < size; k++) {
            FunctionNode function = functions.get(k);
            fList.add(function);
        }
        return fList;
    }

}
