/*
 * Checks the assistant's rules with no running game. It turns PetMenu on, which sends its first
 * encounter, then feeds lines through processInput: a popup rewritten in place, a combat block
 * read into a BattleRoster, and rounds answered with skill commands, with repeats dropped within
 * 1000 ms. It also checks how CombatStats takes state for itself or its linked unit, how
 * StatusLine.describe picks a target, and how FlyTask holds back encounters after a battle.
 * Private fields are read through Client.field, and the shared BattleBase instance is reset so
 * settings from earlier tests do not carry over.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the assistant rests on, without a running client */
public class AssistantRulesTest {

	/**
	 * Copies the texts into a Vector in order, the form processInput takes and rewrites in place.
	 */
	static Vector lines(String[] texts) {
		Vector lines = new Vector();
		for (int i = 0; i < texts.length; i++) {
			lines.addElement(texts[i]);
		}
		return lines;
	}

	/**
	 * A combat header, two own person lines, two wolves with ids 11 and 12, then a player skill
	 * menu with two entries and a pet skill menu with one. The asserts below expect the second
	 * person line (id 2) to be linked to the player, leaving one left unit.
	 */
	static final String[] COMBAT = {"<r>combat", "<r>person 021  阿强,54,1,80,60,0", "<r>person 022  小白,86,2,90,100,0",
			"<r>person 111  野狼,2001,11,0,100,0", "<r>person 112  野狼,2001,12,70,100,0",
			"<r>skill <menu(x:sk )>技能|[1]火球术\u0018s1|[2]治疗术\u0018s3", "<r>pets<menu(x:pk )>副官|[3]撕咬\u0018s1"};

	@Test
	public void processInputRewritesPopupsReadsTheFightAndThrottles() throws Exception {
		Vector commands = new Vector();
		Vector messages = new Vector();
		// Clears the shared battle settings so no skill or auto flag from an earlier test remains.
		BattleBase.setInstance(null);
		PetMenu assistant = new PetMenu(commands, messages);
		// The toggle command is swallowed and replaced by the escape-prefixed cnt line; turning on
		// also sends kill at once.
		assertEquals("\u001b<r>cnt", assistant.filterOutput("auxiliary *on/off"));
		assertTrue(assistant.isRunning());
		assertEquals("the first encounter at once", "kill", commands.lastElement());
		// Emptied so the indexes below count only this fight's commands: sk at 0, pk at 1.
		commands.removeAllElements();

		Vector popup = lines(new String[] {"<pmg(g:z)>你好"});
		// A pmg popup line is replaced in the same Vector by a plain msg line with the same text.
		assistant.processInput(popup);
		assertEquals("<msg>你好", popup.elementAt(0));

		assistant.processInput(lines(COMBAT));
		// plan is private, so the roster built from the block is reached by reflection.
		BattleRoster roster = (BattleRoster) Client.field(assistant, "plan");
		assertEquals("the pet is linked to its owner", 1, roster.getLeftUnits().size());
		assertEquals(2, ((CombatStats) roster.getLeftUnits().elementAt(0)).getLinked().getId());
		assertEquals(2, roster.getRightUnits().size());
		assertEquals(2, roster.getLeftItems().size());
		assertEquals(1, roster.getRightItems().size());
		// Reading a fight marks the shared settings as acted.
		assertTrue(BattleBase.getInstance().isActed());
		assistant.processInput(lines(COMBAT));
		// The same roster object shows the repeated block was ignored rather than parsed again.
		assertSame("a second fight within 1000 ms is dropped", roster, Client.field(assistant, "plan"));

		BattleBase.getInstance().setAttackSkill("火球术");
		BattleBase.getInstance().setPetSkill("撕咬");
		// The player stays alive and wolf 11 drops to 0, so both skills aim at wolf 12. This gives
		// sk 1 12 from 火球术's [1] and pk 3 12 from 撕咬's [3].
		assistant.processInput(lines(new String[] {"<r>lm 1,80,60", "<r>lm 11,0,100"}));
		assertEquals("sk 1 12", commands.elementAt(0));
		assertEquals("pk 3 12", commands.elementAt(1));
		// A further round inside the 1000 ms window adds nothing.
		assistant.processInput(lines(new String[] {"<r>lm 1,70,60"}));
		assertEquals("a second round within 1000 ms is dropped", 2, commands.size());

		// An auto 1 line sets auto battle; switching the assistant off then clears both auto and
		// acted.
		assistant.processInput(lines(new String[] {"<r>auto 1"}));
		assertTrue(BattleBase.getInstance().isAutoBattle());
		assistant.filterOutput("auxiliary *on/off");
		assertFalse(BattleBase.getInstance().isAutoBattle());
		assertFalse(BattleBase.getInstance().isActed());

		// an auto entry leaves the entry after it, in a fight and in a round (a new assistant: no throttle)
		assistant = new PetMenu(commands, messages);
		assistant.filterOutput("auxiliary *on/off");
		Vector combat = lines(COMBAT);
		// Placed between the header and the player's person line, which must still be read as left
		// unit 1.
		combat.insertElementAt("<r>auto 0", 1);
		assistant.processInput(combat);
		roster = (BattleRoster) Client.field(assistant, "plan");
		assertEquals("the player after the auto entry", 1, ((CombatStats) roster.getLeftUnits().elementAt(0)).getId());
		// Here the auto entry comes before lm 12,0,100, which must still bring the second right
		// unit to dead.
		assistant.processInput(lines(new String[] {"<r>auto 0", "<r>lm 12,0,100"}));
		assertTrue("the move after the auto entry", ((CombatStats) roster.getRightUnits().elementAt(1)).isDead());

		// a skill menu entry without its marks is left out
		assistant.filterOutput("auxiliary *set setSkill=yes");
		Vector reply = lines(new String[] {"<menu(g:a)>你会以下战斗技能|[1]火球术\u0018s1|[2]残缺"});
		assistant.processInput(reply);
		String menu = (String) reply.elementAt(0);
		// The reply gains an action prefix sending auxiliary *set skill= with the chosen name,
		// which is shown in brackets.
		assertTrue(menu.startsWith("<menu(g:a)(x:auxiliary *set skill=)>"));
		assertTrue(menu.indexOf("[火球术]") > 0);
		assertTrue(menu.indexOf("残缺") < 0);
	}

	@Test
	public void combatStatsTakeTheirOwnOrTheLinkedState() {
		// Owner 1 is linked to unit 2. The first update takes only the pet's entry (hp 40) and
		// leaves the owner at 0. Once that entry is removed, the owner's own entry with hp 0
		// applies and the owner reads as dead.
		CombatStats owner = new CombatStats();
		owner.setId(1);
		CombatStats pet = new CombatStats();
		pet.setId(2);
		owner.setLinked(pet);
		MoveCommand petState = new MoveCommand();
		petState.setId(2);
		petState.setHp(40);
		petState.setMp(30);
		MoveCommand ownState = new MoveCommand();
		ownState.setId(1);
		ownState.setHp(0);
		Vector states = new Vector();
		states.addElement(petState);
		states.addElement(ownState);
		owner.update(states);
		assertEquals(40, pet.getHp());
		assertEquals("one entry a call", 0, owner.getHp());
		states.removeElementAt(0);
		owner.update(states);
		assertTrue(owner.isDead());
	}

	@Test
	public void describeNamesTheFirstLivingTarget() {
		// Wolf 11 has hp 0 and wolf 12 has hp 5, so the skill names 12. With no living enemy left,
		// the target becomes 20. State 3 drops the target, and a PetTask writes pk instead of sk.
		Vector enemies = new Vector();
		CombatStats dead = new CombatStats();
		dead.setId(11);
		CombatStats living = new CombatStats();
		living.setId(12);
		living.setHp(5);
		enemies.addElement(dead);
		enemies.addElement(living);
		StatusLine skill = new PlayerSkill();
		skill.setId(4);
		assertEquals("sk 4 12", skill.describe(enemies));
		enemies.removeElement(living);
		assertEquals("sk 4 20", skill.describe(enemies));
		skill.setState(3);
		assertEquals("sk 4", skill.describe(enemies));
		StatusLine petSkill = new PetTask();
		petSkill.setId(5);
		assertEquals("pk 5 20", petSkill.describe(enemies));
	}

	@Test
	public void encountersWaitAfterABattle() {
		// A one-element array lets the anonymous GameContext see a flag the test flips later.
		final boolean[] running = {true};
		GameContext game = new GameContext() {
			public boolean isRunning() {
				return running[0];
			}

			public boolean isReady() {
				return false;
			}
		};
		new PetSettings(new Vector());
		Vector commands = new Vector();
		FlyTask task = new FlyTask(game, commands, new Vector());
		running[0] = false;
		// With the assistant off, refresh sends nothing.
		task.refresh();
		assertTrue("not while the assistant is off", commands.isEmpty());
		running[0] = true;
		// Place text starts the first encounter with kill.
		task.onText("村庄");
		assertEquals("kill", commands.elementAt(0));
		// A roster event records a battle; the next place text sends nothing and leaves
		// encounterActive set until update clears it.
		task.onEvent(new BattleRoster());
		task.onText("森林");
		assertEquals("a battle just ended: wait", 1, commands.size());
		assertTrue((Boolean) Client.field(task, "encounterActive"));
		task.update();
		assertFalse((Boolean) Client.field(task, "encounterActive"));
		// The kill label becomes a walk command numbered by the last digit key: 1 at first, 3
		// after key 3.
		assertEquals("\u001b<r>walk 1", task.getLabel("kill"));
		task.onKey('3');
		assertEquals("\u001b<r>walk 3", task.getLabel("kill"));
	}
}
