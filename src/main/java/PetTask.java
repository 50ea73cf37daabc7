/**
 * 副官技能，战斗中以 "pk 技能 目标" 发送
 */
public final class PetTask extends StatusLine {
	protected final String getKind() {
		// The trailing space separates the prefix from the skill in the sent command.
		return "pk ";
	}
}
