/*
 * Checks that a level wrapper built over a hierarchy and a level reports the level's member child
 * as its own child metadata. The hierarchy and level are dynamic proxies whose answers depend only
 * on the return type of the called method, so no real metadata model is needed.
 */
package com.norbevia.xqe.metadata.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Member;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;

class LevelWrapperMendsTest {

	/** A metadata object answering lists with children, hierarchies with hierarchy, names with name. */
	private static <T> T meta(Class<T> type, String name, List<IMetadata> children, IHierarchy hierarchy) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			// Return types are matched in this order. A method returning any other type, including
			// other primitives, gets null.
			return r == boolean.class ? Boolean.FALSE : r == double.class ? 0.0 : r == String.class ? name
				: r == List.class ? children : r == IHierarchy.class ? hierarchy : null;
		}));
	}

	@Test
	void keepsAMemberChildOfTheWrappedLevel() {
		IHierarchy hierarchy = meta(IHierarchy.class, "[H]", null, null);
		Member member = new Member("M");
		ILevel level = meta(ILevel.class, "L", List.of(member), hierarchy);
		assertEquals(List.of(member), new LevelWrapper(hierarchy, level).getChildMetadataObjects());
	}
}
