import java.util.Vector;

/**
 * <p>标题: EventSink</p>
 * <p>描述: 助手事件接收器</p>
 */
public interface EventSink {
	/** 一批命令处理完毕，开始执行 */
	public void onStart();

	/** 自动战斗状态，true 表示自动 */
	public void onToggle(boolean status);

	/** 战斗结束 */
	public void onEnd();

	/** 行走方向 */
	public void onKey(char code);

	/** 遇怪周期 */
	public void onCode(int type);

	/** 标题文字 */
	public void onText(String input);

	/** 一回合的战斗结果 */
	public void onBatch(Vector states, Boolean selection, boolean retry);

	/** 战斗数据 */
	public void onEvent(BattleRoster roster);
}
