/*
 * Checks walking on the running client's village and forest maps. It then checks
 * MapCharacter.move's rules on a 3x3 GameMap built in the test. The lettered tests run in name
 * order on one client, and each starts where the previous one left the player, so their step
 * counts form one route. Positions are in half tiles, twice the tile index, as at() shows. The
 * helpers wait for each step to end, count commands in the server's log, and build test maps and
 * characters.
 */
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking the map: steps, walls, portals and the map cache, characters, encounters, and move's rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
	}

	static MapCharacter player() {
		return (MapCharacter) Client.field(GameCanvas.panel, "player");
	}

	/**
	 * A step has ended when the previous position has caught up with the position. Waiting for
	 * this after each key keeps the next key from landing mid-step.
	 */
	static void walk(int key, int times) {
		for (int i = 0; i < times; i++) {
			Client.key(key);
			Client.waitFor("the step", new Client.Condition() {
				public boolean holds() {
					return player().prevX == player().x && player().prevY == player().y;
				}
			});
		}
	}

	/** Waits for the map of the given width (village 12, forest 14) once the client takes keys again */
	static void waitForMap(final int width) {
		Client.waitFor("the map " + width + " wide", new Client.Condition() {
			public boolean holds() {
				return ((GameMap) GameCanvas.panel).mapWidth == width && !GameCanvas.busy;
			}
		});
	}

	/**
	 * Counts exact matches only, under the log's lock.
	 */
	static int count(String command) {
		synchronized (Client.server.log) {
			return Collections.frequency(Client.server.log, command);
		}
	}

	/** How many map lists the client has sent */
	static int maps() {
		int lists = 0;
		synchronized (Client.server.log) {
			for (int i = 0; i < Client.server.log.size(); i++) {
				lists += Client.server.log.get(i).startsWith("#maps") ? 1 : 0;
			}
		}
		return lists;
	}

	@Test
	public void a_stepsStopAtWalls() {
		// The player starts at half tiles (6, 10). Five UP presses reach y 2, and the test expects
		// four #1 commands and one #7: the last press meets the top wall.
		assertEquals(6, player().x);
		assertEquals(10, player().y);
		walk(Client.UP, 5);
		assertEquals(2, player().y);
		assertEquals(1, count("#7"));
		assertEquals(4, count("#1"));
		// Three LEFT presses move x from 6 to 2, and the assertion expects two #3 commands.
		walk(Client.LEFT, 3);
		assertEquals(2, player().x);
		assertEquals(2, count("#3"));
		walk(Client.DOWN, 1);
		walk(Client.RIGHT, 1);
		assertEquals(4, player().x);
		assertEquals(4, player().y);
	}

	@Test
	public void b_portalThereAndBackFromTheCache() {
		walk(Client.DOWN, 3);
		walk(Client.RIGHT, 9);
		assertEquals("t l 2001", Client.waitForCommand("t l "));
		Client.waitForCommand("#maps 60 m1,m2");
		waitForMap(14);
		// The count is taken once the forest has loaded, so only a list sent for the return trip
		// could change it.
		int lists = maps();
		walk(Client.LEFT, 1);
		assertEquals("t l 2002", Client.waitForCommand("t l "));
		waitForMap(12);
		// the village came from the client's cache: no new map list was sent
		assertEquals(lists, maps());
		// x 20 is tile 10 of the village, where the return portal leaves the player.
		assertEquals(20, player().x);
	}

	@Test
	public void c_talkingToACharacterOpensItsMenu() {
		// the chief stands at (5, 3); the player walks to (5, 4) and faces up
		walk(Client.LEFT, 5);
		walk(Client.UP, 1);
		Client.key(Client.FIRE);
		Menu menu = Client.waitForWindow("村长");
		// The first item after the headers holds in its title the command the talk entry sends.
		// Key 1 sends it, and the reply shows as a window.
		assertEquals("npc 101 a", ((TextLayout) menu.items.elementAt(menu.headerCount)).title);
		assertTrue(Client.top().indexOf("1.交谈") >= 0);
		Client.key('1');
		assertEquals("npc 101 a", Client.waitForCommand("npc "));
		Client.waitForWindow("你好");
		Client.key(Client.FIRE);
	}

	@Test
	public void d_randomEncounterStartsABattle() {
		walk(Client.DOWN, 1);
		walk(Client.RIGHT, 6);
		Client.waitForCommand("t l 2001");
		waitForMap(14);
		GameMap map = (GameMap) GameCanvas.panel;
		// The forest gives encounter odds 6 and a cycle of 30 frames. With odds set to 1 and a
		// two-second wait past the cycle, the next step is expected to send kill and open the
		// battle scene.
		assertEquals(6, map.encounterOdds);
		assertEquals(30, map.killCycle);
		map.encounterOdds = 1;
		Client.pause(2000);
		Client.key(Client.RIGHT);
		Client.waitForCommand("kill");
		Client.waitForPanel(BattleScene.class);
	}

	/** A 3x3 map of floor (flags 15) whose tiles the test changes */
	static GameMap map() {
		// Four bytes per tile, row by row, so tile (x, y) starts at (y * 3 + x) * 4. Byte 3 holds
		// the flags, where 15 is the four low bits, and bytes 1 and 2 hold a portal event, low
		// byte first.
		GameMap map = new GameMap();
		map.mapWidth = 3;
		map.mapHeight = 3;
		map.tileData = new byte[36];
		for (int i = 0; i < 9; i++) {
			map.tileData[i * 4 + 3] = 15;
		}
		return map;
	}

	static MapCharacter at(int tileX, int tileY, int direction) {
		// prev equals the position, so the character counts as standing still and may start a
		// step.
		MapCharacter c = new MapCharacter();
		c.x = c.prevX = tileX * 2;
		c.y = c.prevY = tileY * 2;
		c.direction = direction;
		return c;
	}

	@Test
	public void e_moveRulesForEdgesFlagsAndSideSteps() {
		GameMap map = map();
		// Direction 2 leads toward x 0, so from the left edge the step would leave the map and x
		// stays 0.
		MapCharacter c = at(0, 1, 2);
		c.move(2, map, false, true);
		assertEquals("the map's edge", 0, c.x);
		c = at(1, 1, 5);
		map.tileData[(1 * 3 + 2) * 4 + 3] = 13; // the right neighbour lacks bit 2
		// Direction 5 leads right, to tile (2, 1), whose flags 13 lack that entry bit, so x stays
		// 2.
		c.move(5, map, false, true);
		assertEquals("a neighbour without the entry bit", 2, c.x);
		map.tileData[(1 * 3 + 1) * 4 + 3] = 15 | 16; // the tile allows a side step upward
		// Blocked straight on, the character steps up instead, from half tile y 2 to 0.
		c.move(5, map, false, true);
		assertEquals(2, c.x);
		assertEquals("the side step up", 0, c.y);
		c = at(1, 1, 5);
		map.tileData[(1 * 3 + 2) * 4 + 3] = 15;
		// The side step is still allowed here, but with the right neighbour open again the
		// straight step is taken: x 4, y unchanged.
		c.move(5, map, false, true);
		assertEquals("the straight step wins", 4, c.x);
		assertEquals(2, c.y);
		c = at(1, 1, 1);
		// Asked for a new direction with the last argument false, the character does not move;
		// only its facing changes, to 0.
		c.move(6, map, false, false);
		assertEquals("a new direction only turns", 2, c.y);
		assertEquals(0, c.facing);
	}

	@Test
	public void f_portalStopsTheStepAndEncountersWaitKillCycleFrames() {
		GameMap map = map();
		// Event 4001 is written into the neighbour tile's bytes 1 and 2, low byte first.
		map.tileData[(1 * 3 + 2) * 4 + 1] = (byte) (4001 & 255);
		map.tileData[(1 * 3 + 2) * 4 + 2] = (byte) (4001 >> 8);
		MapCharacter c = at(1, 1, 5);
		// A pending map key is set, and the scene's messages are emptied, so the test can see the
		// portal clear the key and read the tip it starts.
		GameCanvas.pendingMapKey = "m9";
		GameCanvas.sceneView.messages.removeAllElements();
		c.move(5, map, true, true);
		assertEquals(2, c.x);
		assertEquals("t l 4001", Client.waitForCommand("t l "));
		assertNull("events from 4000 drop the pending map", GameCanvas.pendingMapKey);
		// The control pairs and tabs are stripped from the shown text before it is looked up in
		// the tips list.
		assertTrue("and start a tip", GameCanvas.instance.tips.contains(
				((TextLayout) GameCanvas.sceneView.textLayout).formatted.replaceAll("\u001b.|\t", "")));
		// Set back by hand before the encounter part, so the portal step does not hold back the
		// moves that follow.
		GameCanvas.busy = false;
		GameCanvas.loadingState = -1;
		map = map();
		map.encounterOdds = 1;
		map.killCycle = 1000;
		// The last encounter is now and the cycle is 1000 frames, so this step, to x 0, makes no
		// encounter and moveMode stays 0.
		map.lastEncounterFrame = GameCanvas.frameCount;
		c = at(1, 1, 2);
		c.move(2, map, true, true);
		assertEquals(0, c.x);
		assertEquals(0, map.moveMode);
		// Moved 1001 frames back, the cycle has passed. With odds 1 the next step starts an
		// encounter: moveMode -1, and kill is sent.
		map.lastEncounterFrame = GameCanvas.frameCount - 1001;
		c.move(5, map, true, true);
		assertEquals(-1, map.moveMode);
		Client.waitForCommand("kill");
	}
}
