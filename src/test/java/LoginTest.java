/*
 * Drives a first start over HTTP polling: the network test, a new account, a wrong password,
 * creating and deleting a role, entering the game, and the loss of the server. NAME_ASCENDING runs
 * the tests in order of their letter prefixes, and each test starts from the screen the one before
 * it left. There is one client per JVM, so the last test, which ends the MIDlet, has to stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-start network test, log-in, account and roles over HTTP polling (settingLevel 1) */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
		// mode 0 goes through the fixed gateway address: mark it as tried, so the test runs mode 1
		GameCanvas.putSetting("ua_ed0", "1");
		Client.acceptRules();
	}

	@Test
	public void a_firstStartRunsTheNetworkTest() {
		Client.key(Client.FIRE);
		Client.waitForWindow("设置信息");
		assertEquals("getua", Client.waitForCommand("getua"));
		// These settings are written only after the network test, and settingLevel 1 selects HTTP
		// polling.
		assertEquals("1", GameCanvas.getSetting("ua_ed1"));
		assertEquals("1", GameCanvas.getSetting("ua_finish"));
		assertEquals("176x208", GameCanvas.getSetting("uaver"));
		assertEquals(1, GameCanvas.settingLevel);
		assertTrue(Client.top().indexOf("网络B") > 0);
	}

	@Test
	public void b_newAccountIsKeptAndItsRoleListIsEmpty() {
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("请选择服务器");
		Client.key(Client.FIRE);
		assertEquals("new", Client.waitForCommand("new"));
		Client.waitFor("the role list", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 80;
			}
		});
		// The new account's name and password are stored as settings, and the role panel's fields
		// are read by reflection.
		assertEquals(31, GameCanvas.getSetting("usr").charAt(0));
		assertNotNull(GameCanvas.getSetting("pwd"));
		assertEquals(1, ((Integer) Client.field(GameCanvas.panel, "roleCount")).intValue());
		assertTrue(GameCanvas.sessionKey.length() > 0);
		assertTrue(GameCanvas.sessionCounter > 0);
	}

	@Test
	public void c_wrongPasswordIsRefused() {
		// The role list is left and the settings page is opened again, so its form can be filled
		// with the stored name and a wrong password.
		Client.key(Client.RIGHT_SOFT);
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForWindow("设置信息");
		Client.key(Client.LEFT_SOFT);
		String name = GameCanvas.getSetting("usr");
		String password = GameCanvas.getSetting("pwd");
		Client.fill(name, "wrong");
		Client.waitForWindow("请选择服务器");
		Client.key(Client.FIRE);
		Client.waitForWindow("帐号或密码错误");
		// The first FIRE closes the error window and the second leads back to the settings page.
		Client.key(Client.FIRE);
		Client.key(Client.FIRE);
		Client.waitForWindow("设置信息");
		Client.key(Client.LEFT_SOFT);
		// The real password is restored, so the next test starts from a working log-in on the role
		// list.
		Client.fill(name, password);
		Client.waitForWindow("请选择服务器");
		Client.key(Client.FIRE);
		Client.waitFor("the role list", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 80;
			}
		});
	}

	@Test
	public void d_createDeleteAndEnter() {
		// an empty name starts the choice of gender again
		Client.keys(Client.FIRE, Client.FIRE);
		Client.fill("");
		Client.waitFor("the choice of gender", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 60 && GameCanvas.instance.isShown();
			}
		});
		// The second gender is chosen, and fill types the name that the create command must carry.
		Client.keys(Client.DOWN, Client.FIRE);
		Client.fill("阿强");
		assertEquals("<create>53:阿强", Client.waitForCommand("<create>"));
		Client.waitFor("the new role", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 80 && ((String[]) Client.field(GameCanvas.panel, "roleEntries"))[0] != null;
			}
		});
		// This opens the new role's menu and takes its second entry, which sends the delete
		// command for role 1.
		Client.keys(Client.FIRE, Client.DOWN, Client.FIRE);
		assertEquals("del 1", Client.waitForCommand("del "));
		Client.waitFor("the empty list", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 80 && ((String[]) Client.field(GameCanvas.panel, "roleEntries"))[0] == null;
			}
		});
		// The list is empty again, so row 0 is the first free row for the new role.
		Client.enterGame("阿珍", 0);
	}

	@Test
	public void e_losingTheServerShowsTheQuitPopup() {
		Client.server.stop();
		Client.waitForWindow("连接中断");
		Client.key(Client.LEFT_SOFT);
		Client.waitFor("the MIDlet to end", new Client.Condition() {
			public boolean holds() {
				return Client.ended();
			}
		});
	}
}
