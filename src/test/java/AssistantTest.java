import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The assistant: its menu from the main menu, settings kept in its record, tasks, codes, automatic battles */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssistantTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
		BattleTest.visitChief();
	}

	static void openAssistant() {
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("8.助手");
		Client.key('8');
		Client.waitForWindow("助手菜单");
	}

	static PetSettings settings() {
		return (PetSettings) BattleBase.getInstance();
	}

	@Test
	public void a_settingsChooseHealAndSkillsAndKeepThem() throws Exception {
		openAssistant();
		Client.key('2');
		Client.waitForWindow("银币补血");
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("战斗技能设置");
		assertTrue(settings().isAutoHeal());
		Client.key(Client.LEFT_SOFT);
		assertEquals("selspl", Client.waitForCommand("selspl"));
		Client.waitForWindow("选择人物技能");
		assertTrue(Client.top().indexOf("普通攻击") > 0);
		Client.key('2');
		assertEquals("petcmd 7", Client.waitForCommand("petcmd"));
		assertEquals("火球术", settings().getAttackSkill());
		assertEquals("0 s", Client.waitForCommand("0 s"));
		Client.waitForWindow("选择副官技能");
		assertTrue(Client.top().indexOf("猛扑") > 0);
		assertTrue("talents are left out", Client.top().indexOf("天赋") < 0);
		Client.key('2');
		Client.waitFor("the pet skill", new Client.Condition() {
			public boolean holds() {
				return "撕咬".equals(settings().getPetSkill());
			}
		});
		BattleBase running = BattleBase.getInstance();
		PetSettings kept = (PetSettings) ConfigStore.get().load("config");
		BattleBase.setInstance(running);
		assertEquals("火球术", kept.getAttackSkill());
		assertEquals("撕咬", kept.getPetSkill());
		assertTrue(kept.isAutoHeal());
		Client.key(Client.FIRE);
		assertNull(Client.topWindow());
	}

	@Test
	public void b_taskListMarksTheCurrentTaskAndSwitches() {
		openAssistant();
		Client.key('3');
		Client.waitForWindow("选择任务");
		assertTrue(((TextLayout) ((Menu) Client.topWindow()).items.elementAt(1)).formatted.indexOf("\u0001" + 20) > 0);
		Client.key('2');
		Client.waitFor("the route task", new Client.Condition() {
			public boolean holds() {
				return "hd_task".equals(((TaskView) Client.field(Client.assistant(), "currentTask")).getTitle());
			}
		});
		openAssistant();
		Client.keys('3', '1');
		Client.waitFor("the fly task", new Client.Condition() {
			public boolean holds() {
				return "fly_task".equals(((TaskView) Client.field(Client.assistant(), "currentTask")).getTitle());
			}
		});
	}

	@Test
	public void c_sendCodeAndShowCode() {
		openAssistant();
		Client.key('4');
		Client.fill("bag");
		assertEquals("bag", Client.waitForCommand("bag"));
		Client.waitForWindow("行囊");
		Client.key(Client.FIRE);
		openAssistant();
		Client.key('5');
		assertTrue((Boolean) Client.field(Client.assistant(), "showCode"));
	}

	@Test
	public void d_onItFightsWithTheChosenSkillsAndKey5StopsIt() {
		WalkTest.walk(Client.DOWN, 1);
		WalkTest.walk(Client.RIGHT, 6);
		WalkTest.waitForMap(14);
		openAssistant();
		Client.key('1');
		Client.waitForCommand("kill");
		Client.waitForPanel(BattleScene.class);
		assertTrue(Client.waitForCommand("sk 1 ").matches("sk 1 1[12]"));
		assertTrue(Client.waitForCommand("pk 1 ").matches("pk 1 1[12]"));
		Client.waitFor("the code shown", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.sceneView.messages.toString().indexOf("代码显示") >= 0
						|| (GameCanvas.sceneView.textLayout != null
								&& GameCanvas.sceneView.textLayout.formatted.indexOf("代码显示") >= 0);
			}
		});
		Client.key('5');
		assertFalse(Client.assistant().isEnabled());
	}

	@Test
	public void e_switchingIsRefusedWhileOn() {
		while (GameCanvas.panel instanceof BattleScene) {
			if (BattleTest.menuIndex() == 0) {
				Client.keys(Client.FIRE, Client.FIRE, Client.FIRE, Client.FIRE);
			}
			Client.pause(200);
		}
		Client.waitForPanel(GameMap.class);
		// back in the village, where nothing is met
		WalkTest.walk(Client.LEFT, 1);
		WalkTest.waitForMap(12);
		openAssistant();
		Client.key('1');
		assertTrue(Client.assistant().isEnabled());
		openAssistant();
		Client.keys('3', '2');
		Client.pause(300);
		assertEquals("fly_task", ((TaskView) Client.field(Client.assistant(), "currentTask")).getTitle());
		openAssistant();
		Client.key('1');
		assertFalse(Client.assistant().isEnabled());
	}
}
