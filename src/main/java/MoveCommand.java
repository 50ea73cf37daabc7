/**
 * <p>标题: MoveCommand</p>
 * <p>描述: 服务器的 "lm 编号,血量,精力" 命令</p>
 */
public final class MoveCommand implements BattleStats {
	/**
	 * The values are stored as given, with no checks, and stay 0 until set.
	 */
	private int id;
	private int hp;
	private int mp;

	public final void setId(int id) {
		this.id = id;
	}

	public final void setHp(int hp) {
		this.hp = hp;
	}

	public final void setMp(int mp) {
		this.mp = mp;
	}

	public final int getId() {
		return id;
	}

	public final int getHp() {
		return hp;
	}

	public final int getMp() {
		return mp;
	}
}
