/*
 * Adds a pet to the battle helper. After the player's command is queued, a second command for the
 * pet is built from the right items and the pet skill. After each battle it can queue a silver
 * heal. Its saved data extends the base record with the pet skill and the heal flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>标题: PetSettings</p>
 * <p>描述: 带副官的战斗逻辑：副官技能和银币补血</p>
 */
public final class PetSettings extends BattleBase {
	/** 战斗后是否用银币补血 */
	private boolean autoHeal = false;

	/** 从记录读回时使用 */
	public PetSettings() {
	}

	public PetSettings(Vector sendQueue) {
		setSendQueue(sendQueue);
	}

	public final String getPetSkill() {
		return petSkill;
	}

	public final boolean isAutoHeal() {
		return autoHeal;
	}

	public final void setAutoHeal(boolean heal) {
		autoHeal = heal;
	}

	/** 人物出手后，有副官时接着发出副官的动作 */
	public final void onBatch(Vector states, Boolean auto, boolean end) {
		super.onBatch(states, auto, end);
		// turn is true only when the base queued the player's command, so the pet never acts in an
		// ended, auto or dead-player round.
		if (turn && ((CombatStats) roster.getLeftUnits().elementAt(0)).getLinked() != null) {
			sendQueue.addElement(choose(roster.getRightItems(), petSkill, "peta "));
		}
	}

	/** 战斗结束后按设置用银币补血 */
	public final void onEnd() {
		super.onEnd();
		if (autoHeal) {
			sendQueue.addElement("silverheal");
		}
	}

	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(petSkill);
		out.writeBoolean(autoHeal);
	}

	public final void read(DataInputStream in) throws IOException {
		super.read(in);
		petSkill = in.readUTF();
		autoHeal = in.readBoolean();
	}
}
