package com.norbevia.xqemfw4j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.metadata.IMember;

class MFWLevelMendsTest
{
    /** A page of members is count members long from its start index, as ILevel's other levels read it. */
    @Test
    void pageOfMembersTakesCountMembersFromStart()
    {
        MFWMetadataConnection connection = new MFWMetadataConnection();
        MFWLevel level = new MFWLevel(connection, null);
        List<IMember> members = level.getMembers();
        for (int i = 0; i < 4; i++) {
            members.add(new MFWMember(connection, null));
        }

        assertEquals(members.subList(1, 3), level.getMembers(1, 2));
        assertEquals(members.subList(2, 3), level.getMembers(2, 1));
    }
}
