import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal page (cover entry 2) and the dice */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalDiceTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
		GameCanvas.putSetting("ua_finish", "1");
		Client.acceptRules();
	}

	static void portal() {
		// Two DOWNs from the first entry reach the portal entry. The settings page comes first,
		// and LEFT_SOFT goes past it.
		Client.keys(Client.DOWN, Client.DOWN, Client.FIRE);
		Client.waitForWindow("设置信息");
		Client.key(Client.LEFT_SOFT);
	}

	@Test
	public void a_coverEntryTwoShowsThePortalPage() throws Exception {
		portal();
		Menu page = Client.waitForWindow("游戏门户");
		// The portal page is a Menu with mode -1.
		assertEquals(-1, page.mode);
		assertTrue(Client.top().indexOf("例行维护") > 0);
		Client.key(Client.LEFT_SOFT);
		// With the gateway closed, a second request for the portal page fails with an error
		// window.
		Client.server.gatewayServer.close();
		Client.keys(Client.UP, Client.UP);
		portal();
		Client.waitForWindow("无法打开页面");
		Client.key(Client.FIRE);
	}

	@Test
	public void b_theDiceLandsOnTheServersValueAndOffersItsOptions() {
		// Two UPs bring the cursor back to the first entry, which logs in.
		Client.keys(Client.UP, Client.UP);
		Client.logIn();
		Client.enterGame("阿强", 0);
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("骰子");
		Client.key('6');
		Client.waitFor("the dice", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.sceneView.dice != null;
			}
		});
		DiceRoller dice = GameCanvas.sceneView.dice;
		// The value is already set when the dice appears, before it lands.
		assertTrue(dice.diceValue >= 1 && dice.diceValue <= 6);
		Client.waitFor("the dice to land", new Client.Condition() {
			public boolean holds() {
				// The dice counts as landed from frame 24 on, and only then are its options
				// offered.
				return GameCanvas.sceneView.dice.frame >= 24;
			}
		});
		Client.key(Client.LEFT_SOFT);
		// LEFT_SOFT sends option 0. The second roll uses RIGHT_SOFT, which sends option 1 and also
		// removes the dice.
		assertEquals("dice 0", Client.waitForCommand("dice "));
		Client.waitForWindow("今天的收益");
		Client.key(Client.FIRE);
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("骰子");
		Client.key('6');
		Client.waitFor("the dice", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.sceneView.dice != null && GameCanvas.sceneView.dice.frame >= 24;
			}
		});
		Client.key(Client.RIGHT_SOFT);
		assertEquals("dice 1", Client.waitForCommand("dice "));
		assertNull(GameCanvas.sceneView.dice);
	}
}
