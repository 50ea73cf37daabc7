/*
 * Drives a running client through fights with the forest wolves by pressing keys and waiting on
 * sent commands, windows and private panel fields read by reflection. Class setup learns two
 * skills and a pet from the chief, then walks into an encounter. Tests run in name order, and most
 * leave the battle in the state the next one expects: e_ escapes, while f_, h_ and i_ meet a new
 * fight. Later tests push server lines straight into GameCanvas.messages.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle: slots and bars, the fight menu, targets, items, skills, the pet, escape, auto battle, and its rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/**
	 * Runs once for the class; every test relies on the fight it opens.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
		visitChief();
		meetMonsters();
	}

	/** The chief teaches two skills and gives a pet; the player stands at (5, 4) below him */
	static void visitChief() {
		// Up one and right two puts the player below the chief, and UP then faces him.
		WalkTest.walk(Client.UP, 1);
		WalkTest.walk(Client.RIGHT, 2);
		Client.key(Client.UP);
		// Three talks: option 3 twice teaches the two skills and option 4 gives the pet, with FIRE
		// closing each earlier reply first.
		for (int option = 0; option < 3; option++) {
			if (option > 0) {
				Client.key(Client.FIRE);
			}
			Client.waitForWindow("村长");
			Client.key(option < 2 ? '3' : '4');
			Client.waitForWindow(option < 2 ? "你学会了" : "副官");
			Client.key(Client.FIRE);
		}
	}

	/** Into the forest and the next step meets its two wolves */
	static void meetMonsters() {
		// Width 14 marks the forest; from anywhere else, a walk down and right leads there.
		if (((GameMap) GameCanvas.panel).mapWidth != 14) {
			WalkTest.walk(Client.DOWN, 1);
			WalkTest.walk(Client.RIGHT, 6);
			WalkTest.waitForMap(14);
		}
		((GameMap) GameCanvas.panel).encounterOdds = 1;
		Client.pause(2000);
		Client.key(WalkTest.player().x > 10 ? Client.LEFT : Client.RIGHT);
		Client.waitForPanel(BattleScene.class);
		// Ready when the menu is on its first entry and four actors stand: two own units and two
		// wolves.
		Client.waitFor("the fight menu", new Client.Condition() {
			public boolean holds() {
				return menuIndex() == 0 && actors().size() == 4;
			}
		});
	}

	/**
	 * actors, menuIndex and choice are private panel fields; the latter two are Bytes.
	 */
	static Vector actors() {
		return (Vector) Client.field(GameCanvas.panel, "actors");
	}

	static MapCharacter actor(int i) {
		return (MapCharacter) actors().elementAt(i);
	}

	static int menuIndex() {
		return ((Byte) Client.field(GameCanvas.panel, "menuIndex")).intValue();
	}

	static int choice() {
		return ((Byte) Client.field(GameCanvas.panel, "choice")).intValue();
	}

	/**
	 * Waits for eft, then for the menu back at entry 0, or for the battle panel to be gone.
	 */
	static void waitForRound() {
		Client.waitForCommand("eft");
		Client.waitFor("the next round", new Client.Condition() {
			public boolean holds() {
				return !(GameCanvas.panel instanceof BattleScene) || menuIndex() == 0;
			}
		});
	}

	@Test
	public void a_bothSidesStandInTheirSlots() {
		// Own units stand at x 24, the player at a third of the screen height and the pet at two
		// thirds; enemies stand 40 pixels in from the right edge.
		int height = GameCanvas.screenHeight;
		assertEquals(0, actor(0).side);
		assertEquals(24, actor(0).tileX);
		assertEquals(height / 3, actor(0).tileY);
		assertEquals(height / 3 * 2, actor(1).tileY);
		assertEquals(1, actor(2).side);
		assertEquals(GameCanvas.screenWidth - 40, actor(2).tileX);
		assertEquals(100, actor(3).hp);
		assertEquals(1, ((Integer) Client.field(GameCanvas.panel, "petCount")).intValue());
	}

	@Test
	public void b_attackChoosesBetweenTwoTargetsThenThePetActs() {
		// FIRE on Attack opens choice 1 and locks the first wolf. DOWN moves the lock to the
		// second, and RIGHT_SOFT cancels to -1.
		Client.key(Client.FIRE);
		assertEquals(1, choice());
		assertTrue(actor(2).locked);
		Client.key(Client.DOWN);
		assertTrue(actor(3).locked);
		assertFalse(actor(2).locked);
		Client.key(Client.RIGHT_SOFT);
		assertEquals(-1, choice());
		Client.waitFor("the menu again", new Client.Condition() {
			public boolean holds() {
				return menuIndex() == 0;
			}
		});
		// Attacking the second wolf sends attack 12. The panel then turns to the pet, whose attack
		// on the first wolf sends peta 11.
		Client.keys(Client.FIRE, Client.DOWN, Client.FIRE);
		assertEquals("attack 12", Client.waitForCommand("attack"));
		assertTrue((Boolean) Client.field(GameCanvas.panel, "petMode"));
		Client.keys(Client.FIRE, Client.FIRE);
		assertEquals("peta 11", Client.waitForCommand("peta"));
		Client.waitFor("the bars of both wolves", new Client.Condition() {
			public boolean holds() {
				return actor(2).hp < 100 && actor(3).hp < 100;
			}
		});
		waitForRound();
	}

	@Test
	public void c_itemsAndTheEmptyBag() {
		// 金创药 targets the own side (choice 0); the use command names the locked unit, 1 for the
		// player or 2 for the pet.
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("金创药");
		Client.key(Client.FIRE);
		assertEquals(0, choice());
		assertTrue(actor(0).locked || actor(1).locked);
		assertFalse(actor(2).locked || actor(3).locked);
		int target = actor(0).locked ? 1 : 2;
		Client.key(Client.FIRE);
		assertEquals("use 7 " + target, Client.waitForCommand("use"));
		Client.keys(Client.FIRE, Client.FIRE);
		Client.waitForCommand("peta");
		waitForRound();
		// A bare item line from the server makes the next Items choice show the empty-bag notice.
		GameCanvas.messages.addElement("<r>item");
		Client.pause(200);
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("没有什么好用的东西");
		Client.key(Client.FIRE);
	}

	@Test
	public void d_skillMenuSkillAndTarget() {
		Client.waitFor("the fight menu", new Client.Condition() {
			public boolean holds() {
				return menuIndex() == 0;
			}
		});
		// Skills is the third entry. FIRE picks the first skill, which aims at an enemy (choice 1)
		// and sends sk 1 with a wolf id.
		Client.keys(Client.DOWN, Client.DOWN, Client.FIRE);
		Client.waitForWindow("2.治疗术");
		Client.key(Client.FIRE);
		assertEquals(1, choice());
		Client.key(Client.FIRE);
		assertTrue(Client.waitForCommand("sk 1 ").matches("sk 1 1[12]"));
		// In pet mode the third entry lists 撕咬, sent as pk 1 with a wolf id.
		Client.keys(Client.DOWN, Client.DOWN, Client.FIRE);
		Client.waitForWindow("撕咬");
		Client.keys(Client.FIRE, Client.FIRE);
		assertTrue(Client.waitForCommand("pk 1 ").matches("pk 1 1[12]"));
		waitForRound();
	}

	@Test
	public void e_escapeReturnsToTheMap() {
		// UP from the first entry reaches Escape.
		Client.keys(Client.UP, Client.FIRE);
		assertEquals("escape", Client.waitForCommand("escape"));
		Client.waitForPanel(GameMap.class);
	}

	/** The attack sent after the pet's 4th option, for the next round's pet item */
	static String attack;

	@Test
	public void f_petDefendsAndTheNextRoundIsThePlayers() {
		// a new battle: the first one's wolves do not last more rounds
		meetMonsters();
		// The player attacks, then the pet's fourth entry defends with pete. The next round opens
		// on the player again, and its attack is kept for g_.
		Client.keys(Client.FIRE, Client.FIRE);
		Client.waitForCommand("attack");
		Client.keys(Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE);
		assertEquals("pete", Client.waitForCommand("pete"));
		waitForRound();
		assertFalse((Boolean) Client.field(GameCanvas.panel, "petMode"));
		Client.keys(Client.FIRE, Client.FIRE);
		attack = Client.waitForCommand("attack");
		assertTrue(attack.matches("attack 1[12]"));
	}

	@Test
	public void g_petUsesAnItemAndTheRoundPlaysBoth() {
		// The pet uses 金创药 on an own unit; "use 7 " is 6 characters, so substring(6) leaves the
		// target id.
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("金创药");
		Client.keys(Client.FIRE, Client.FIRE);
		final String target = Client.waitForCommand("use 7 ").substring(6);
		// Events are gathered across polls since the queue changes between them. Kind 1 is read as
		// an attack, kind 2 as item use, and any other kind as a hit text.
		final Vector seen = new Vector();
		Client.waitFor("the player's attack and the pet's item", new Client.Condition() {
			public boolean holds() {
				Object[] events = ((Vector) Client.field(GameCanvas.panel, "commands")).toArray();
				for (int i = 0; i < events.length; i++) {
					ScriptEvent e = (ScriptEvent) events[i];
					String event = e.kind == '1' ? e.actorId + " attacks " + e.targetId
							: e.kind == '2' ? e.actorId + " uses " + e.text : e.actorId + " gets " + e.hitText;
					if (!seen.contains(event)) {
						seen.addElement(event);
					}
				}
				// substring(7) drops "attack ", so "attack 12" gives 12; the heal shows as +30 on
				// the pet's target.
				return seen.contains("1 attacks " + attack.substring(7)) && seen.contains("2 uses 金创药")
						&& seen.contains(target + " gets +30");
			}
		});
		waitForRound();
		Client.keys(Client.UP, Client.FIRE);
		Client.waitForPanel(GameMap.class);
	}

	@Test
	public void h_autoBattleOnAndOffWinsAndTheMapReturns() {
		meetMonsters();
		// Key 9 sends f9 and turns auto battle on; after a round's eft, 9 turns it off.
		Client.key('9');
		Client.waitForCommand("f9");
		Client.waitFor("auto battle", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.autoBattle;
			}
		});
		Client.waitForCommand("eft");
		Client.key('9');
		Client.waitFor("manual battle", new Client.Condition() {
			public boolean holds() {
				return !GameCanvas.autoBattle;
			}
		});
		// At each menu, four FIREs send the player's attack and target, then the pet's, until the
		// battle ends.
		while (GameCanvas.panel instanceof BattleScene) {
			if (menuIndex() == 0) {
				Client.keys(Client.FIRE, Client.FIRE, Client.FIRE, Client.FIRE);
			}
			Client.pause(200);
		}
		Client.waitForPanel(GameMap.class);
		// The fight returns to the forest map, width 14.
		assertEquals(14, ((GameMap) GameCanvas.panel).mapWidth);
	}

	@Test
	public void i_targetRulesByType() {
		meetMonsters();
		// the item window closes the fight menu; the server's select lines follow
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("金创药");
		// The item window is dropped by hand, so only the injected select line drives what
		// follows.
		GameCanvas.sceneView.screens.removeAllElements();
		// select6 finds no target, so a notice shows and the menu returns. select0 limits the
		// choice to the own side, and select3 sends its command with no choice at all.
		GameCanvas.messages.addElement("<r>select6 use 7");
		Client.waitForWindow("没有合适的对象");
		Client.key(Client.FIRE);
		assertEquals("no target: the menu again", 0, menuIndex());
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("金创药");
		GameCanvas.sceneView.screens.removeAllElements();
		GameCanvas.messages.addElement("<r>select0 use 7");
		Client.waitFor("a choice on the own side", new Client.Condition() {
			public boolean holds() {
				return choice() == 0 && (actor(0).locked || actor(1).locked) && !actor(2).locked
						&& !actor(3).locked;
			}
		});
		boolean player = actor(0).locked;
		// With two own units, each DOWN swaps the lock between player and pet.
		Client.key(Client.DOWN);
		assertEquals(!player, actor(0).locked);
		Client.key(Client.DOWN);
		assertEquals("the choice wraps within the side", player, actor(0).locked);
		GameCanvas.messages.addElement("<r>select3 sk 2");
		assertEquals("sk 2", Client.waitForCommand("sk 2"));
	}

	@Test
	public void j_eventsPlayInOrderAndRoundEndClearsTheRest() {
		// Each act4 line hides a unit once played. The later line, led by 0, still waits behind
		// the earlier one led by 40.
		GameCanvas.messages.addElement("<r>act4 40,12");
		GameCanvas.messages.addElement("<r>act4 0,11");
		Client.pause(600);
		assertFalse("a due event waits behind an earlier one", actor(2).hidden);
		Client.waitFor("both events", new Client.Condition() {
			public boolean holds() {
				return actor(2).hidden && actor(3).hidden;
			}
		});
		// act9 ends the round: eft is sent, the act5 queued after it is dropped, and the queue is
		// left empty.
		GameCanvas.messages.addElement("<r>act9 0");
		GameCanvas.messages.addElement("<r>act5 10,11");
		Client.waitForCommand("eft");
		Client.pause(1000);
		assertTrue("the round's end cleared the queue", actor(2).hidden);
		assertTrue(((Vector) Client.field(GameCanvas.panel, "commands")).isEmpty());
	}

	@Test
	public void k_countdownCancelsTheTargetChoice() throws Exception {
		Client.waitFor("the fight menu", new Client.Condition() {
			public boolean holds() {
				return menuIndex() == 0;
			}
		});
		// Opens a target choice, then sets the private countdown to 1 so it runs out at once.
		Client.key(Client.FIRE);
		assertEquals(1, choice());
		java.lang.reflect.Field countdown = BattleScene.class.getDeclaredField("countdown");
		countdown.setAccessible(true);
		countdown.setInt(GameCanvas.panel, 1);
		Client.waitFor("the countdown to run out", new Client.Condition() {
			public boolean holds() {
				return choice() == -1;
			}
		});
		assertFalse(actor(2).locked || actor(3).locked);
	}

	@Test
	public void l_aPersonWithTwoOptionsShowsTheFirst() {
		GameCanvas.messages.addElement("<r>person 131  狼王\u001d头目,2001,13,100,100,0");
		Client.waitFor("the new actor", new Client.Condition() {
			public boolean holds() {
				return actors().size() == 5;
			}
		});
		assertEquals("狼王", actor(4).options[0]);
	}
}
