import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Private chat: arriving messages, the list, reading, replying, deleting, the record store, parseMessage's rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
	}

	static PrivateChatManager chat() {
		return GameCanvas.sceneView.chats;
	}

	/** The conversation with 小红 */
	static SaveData red(PrivateChatManager chat) {
		java.util.Vector conversations = (java.util.Vector) Client.field(chat, "conversations");
		for (int i = 0; i < conversations.size(); i++) {
			if ("小红".equals(((SaveData) conversations.elementAt(i)).title)) {
				return (SaveData) conversations.elementAt(i);
			}
		}
		return null;
	}

	static void openList() {
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("私聊");
		Client.key('4');
		Client.waitForWindow("私聊记录");
	}

	@Test
	public void a_twoMessagesArriveAndTheListMarksThemUnread() {
		Client.waitFor("two messages", new Client.Condition() {
			public boolean holds() {
				return chat().unreadCount == 2;
			}
		});
		openList();
		Menu list = (Menu) Client.topWindow();
		assertEquals("小红", ((TextLayout) list.items.elementAt(3)).title);
		assertEquals("老张", ((TextLayout) list.items.elementAt(4)).title);
		assertTrue(((TextLayout) list.items.elementAt(3)).formatted.indexOf("\u0001" + 23) > 0);
		assertEquals(1, chat().mode);
	}

	@Test
	public void b_readingMarksTheConversationRead() {
		Client.keys('3', Client.FIRE);
		Client.waitForWindow("一起去森林打怪");
		assertEquals(7, ((Menu) Client.topWindow()).kind);
		assertEquals(2, chat().mode);
		assertEquals(1, chat().unreadCount);
	}

	@Test
	public void c_aMessageForTheOpenChatIsShownAndStoredRead() {
		String line = "<imold(im:1003\u001d小红\u001d东海一区\u001d好友)>快来！";
		GameCanvas.messages.addElement(line);
		Client.waitForWindow("快来");
		assertEquals(1, chat().unreadCount);
		assertEquals(1003, chat().maxId);
		GameCanvas.messages.addElement(line);
		Client.pause(500);
		assertEquals("the same id twice is kept once", 2, red(chat()).rows.size());
	}

	@Test
	public void d_replyAndEmptyReply() {
		Client.key(Client.LEFT_SOFT);
		Client.fill("好的");
		assertEquals("\u0016xxim 小红 say 好的", Client.waitForCommand("\u0016xx"));
		Client.waitForWindow("你回复道：好的");
		Client.key(Client.LEFT_SOFT);
		Client.fill("");
		Client.waitFor("the chat again", new Client.Condition() {
			public boolean holds() {
				return chat().mode == 2 && Client.top().indexOf("你回复道：好的") >= 0 && GameCanvas.instance.isShown();
			}
		});
	}

	@Test
	public void e_conversationsAreKeptInTheRecordStore() {
		PrivateChatManager loaded = new PrivateChatManager();
		assertEquals(1003, loaded.maxId);
		assertEquals(-1, ((Long) Client.field(loaded, "minId")).longValue());
		assertEquals(2, ((java.util.Vector) Client.field(loaded, "conversations")).size());
		SaveData red = red(loaded);
		assertEquals(3, red.rows.size());
		assertEquals(0, red.count);
		assertEquals("-1", ((String[]) red.rows.elementAt(2))[0]);
	}

	@Test
	public void f_deleteOneThenAll() {
		Client.key(Client.RIGHT_SOFT);
		Client.waitForWindow("私聊记录");
		Client.key('4');
		Client.keys(Client.DOWN, Client.DOWN, Client.DOWN, Client.DOWN, Client.FIRE);
		Client.waitFor("one conversation left", new Client.Condition() {
			public boolean holds() {
				return Client.top().indexOf("私聊记录") >= 0 && ((Menu) Client.topWindow()).items.size() == 4;
			}
		});
		assertEquals(0, chat().unreadCount);
		Client.key('2');
		Client.waitForWindow("全部");
		Client.key(Client.RIGHT_SOFT);
		Client.waitForWindow("私聊记录");
		Client.key('2');
		Client.waitForWindow("全部");
		Client.key(Client.LEFT_SOFT);
		Client.waitFor("no conversations", new Client.Condition() {
			public boolean holds() {
				return chat().mode == 0 && Client.topWindow() == null;
			}
		});
		assertEquals(0, ((java.util.Vector) Client.field(new PrivateChatManager(), "conversations")).size());
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("私聊");
		Client.key('4');
		Client.waitFor("the empty list's message", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.sceneView.textLayout != null
						&& GameCanvas.sceneView.textLayout.formatted.indexOf("目前没有私聊消息") >= 0;
			}
		});
	}
}
