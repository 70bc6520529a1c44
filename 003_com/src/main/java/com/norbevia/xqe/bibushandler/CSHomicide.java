/*
 * Lets the query engine check and enforce cancellation against cube-server sessions. The victim is
 * the session bound to the current thread, or one looked up by its Long id, and killing is
 * delegated to the victim itself. The throw helpers test the current session and, when it is dead,
 * raise an exception carrying that session's cancel message parameters.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;

public class CSHomicide implements IHomicide {

    public static final Common common = Common.getInstance();
    public static final ComCommon comCommon = common.getCom();

    public IHomicide getVictim() {
        return common.getLocal();
    }

    /**
     * uniqueId must be a Long; any other type fails the cast.
     */
    public IHomicide getVictimById(Object uniqueId) {
        return comCommon.getSession((Long)uniqueId);
    }

    public boolean kill(IHomicide victim) {
        return victim.kill(victim);
    }

    public boolean commitSuicide() {
        return kill(getVictim());
    }

    public boolean victimIsDead() {
        return getVictim().victimIsDead();
    }

    public void throwExceptionIfVictimIsDead() throws InterpreterException {
        if (victimIsDead()) {
            Session s = (Session)getVictim();
            throw new InterpreterException("X59999", s.getInfoData().getCancelMsgParms(), 5L);
        }
    }

    /**
     * Rethrows the caller's own exception only when the session is dead; otherwise it returns
     * normally and the exception is not thrown.
     */
    public void throwExceptionIfVictimIsDead(Throwable e) throws Throwable {
        if (victimIsDead()) {
            throw e;
        }
    }

    /**
     * Same check as throwExceptionIfVictimIsDead, but wrapped in an unchecked
     * IllegalStateException for callers that cannot declare InterpreterException.
     */
    public void throwHomicideExceptionIfDead() throws IllegalStateException {
        if (victimIsDead()) {
            Session s = (Session)getVictim();
            InterpreterException e = new InterpreterException("X59999", s.getInfoData().getCancelMsgParms(), 5L);
            throw new IllegalStateException(e);
        }
    }

}
