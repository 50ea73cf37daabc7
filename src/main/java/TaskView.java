import java.util.Vector;

/**
 * <p>标题: TaskView</p>
 * <p>描述: 助手任务</p>
 */
public interface TaskView extends EventSink {
	/** 过滤发给客户端的消息 */
	public void setItems(Vector items);

	/** 根据标签代码取得对应的指令，null 表示不发送 */
	public String getLabel(String labelCode);

	/** 启动任务 */
	public void refresh();

	/** 停止任务 */
	public void update();

	/** 任务标识 */
	public String getTitle();
}
