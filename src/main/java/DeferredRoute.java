/**
 * 到达新地图后延后执行：结束当前一步，发出下一条指令
 */
public final class DeferredRoute implements Runnable {
	private final RouteTask task;

	public DeferredRoute(RouteTask task) {
		this.task = task;
	}

	/**
	 * Does no work itself; whoever runs this object decides when the step finishes.
	 */
	public final void run() {
		task.finishStep();
	}
}
