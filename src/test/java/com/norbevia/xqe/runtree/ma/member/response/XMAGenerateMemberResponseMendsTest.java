package com.norbevia.xqe.runtree.ma.member.response;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class XMAGenerateMemberResponseMendsTest
{
    /** A metadata object of the given type that answers each call by its method name and arguments. */
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer.apply(m.getName(), a)));
    }

    /** A parent level number that the measures hierarchy lacks falls back to its level 0. */
    @Test
    void aMeasuresLevelNumberNotInTheHierarchyFallsBackToLevelZero()
    {
        ILevel first = stub(ILevel.class, (m, a) -> null);
        IHierarchy hierarchy = stub(IHierarchy.class, (m, a) -> Integer.valueOf(0).equals(a[0]) ? first : null);
        IDimension measures = stub(IDimension.class, (m, a) -> m.equals("isMeasuresDimension") ? Boolean.TRUE : hierarchy);
        XMAGenerateMemberResponse response = new XMAGenerateMemberResponse();
        response.setCube(stub(ICube.class, (m, a) -> measures));
        assertSame(first, response.determineLevel(3, "[Measures]", "[Measures].[Measures]", null));
    }
}
