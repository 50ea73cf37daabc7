/*
 * Adds encounters to the base route walk. refresh schedules a kill after the base refresh, and
 * each encounter-cycle code tries an encounter after the base handling. It has no timer to cancel
 * and logs a line once the route is done.
 */
import java.util.Vector;

/**
 * 路线任务：按路线图把每个地图走一遍，途中遇怪由战斗逻辑处理
 */
public final class HdTask extends RouteTask implements TaskView {

	public HdTask(GameContext context, Vector output, Vector logLines) {
		super(context, output, logLines);
	}

	protected final void initialize() {
	}

	protected final String cancelTimer() {
		return null;
	}

	/** 启动时载入路线图 */
	public final void refresh() {
		super.refresh();
		scheduleKill();
	}

	/** 每到一个地图（遇怪周期）尝试遇怪 */
	public final void onCode(int code) {
		super.onCode(code);
		tryEncounter();
	}

	protected final void onFinish() {
		Logger.log("路线任务完成");
	}

	public final String getTitle() {
		return "hd_task";
	}

	public final String toString() {
		return "路线任务";
	}
}
