/**
 * 路线作业中排队的一条指令
 */
public final class TaskItem {
	/** 目的地名字 */
	String name;
	/** 发送的指令 */
	String text;

	/**
	 * The owner is not kept; only name and text are stored.
	 */
	public TaskItem(RouteTask owner, String name, String text) {
		this.name = name;
		this.text = text;
	}
}
