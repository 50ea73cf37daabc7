import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pilot map: opening it, the cursor and zoom, its menu, travel, and parseMap's and moveCursor's rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PilotMapTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
	}

	static int cursor() {
		// The cursor is a private field of the map screen, read by reflection.
		return ((Integer) Client.field(GameCanvas.sceneView.mapScreen, "cursor")).intValue();
	}

	@Test
	public void a_openFromTheMainMenuAndMoveTheCursor() {
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("领航图");
		Client.key('3');
		assertEquals("map", Client.waitForCommand("map"));
		Client.waitFor("the pilot map", new Client.Condition() {
			public boolean holds() {
				return Client.topWindow() instanceof MapScreen;
			}
		});
		assertEquals("the player's place", 0, cursor());
		// Three RIGHTs move the cursor from 0 to 3. A fourth wraps it to 0, and LEFT from 0 wraps
		// it back to 3.
		Client.keys(Client.RIGHT, Client.RIGHT, Client.RIGHT);
		assertEquals(3, cursor());
		Client.key(Client.RIGHT);
		assertEquals(0, cursor());
		Client.key(Client.LEFT);
		assertEquals(3, cursor());
		assertTrue((Boolean) Client.field(GameCanvas.sceneView.mapScreen, "mapMode"));
		// '*' switches mapMode off, and the second press turns it back on, so the next test finds
		// the screen as it was.
		Client.key('*');
		assertFalse((Boolean) Client.field(GameCanvas.sceneView.mapScreen, "mapMode"));
		Client.key('*');
	}

	@Test
	public void b_unexploredPlaceRefusesTravel() {
		// The cursor is still on place 3 from a_, and the client refuses to travel there.
		Client.key(Client.FIRE);
		Client.waitForWindow("前往此地");
		Client.key('1');
		Client.waitForWindow("尚未探索");
		Client.key(Client.FIRE);
	}

	@Test
	public void c_travelToAnExploredPlaceAndClose() {
		// RIGHT wraps from 3 to 0, the player's own place, which counts as explored.
		Client.key(Client.RIGHT);
		assertEquals(0, cursor());
		Client.key(Client.FIRE);
		Client.waitForWindow("前往此地");
		// RIGHT_SOFT cancels only the place's menu and leaves the map open.
		Client.key(Client.RIGHT_SOFT);
		Client.waitFor("the cancelled menu", new Client.Condition() {
			public boolean holds() {
				return Client.topWindow() instanceof MapScreen && Client.field(GameCanvas.sceneView.mapScreen, "menu") == null;
			}
		});
		Client.key(Client.FIRE);
		Client.waitForWindow("前往此地");
		Client.key('1');
		assertEquals("map move world 1", Client.waitForCommand("map move"));
		Client.waitForCommand("#maps");
		// After the map data comes in, RIGHT_SOFT closes the map, which clears sceneView.mapScreen
		// and leaves no window.
		Client.key(Client.RIGHT_SOFT);
		assertNull(GameCanvas.sceneView.mapScreen);
		assertNull(Client.topWindow());
	}

	/** A pilot map: header, title, then x|y<<4, state|flags<<4, id (2 bytes), label per node, then edges */
	static byte[] pilot(int[][] nodes) throws Exception {
		// Each node row is {x, y, flags, state, id}. For example, {3, 1, 0, 5, 8} writes 0x13,
		// 0x05, 8, 0 and then "点1" with a 0 byte.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The third header byte is the node count.
		data.write(new byte[] {0, 0, (byte) nodes.length, 1});
		data.write("图".getBytes("UTF-8"));
		data.write(0);
		for (int i = 0; i < nodes.length; i++) {
			data.write(nodes[i][0] | nodes[i][1] << 4);
			data.write(nodes[i][3] | nodes[i][2] << 4);
			data.write(nodes[i][4]);
			data.write(nodes[i][4] >> 8);
			data.write(("点" + i).getBytes("UTF-8"));
			data.write(0);
		}
		// The two bytes after the last node are the edges.
		data.write(new byte[] {0x11, 0x22});
		return data.toByteArray();
	}

	@Test
	public void d_parseMapMarksAndTheCursorsFirstPlace() throws Exception {
		int[][] nodes = {{1, 1, 0, 0, 7}, {3, 1, 0, 5, 8}, {2, 3, 0, 0, 9}};
		MapScreen screen = new MapScreen();
		// The second argument, 8, equals the id of node 1, so the cursor starts at index 1.
		assertTrue(screen.parseMap(pilot(nodes), 8, 0xffff));
		assertEquals("图", Client.field(screen, "title"));
		assertEquals("点2", ((String[]) Client.field(screen, "labels"))[2]);
		assertEquals(1, Client.field(screen, "exitIndex"));
		assertEquals(-1, Client.field(screen, "specialIndex"));
		assertEquals(1, Client.field(screen, "cursor"));
		screen = new MapScreen();
		// With 9 as the third argument, the cursor starts instead on node 2, whose id is 9, even
		// though the second argument still matches node 1.
		assertTrue(screen.parseMap(pilot(nodes), 8, 9));
		assertEquals("the highlighted place wins", 2, Client.field(screen, "cursor"));
		// Flags 2 on node 0 make it the special place. With 0xffff for both ids, no exit index is
		// set.
		nodes[0][2] = 2;
		screen = new MapScreen();
		screen.parseMap(pilot(nodes), 0xffff, 0xffff);
		assertEquals("flag 2 highlights", 0, Client.field(screen, "specialIndex"));
		assertEquals(-1, Client.field(screen, "exitIndex"));
		// parseMap puts its screen into the scene's mapScreen and screen list, and the cleanup at
		// the end of the test takes it out again.
		assertSame(screen, GameCanvas.sceneView.mapScreen);
		// The header promises 3 nodes, but no node bytes follow, so parsing fails.
		assertFalse(new MapScreen().parseMap(new byte[] {0, 0, 3, 0}, 0, 0));
		GameCanvas.sceneView.screens.removeElement(screen);
		GameCanvas.sceneView.mapScreen = null;
	}

	@Test
	public void e_moveCursorSearchesAnotherRow() throws Exception {
		// Rows are the y values: y 1 holds indexes 0 (x 1) and 1 (x 5), y 2 holds 2 (x 1) and 3 (x
		// 4), and y 3 holds 4 (x 2). The id 2 starts the cursor at index 1.
		int[][] nodes = {{1, 1, 0, 0, 1}, {5, 1, 0, 0, 2}, {1, 2, 0, 0, 3}, {4, 2, 0, 0, 4}, {2, 3, 0, 0, 5}};
		MapScreen screen = new MapScreen();
		screen.parseMap(pilot(nodes), 2, 0xffff);
		// moveCursor is private, so it is called through reflection, with false meaning down and
		// true meaning up.
		java.lang.reflect.Method move = MapScreen.class.getDeclaredMethod("moveCursor", boolean.class);
		move.setAccessible(true);
		move.invoke(screen, false);
		// Going down from x 5, index 3 at x 4 is 1 away and index 2 at x 1 is 4 away.
		assertEquals("the nearest on a lower row", 3, Client.field(screen, "cursor"));
		move.invoke(screen, false);
		assertEquals(4, Client.field(screen, "cursor"));
		move.invoke(screen, false);
		// Down from the bottom row wraps to the top row. From x 2, index 0 at x 1 is nearer than
		// index 1 at x 5.
		assertEquals("down from the bottom row", 0, Client.field(screen, "cursor"));
		move.invoke(screen, true);
		assertEquals("up from the top row", 4, Client.field(screen, "cursor"));
		GameCanvas.sceneView.screens.removeElement(screen);
		GameCanvas.sceneView.mapScreen = null;
	}
}
