/*
 * Keeps one battle helper in a static slot, set by each constructor, and chooses the player's
 * action in each round. onEvent stores the roster and marks a battle as running. onBatch runs
 * after each round and queues one command from choose, unless the fight ended, the first own unit
 * is dead or auto battle is on. onEnd and onEndBattle clear the round and battle flags, and only
 * the attack skill is written and read back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>标题: BattleBase</p>
 * <p>描述: 助手的战斗逻辑，轮到玩家时选择人物的动作，保存为 "config" 记录</p>
 */
public abstract class BattleBase extends EmptyListener implements StreamPersistable {
	/** 唯一实例 */
	private static BattleBase instance = null;

	/** 命令队列 */
	protected Vector sendQueue = null;

	/** 当前战斗数据 */
	protected BattleRoster roster = null;

	/** 是否正在战斗 */
	private boolean acted = false;

	/** 人物是否已战死 */
	private boolean finished = false;

	/** 是否自动战斗 */
	private boolean autoBattle = false;

	/** 本回合是否轮到玩家 */
	protected boolean turn = false;

	/** 人物技能，空串表示普通攻击 */
	private String attackSkill = "";

	/** 副官技能，空串表示普通攻击 */
	protected String petSkill = "";

	protected BattleBase() {
		// Every new instance replaces the shared one, so getInstance returns whichever subclass
		// was built last.
		instance = this;
	}

	public static BattleBase getInstance() {
		return instance;
	}

	public static void setInstance(BattleBase battle) {
		instance = battle;
	}

	public final void setSendQueue(Vector sendQueue) {
		this.sendQueue = sendQueue;
	}

	public final boolean isActed() {
		return acted;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isAutoBattle() {
		return autoBattle;
	}

	public final String getAttackSkill() {
		return attackSkill;
	}

	public final void setAttackSkill(String skill) {
		attackSkill = skill;
	}

	public final void setPetSkill(String skill) {
		petSkill = skill;
	}

	/** 收到战斗数据，战斗开始 */
	public void onEvent(BattleRoster roster) {
		this.roster = roster;
		acted = true;
		finished = false;
	}

	/** 一回合结束，轮到玩家时发出人物的动作 */
	public void onBatch(Vector states, Boolean auto, boolean end) {
		// Cleared first, so a subclass that reads turn after this call sees true only when a
		// command was queued in this round.
		turn = false;
		if (roster == null || end) {
			return;
		}
		Vector own = roster.getLeftUnits();
		// Only element 0 of the left units is checked; an empty list skips the check and play goes
		// on.
		if (own.size() > 0 && ((CombatStats) own.elementAt(0)).isDead()) {
			finished = true;
			return;
		}
		if (autoBattle) {
			return;
		}
		turn = true;
		// The queue starts as null, so setSendQueue must have been called before the first round
		// reaches here.
		sendQueue.addElement(choose(roster.getLeftItems(), attackSkill, "attack "));
	}

	/**
	 * 选中的技能可用时按技能出手，否则普通攻击第一个活着的敌人，没有时为 20
	 */
	protected final String choose(Vector skills, String skill, String attack) {
		// A label match wins first: for skill items [A, B] and skill "B", B's describe output over
		// the enemy list is returned. An empty skill string matches only an item whose label is
		// empty; otherwise the first living enemy is attacked, e.g. "attack " plus its id.
		Vector enemies = roster.getRightUnits();
		for (int i = 0; i < skills.size(); i++) {
			StatusLine line = (StatusLine) skills.elementAt(i);
			if (skill.equals(line.getLabel())) {
				return line.describe(enemies);
			}
		}
		for (int i = 0; i < enemies.size(); i++) {
			CombatStats enemy = (CombatStats) enemies.elementAt(i);
			if (!enemy.isDead()) {
				return attack + enemy.getId();
			}
		}
		// With no living enemy the fixed target 20 is used, giving "attack 20".
		return attack + 20;
	}

	public void onEnd() {
		acted = false;
		turn = false;
	}

	public void onToggle(boolean auto) {
		autoBattle = auto;
	}

	/** 关闭助手时退出自动战斗 */
	public final void onEscape(boolean auto) {
		autoBattle = auto;
		turn = false;
	}

	/** 关闭助手时结束战斗状态 */
	public final void onEndBattle(boolean acted) {
		this.acted = acted;
		finished = false;
		roster = null;
	}

	/**
	 * Only attackSkill is written here; subclasses append their fields after calling this, and
	 * read must take them back in the same order.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(attackSkill);
	}

	public void read(DataInputStream in) throws IOException {
		attackSkill = in.readUTF();
	}
}
