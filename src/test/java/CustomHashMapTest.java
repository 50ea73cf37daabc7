/*
 * Checks a CustomHashMap in isolation, with no client running: put returns the value it replaces,
 * get and remove find keys at the head and inside a bucket's chain, every key survives a hundred
 * insertions, and a null value is refused.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CustomHashMapTest {

	@Test
	public void putReplacesAndGetFinds() {
		CustomHashMap map = new CustomHashMap();
		assertNull(map.put("a", "1"));
		assertEquals("1", map.put("a", "2"));
		assertEquals("2", map.get("a"));
		assertEquals(1, map.size());
		assertNull(map.get("b"));
	}

	@Test
	public void removeAtHeadAndInsideChain() {
		CustomHashMap map = new CustomHashMap();
		// 1, 22 and 43 share bucket 1 of the 21 buckets
		map.put(new Integer(1), "one");
		map.put(new Integer(22), "twenty-two");
		map.put(new Integer(43), "forty-three");
		assertEquals("one", map.remove(new Integer(1)));
		assertEquals("twenty-two", map.get(new Integer(22)));
		assertEquals("twenty-two", map.remove(new Integer(22)));
		assertEquals("forty-three", map.get(new Integer(43)));
		// 64 also leaves remainder 1 (63 + 1), so this walks the whole remaining chain and misses.
		assertNull(map.remove(new Integer(64)));
		assertEquals(1, map.size());
		assertFalse(map.isEmpty());
	}

	@Test
	public void growthKeepsEveryKey() {
		CustomHashMap map = new CustomHashMap();
		HashSet expected = new HashSet();
		// A hundred keys against 21 buckets, so if the table grows, each key must still sit where
		// get looks for it, and keys() must list each key once.
		for (int i = 0; i < 100; i++) {
			map.put("key" + i, new Integer(i));
			expected.add("key" + i);
		}
		assertEquals(100, map.size());
		for (int i = 0; i < 100; i++) {
			assertEquals(new Integer(i), map.get("key" + i));
		}
		assertEquals(expected, new HashSet(Arrays.asList(map.keys())));
	}

	/**
	 * Because null values are refused, a null from put or get can only mean the key was absent.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void nullValueRefused() {
		new CustomHashMap().put("a", null);
	}
}
