/*
 * Round-trips a SaveData through toBytes and parse and checks that every field comes back. parse
 * derives maxId and minId from the rows' first column, here 7 and -3, and stores the record id it
 * is given.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class SaveDataTest {

	@Test
	public void parseKeepsWhatToBytesWrote() throws Exception {
		SaveData data = new SaveData();
		data.title = "小明";
		data.subtitle = "东海";
		data.count = 2;
		data.tag = "好友";
		data.rows = new Vector();
		data.rows.addElement(new String[] {"7", "你好", "1"});
		data.rows.addElement(new String[] {"-3", "你回复道：嗨", "0"});

		SaveData read = new SaveData();
		read.parse(data.toBytes(), 5);
		assertEquals("小明", read.title);
		assertEquals("东海", read.subtitle);
		assertEquals(2, read.count);
		assertEquals("好友", read.tag);
		assertEquals(2, read.rows.size());
		assertArrayEquals(new String[] {"7", "你好", "1"}, (String[]) read.rows.elementAt(0));
		assertArrayEquals(new String[] {"-3", "你回复道：嗨", "0"}, (String[]) read.rows.elementAt(1));
		assertEquals(7, read.maxId);
		assertEquals(-3, read.minId);
		assertEquals(5, read.recordId);
		assertTrue(read.loaded);

		// a second parse on the same object, all ids above 0: the range is this data's
		data.rows.removeElementAt(1);
		data.rows.addElement(new String[] {"4", "在吗", "1"});
		read.parse(data.toBytes(), 6);
		// Rows 7 and 4 give the range 4 to 7, not -3 to 7, so the earlier minimum is not carried
		// over. With only row 4 left, maxId drops to 4.
		assertEquals(7, read.maxId);
		assertEquals(4, read.minId);
		data.rows.removeElementAt(0);
		read.parse(data.toBytes(), 7);
		assertEquals(4, read.maxId);
	}
}
