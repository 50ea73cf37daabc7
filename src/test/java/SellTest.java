import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Selling: the sell menu from a character, marks all / some / none, the confirmation, the sale */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SellTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
		// the merchant walks to (6, 4); the player bumps into him from (5, 4)
		Client.pause(1000);
		WalkTest.walk(Client.UP, 1);
		WalkTest.walk(Client.RIGHT, 2);
		Client.key(Client.RIGHT);
		Client.waitForWindow("出售物品");
		Client.key('3');
		assertEquals("npc 102 c", Client.waitForCommand("npc "));
		Client.waitForWindow("狼皮 x5");
	}

	static int[] amounts() {
		return (int[]) Client.field(GameCanvas.sceneView.sellMenu, "itemAmounts");
	}

	static String mark(int item) {
		String line = ((TextLayout) ((Menu) Client.field(GameCanvas.sceneView.sellMenu, "menu")).items.elementAt(1 + item)).formatted;
		return line.substring(line.indexOf('.') + 2, line.indexOf('.') + 5);
	}

	/** Chooses the item, then the submenu's entry */
	static void choose(int item, int entry) {
		Client.waitFor("the sell menu", new Client.Condition() {
			public boolean holds() {
				return Client.topWindow() == ((Menu) Client.field(GameCanvas.sceneView.sellMenu, "menu"));
			}
		});
		while (((Menu) Client.topWindow()).selected != item) {
			Client.key(Client.DOWN);
		}
		Client.key(Client.FIRE);
		for (int i = 0; i < entry; i++) {
			Client.key(Client.DOWN);
		}
		Client.key(Client.FIRE);
	}

	@Test
	public void a_marksAllSomeAndNone() {
		assertEquals("\u000144", mark(0));
		choose(0, 0);
		Client.waitFor("all marked", new Client.Condition() {
			public boolean holds() {
				return amounts()[0] == -1;
			}
		});
		assertEquals("\u000134", mark(0));
		choose(1, 1);
		Client.fill("2");
		Client.waitFor("two marked", new Client.Condition() {
			public boolean holds() {
				return amounts()[1] == 2;
			}
		});
		choose(0, 2);
		Client.waitFor("none marked", new Client.Condition() {
			public boolean holds() {
				return amounts()[0] == 0;
			}
		});
		assertEquals("\u000144", mark(0));
		choose(0, 0);
	}

	@Test
	public void b_confirmationBackThenSale() {
		choose(0, 3);
		Menu popup = Client.waitForWindow("您要卖出以下物品");
		assertTrue(Client.top().indexOf("金创药 x3 全部") > 0);
		assertTrue(Client.top().indexOf("狼皮 x5 2") > 0);
		assertEquals("返回", popup.actions[3]);
		Client.key(Client.RIGHT_SOFT);
		// after going back an item can still be changed
		choose(1, 0);
		Client.waitFor("all of the second item", new Client.Condition() {
			public boolean holds() {
				return amounts()[1] == -1;
			}
		});
		choose(0, 3);
		Client.waitForWindow("您要卖出以下物品");
		Client.key(Client.LEFT_SOFT);
		assertEquals("sell 7,-1;8,-1", Client.waitForCommand("sell "));
		Client.waitForWindow("出售成功，获得银币 50");
		Client.key(Client.FIRE);
		assertNull(GameCanvas.sceneView.sellMenu);
	}

	@Test
	public void c_cancelClosesTheSellMenu() {
		Client.key(Client.RIGHT);
		Client.waitForWindow("出售物品");
		Client.key('3');
		Client.waitForWindow("出售物品");
		Client.key(Client.RIGHT_SOFT);
		Client.waitFor("the closed sell menu", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.sceneView.sellMenu == null && Client.topWindow() == null;
			}
		});
	}
}
