/**
 * <p>标题: MoveCommand</p>
 * <p>描述: 服务器的 "lm 编号,血量,精力" 命令</p>
 */
public final class MoveCommand implements BattleStats {
	private int mapId;
	private int x;
	private int y;

	public final void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getId() {
		return mapId;
	}

	public final int getHp() {
		return x;
	}

	public final int getMp() {
		return y;
	}
}
