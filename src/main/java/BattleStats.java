/**
 * <p>标题: BattleStats</p>
 * <p>描述: 一个战斗单位的最新状态</p>
 */
public interface BattleStats {
	/**
	 * MoveCommand implements this with the values of one lm command.
	 */
	public int getId();

	public int getHp();

	public int getMp();
}
