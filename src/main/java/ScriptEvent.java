/**
 * 战斗中等待播放的一个事件
 */
public final class ScriptEvent {
	/** 事件类型 '0' 到 '9' */
	public char kind;
	/** 播放的帧 */
	public int time;
	/**
	 * Acting unit's id, read by the battle test for every kind.
	 */
	public int actorId;
	public int targetId;
	public String slashText;
	/**
	 * Read by the battle test as received text outside kinds '1' and '2'.
	 */
	public String hitText;
	public String text;
	public String animation;
}
