/*
 * Drives the client from a fresh start through the rules screen and the cover's help, network and
 * account entries. It then puts server-style messages straight into GameCanvas.messages to check
 * how menus, popups, input forms and paged text are built and what they send. The methods run in
 * name order on one running client, so each one starts on the screen the previous one left. The
 * last one ends the MIDlet, so nothing can follow it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, rules, cover entries 1, 3, 4 and 5, the menu builder's rules, input forms and paging */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
		// the network test is the log-in's job
		GameCanvas.putSetting("ua_finish", "1");
	}

	@Test
	public void a_acceptingTheRulesShowsTheCover() {
		Menu rules = Client.waitForWindow("玩家守则");
		assertEquals("进入", rules.actions[1]);
		assertEquals("退出", rules.actions[3]);
		// Slot 1, labelled 进入, is the left soft key, and it accepts. The cover is StartScreen, in
		// state 0, with no window on top.
		Client.key(Client.LEFT_SOFT);
		Client.waitForPanel(StartScreen.class);
		assertEquals(0, Client.state());
		assertNull(Client.topWindow());
	}

	@Test
	public void b_helpPageAndBack() {
		// The keys pick the cover's help entry. Its left soft key closes the page and leaves no
		// window.
		Client.keys(Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE);
		Client.waitForWindow("帮助信息");
		assertTrue(Client.top().indexOf("方向键行走") > 0);
		Client.key(Client.LEFT_SOFT);
		assertNull(Client.topWindow());
	}

	@Test
	public void c_networkChoiceIsMarkedAndStored() throws Exception {
		Client.keys(Client.UP, Client.FIRE);
		Menu networks = Client.waitForWindow("高速2");
		// The network menu opens with the stored level selected. Key 2 picks level 1, and that
		// choice is written at once to record 1 of the kop store.
		assertEquals(GameCanvas.settingLevel, networks.selected);
		Client.key('2');
		Client.waitFor("the new network", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.settingLevel == 1;
			}
		});
		// The record is read as UTF-8 text, and the newlines on both sides make only a whole
		// setting:1 line match.
		RecordStore store = RecordStore.openRecordStore("kop", false);
		String saved = new String(store.getRecord(1), "UTF-8");
		store.closeRecordStore();
		assertTrue(saved.indexOf("\nsetting:1\n") >= 0);
		// Reopening shows level 1 selected. The final 2 closes the menu on the same choice and
		// leaves the cover for the next test.
		Client.keys(Client.FIRE);
		assertEquals(1, Client.waitForWindow("高速2").selected);
		Client.key('2');
	}

	@Test
	public void c_networkMenuBackKeepsTheSetting() throws Exception {
		Client.key(Client.FIRE);
		Client.waitForWindow("高速2");
		// The right soft key leaves without a choice, and both the level in memory and the stored
		// record still say 1.
		Client.key(Client.RIGHT_SOFT);
		assertNull(Client.topWindow());
		assertEquals(1, GameCanvas.settingLevel);
		RecordStore store = RecordStore.openRecordStore("kop", false);
		String saved = new String(store.getRecord(1), "UTF-8");
		store.closeRecordStore();
		assertTrue(saved.indexOf("\nsetting:1\n") >= 0);
	}

	@Test
	public void d_accountFormWithAnEmptyFieldReturnsToTheCover() {
		Client.keys(Client.UP, Client.UP, Client.FIRE);
		Client.waitForWindow("设置信息");
		// Left soft accepts the form, and fill gives a name and an empty password. An empty field
		// sends the client back to the cover with nothing stored under usr.
		Client.key(Client.LEFT_SOFT);
		Client.fill("tester", "");
		Client.waitFor("the cover", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 0 && GameCanvas.instance.isShown();
			}
		});
		assertNull(GameCanvas.getSetting("usr"));
		assertNull(Client.topWindow());
	}

	@Test
	public void e_accountFormKeepsItsValues() {
		Client.key(Client.FIRE);
		Client.waitForWindow("设置信息");
		Client.key(Client.LEFT_SOFT);
		// With both fields filled, the values are stored as usr and pwd and the server list opens.
		Client.fill("tester", "secret");
		Client.waitForWindow("请选择服务器");
		assertEquals("tester", GameCanvas.getSetting("usr"));
		assertEquals("secret", GameCanvas.getSetting("pwd"));
		Client.key(Client.FIRE);
		// Choosing a server sends the log-in line: name and password joined by char 31, then char
		// 30.
		assertEquals("tester\u001fsecret\u001eds", Client.waitForCommand("tester"));
		Client.waitFor("the role list", new Client.Condition() {
			public boolean holds() {
				return Client.state() == 80;
			}
		});
		// State 80 is the role list, and its right soft key returns to the cover.
		Client.key(Client.RIGHT_SOFT);
		assertEquals(0, Client.state());
	}

	@Test
	public void f_menuItemsSendThePrefixAndTheirCommand() {
		// The x option is the prefix put before the chosen item's command. The text before the
		// first bar is one header line, and each [command]label is an item numbered from 1, so key
		// 2 sends pre b and closes the menu.
		GameCanvas.messages.addElement("<menu(x:pre )>标题|[a]甲|[b]乙");
		Menu menu = Client.waitForWindow("2.乙");
		assertEquals(1, menu.headerCount);
		Client.key('2');
		Client.waitForCommand("pre b");
		assertNull(Client.topWindow());
	}

	@Test
	public void g_levelsGoBackToTheMenuBelow() {
		GameCanvas.messages.addElement("<menu(g:a)>第一层|[one]一");
		Client.waitForWindow("第一层");
		// as if its item had been chosen, the server's next level replaces it
		GameCanvas.sceneView.screens.removeAllElements();
		GameCanvas.messages.addElement("<menu(g:b)>第二层|[two]二");
		Client.waitForWindow("第二层");
		// Going back from the second level shows the first one again. Going back from the first
		// sends ? and leaves no window.
		Client.key(Client.RIGHT_SOFT);
		Client.waitForWindow("第一层");
		Client.key(Client.RIGHT_SOFT);
		Client.waitForCommand("?");
		assertNull(Client.topWindow());
	}

	@Test
	public void h_subItemsAddTheirCommandToTheItem() {
		// The c option lists three sub-items. Choosing the item opens them as a submenu, and the
		// second one's command y follows the item's command 7 behind the prefix, giving s 7 y.
		GameCanvas.messages.addElement("<menu(x:s )(c:[ x]甲|[ y]乙|[ z]丙)>物品|[7]药\u0018z");
		Menu menu = Client.waitForWindow("1.药");
		assertEquals(3, menu.subItems.length);
		Client.key(Client.FIRE);
		assertNotNull(menu.subMenu);
		Client.keys(Client.DOWN, Client.FIRE);
		Client.waitForCommand("s 7 y");
		assertNull(Client.topWindow());
	}

	@Test
	public void i_softKeysOfAPopup() {
		// In a popup the c option's entries become the soft keys: the first on the left (slot 1 is
		// 好) and the second on the right, so right soft sends p no. A popup without options closes
		// on FIRE.
		GameCanvas.messages.addElement("<pmg(x:p )(c:[ok]好|[no]不)>标题\u001d正文");
		Menu popup = Client.waitForWindow("正文");
		assertEquals(2, popup.kind);
		assertEquals("好", popup.actions[1]);
		Client.key(Client.RIGHT_SOFT);
		Client.waitForCommand("p no");
		GameCanvas.messages.addElement("<pmg>没有软键");
		Client.waitForWindow("没有软键");
		Client.key(Client.FIRE);
		assertNull(Client.topWindow());
	}

	@Test
	public void j_inputGroupsAndTheEmojiOfATextBox() {
		// The form's first field gets a maximum size of 20 and its second is numeric. The values
		// come back joined by char 30 behind the prefix.
		GameCanvas.messages.addElement("<input2(20)(num-1)(x:pre )>甲\u001e乙");
		Client.waitFor("the form", new Client.Condition() {
			public boolean holds() {
				return Client.display().getCurrent() instanceof Form;
			}
		});
		Form form = (Form) Client.display().getCurrent();
		assertEquals(20, ((TextField) form.get(0)).getMaxSize());
		assertEquals(TextField.NUMERIC, ((TextField) form.get(1)).getConstraints());
		Client.fill("ab", "12");
		assertEquals("pre ab\u001e12", Client.waitForCommand("pre "));

		// box asks for a TextBox and @ gives it the 表情 command. After that command, key 1 appends
		// the first icon's name in braces, and OK sends the text behind say.
		GameCanvas.messages.addElement("<input(box)(@)(x:say )>说");
		Client.waitFor("the text box", new Client.Condition() {
			public boolean holds() {
				return Client.display().getCurrent() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) Client.display().getCurrent();
		box.setString("hi");
		Client.display().commandAction(new Command("表情", Command.BACK, 2), box);
		Client.key('1');
		assertEquals("hi{" + GameCanvas.iconNames[0] + "}", box.getString());
		Client.display().commandAction(new Command("确定", Command.OK, 1), box);
		Client.waitForCommand("say hi{");
	}

	@Test
	public void j_optionsOfTheBuilder() {
		// Built directly by openMenu, the options give kind 31, mode -1, a confirm-only menu and
		// item 1 selected. With nonum the second text line is 乙 with no number before it, and the
		// menu is not pushed onto the screen stack.
		Menu menu = GameCanvas.sceneView.openMenu("<menu(s)(nonum)(bg)(i)(sel:1)>|[a]甲|[b]乙", false);
		assertEquals(31, menu.kind);
		assertEquals(-1, menu.mode);
		assertTrue(menu.confirmOnly);
		assertEquals(1, menu.selected);
		assertEquals("乙", Client.text(menu).split("\n")[1]);
		assertFalse(GameCanvas.sceneView.screens.contains(menu));
	}

	@Test
	public void j_pageUpEndsJustAboveTheOldFirstLine() {
		StringBuffer text = new StringBuffer("<pmg>");
		for (int i = 0; i < 60; i++) {
			text.append("第").append(i).append("行\u001a");
		}
		GameCanvas.messages.addElement(text.toString());
		Menu window = Client.waitForWindow("第0行");
		// Sixty lines force paging: RIGHT pages down twice. LEFT must end the page on the line
		// just above the old first one, so no line is skipped or shown twice.
		Client.keys(Client.RIGHT, Client.RIGHT);
		int first = window.firstVisible;
		Client.key(Client.LEFT);
		assertEquals(first - 1, window.lastVisible);
		Client.key(Client.FIRE);
		assertNull(Client.topWindow());
	}

	@Test
	public void k_exitEntryEndsTheMidlet() {
		// Named to run last, this chooses the cover's exit entry and waits for the MIDlet to end.
		Client.keys(Client.UP, Client.FIRE);
		Client.waitFor("the MIDlet to end", new Client.Condition() {
			public boolean holds() {
				return Client.ended();
			}
		});
	}
}
