/*
 * Runs a random-encounter task: after each refresh, text event and code event, RandomEncounter
 * handles it first and tryEncounter runs next. setItems also strips strings starting with
 * "<r>killcycle" from the given list, and the "kill" label becomes a walk command in
 * walkDirection.
 */
import java.util.Vector;

/**
 * 飞机任务作业，事件触发时尝试遇敌
 */
public final class FlyTask extends RandomEncounter implements TaskView {

	public FlyTask(GameContext context, Vector output, Vector logLines) {
		super(context, output, logLines);
	}

	/**
	 * 状态刷新
	 */
	public final void refresh() {
		super.refresh();
		tryEncounter();
	}

	/** 文本事件响应 */
	public final void onText(String line) {
		super.onText(line);
		tryEncounter();
	}

	/** 代码事件响应 */
	public final void onCode(int code) {
		super.onCode(code);
		tryEncounter();
	}

	public final void setItems(Vector newItems) {
		super.setItems(newItems);
		for (int i = 0; i < newItems.size(); i++) {
			Object failItem = newItems.elementAt(i);
			if (failItem instanceof String && ((String) failItem).startsWith("<r>killcycle")) {
				newItems.removeElementAt(i);
				// Step back so the element that shifted down into slot i is checked too.
				i--;
			}
		}
	}

	/** 根据标签代码取得对应的指令 */
	public final String getLabel(String labelCode) {
		if ("kill".equals(labelCode)) {
			return "\u001b<r>walk " + walkDirection;
		}
		return super.getLabel(labelCode);
	}

	public final String getTitle() {
		return "fly_task";
	}

	public final String toString() {
		return "飞机任务";
	}

}
