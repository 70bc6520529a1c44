/*
 * Wraps the result of a DDL statement that creates or drops a session member or named set, and
 * writes it onto a Cubing Services protocol message. packDDLResult writes the operation type and
 * cube name, then the payload for that type; the create-set case passes to writeSet, which writes
 * the set's names, its expression and each tuple member by member. Engine calculated members are
 * copied into CSCalculatedMember objects with the same member id so that
 * MemberSetMessage.writeMember can write them as server members.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeMessage;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.DDLResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.ibm.cubeservices.mdx.protocol.MemberSetMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.ResultSetMessage;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerDDLResult;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

public class CSDDLResult extends DDLResult
	implements IServerDDLResult
{
    public CSDDLResult(boolean aCreateStatement, boolean aDropStatement,
            Object aResultObject)
    {
        super(aCreateStatement, aDropStatement, aResultObject);
    }
    
    public boolean isDDLResult()
    {
		return true;
    }

    /**
     * Copies the base calculated member's name, level, calculation string and member id into a new
     * CSCalculatedMember on every call, so a create-member result builds two separate copies while
     * it is packed.
     */
    public IServerCalcMember getCSCalculatedMember(){
        CalculatedMember cm = getCalculatedMember();
        CSCalculatedMember cscm = 
            new CSCalculatedMember(cm.getName(), cm.getLevel(), cm.getCalculationString());
        cscm.setMemberId(cm.getMemberId());
        return cscm;
    }

    public void packDDLResult(ResultSetMessage message) throws Exception
    {
        message.writeInt(getCSOperationType());
        message.writeString(getCSCubeName());
        // Any operation type other than these four writes only the type and the cube name.
        if (getCSOperationType() == DDLResult.DDL_CREATE_SESSION_MEMBER)
        {
            message.writeString(CubeMessage.QuoteIdentifier(getCSMemberName()));
            message.writeInt(getCSCalculatedMember().getCSHierarchy()
                    .getDimNumber());
            MemberSetMessage.writeMember(getCSCalculatedMember(), message);
        }
        else if (getCSOperationType() == DDLResult.DDL_CREATE_SESSION_SET)
        {
            message.writeString(CubeMessage.QuoteIdentifier(getSetName()));
            writeSet(message);
        }
        else if (getCSOperationType() == DDLResult.DDL_DROP_SESSION_SET)
        {
            message.writeString(CubeMessage.QuoteIdentifier(getSetName()));
        }
        else if (getCSOperationType() == DDLResult.DDL_DROP_SESSION_MEMBER)
        {
            message.writeString(CubeMessage.QuoteIdentifier(getCSMemberName()));

        }
    }

    public void writeSet(Message msg) throws Exception
    {
		Set cubicsSet = getNamedSetContents();
        NamedSet namedSet = getNamedSet();
        // The label joins the plain name and the unique name: a set named Top with unique name
        // [Top] gives "Top --- [Top]".
        msg.writeString(CubeMessage.QuoteIdentifier(namedSet.getName()));
        String label = namedSet.getName() + " --- " + namedSet.getUniqueName();
        msg.writeString(label); // name and unique name
        msg.writeString(namedSet.getExpression()); // set expression
        msg.writeString(namedSet.getExpression()); // set expression again

        long numTuples = cubicsSet.size();
        msg.writeInt((int) numTuples); //tuple count

        // Each tuple is written as its member count, then the dimension index and the member for
        // each position.
        for (long i = 0; i < numTuples; i++)
        {
            ITuple tuple = cubicsSet.getTuple(i);
            msg.writeInt(tuple.size());

            for (int m = 0; m < tuple.size(); m++)
            {
                IMember member = tuple.getMember(m);
                int dimIndex = member.getLevel().getDimension().getIndex();
                msg.writeInt(dimIndex);

                IServerMember smem = null;
                // Members that are already CSCalculatedMember are written as they are, and other
                // calculated members are first copied with their id. Any other member is cast to
                // IServerMember, so it must implement that interface.
                if (member instanceof CSCalculatedMember)
                {
                    smem = (CSCalculatedMember) member;
                }
                else if (member instanceof CalculatedMember)
                {
                    smem = new CSCalculatedMember(member.getName(), member
                            .getLevel(), ((CalculatedMember) member)
                            .getCalculationString());
                    ((CSCalculatedMember) smem)
                            .setMemberId(((CalculatedMember) member)
                                    .getMemberId());
                }
                else
                {
                    smem = (IServerMember) member;
                }
                MemberSetMessage.writeMember(smem, msg);
            }

        }

    }
    public boolean isV5Result( )
    {
    	return false;
    }

}
