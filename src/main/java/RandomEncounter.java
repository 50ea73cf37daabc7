/*
 * Queues a "kill" command on the output queue at most once per 21000 ms, counted from the last
 * encounter time; battle events refresh that time while a kill is pending. tryEncounter either
 * queues a kill at once or schedules OwnerRefreshTask for the remaining wait, and scheduleKill
 * schedules OwnerCheckTask after 20000 ms; both tasks reach private state through the static
 * helpers. refresh makes a new Timer and must run before tryEncounter, and update cancels it.
 * defer holds one Runnable for onStart to run.
 */
import java.util.Timer;
import java.util.Vector;

public abstract class RandomEncounter extends EmptyListener implements TaskView {
	protected GameContext game = null;
	protected Vector outputQueue = null;
	private Vector logLines = null;
	// 上次遇怪时间
	private long lastEncounterTime = -1;
	// 计数器
	private Timer timer = null;
	// 转向
	protected char walkDirection = '1';
	private boolean killPending = false;

	private boolean encounterActive = false;

	private Vector deferred = new Vector();

	public RandomEncounter(GameContext game, Vector output, Vector logLines) {
		this.game = game;
		outputQueue = output;
		this.logLines = logLines;
	}

	/**
	 * Any roster event counts as an encounter: it records the time and clears killPending.
	 */
	public final void onEvent(BattleRoster ev) {
		super.onEvent(ev);
		lastEncounterTime = System.currentTimeMillis();
		killPending = false;
	}

	/**
	 * A batch, like a code in onCode, refreshes the time only when a kill was queued, so the wait
	 * starts again from the reply.
	 */
	public final void onBatch(Vector events, Boolean round, boolean end) {
		super.onBatch(events, round, end);
		if (killPending) {
			lastEncounterTime = System.currentTimeMillis();
		}
		killPending = false;
	}

	protected final void tryEncounter() {
		// 判断游戏是否已启动，没有启动不遇怪
		if (!game.isRunning()) {
			return;
		}
		// 战斗结束，不遇怪
		Logger.debug("output queue: " + outputQueue);
		if (BattleBase.getInstance().isFinished()) {
			Logger.debug("战死沙场，不遇怪");
			return;
		}

		// 正在战斗，不遇怪
		if (BattleBase.getInstance().isActed()) {
			Logger.debug("战斗中，不遇怪");
			return;
		}

		Logger.debug(this + "请求遇怪");

		// encounterActive blocks repeat requests while a wait is scheduled. It is cleared after an
		// immediate kill, by resetActive or by update.
		if (encounterActive) {
			return;
		}

		encounterActive = true;

		if (lastEncounterTime == -1) {
			Logger.debug("第一次遇怪");
			// 第一次遇怪
			scheduleKill();
			encounterActive = false;
			return;
		}

		// Example: with 15000 ms since the last encounter, the wait is 6000 ms more.
		long diff = System.currentTimeMillis() - lastEncounterTime;
		if (diff >= 21000L) {
			// 上次遇怪时间已经超过killcycle
			Logger.debug("战斗时间超过killcycle: " + diff);
			scheduleKill();
			encounterActive = false;
			return;
		}
		// 还没到遇怪时间
		Logger.debug("等待[" + (21000L - diff) + "]毫秒遇怪");
		timer.schedule(new OwnerRefreshTask(this), 21000L - diff);
		if (game.isRunning()) {
			killPending = false;
		}
	}

	private void scheduleKill() {
		// killPending is set even when no kill is queued, so the next battle event still refreshes
		// the time.
		if (!BattleBase.getInstance().isActed() && !BattleBase.getInstance().isFinished()) {
			outputQueue.addElement("kill");
		}
		killPending = true;
		timer.schedule(new OwnerCheckTask(this), 20000);
	}

	/** 供计时任务读取本任务的遇怪标志 */
	static boolean isKillPending(RandomEncounter owner) {
		return owner.killPending;
	}

	/** 供计时任务触发本任务的遇怪 */
	static void scheduleKill(RandomEncounter owner) {
		owner.scheduleKill();
	}

	/** 供计时任务重置本任务的等待标志 */
	static void resetActive(RandomEncounter owner, boolean active) {
		owner.encounterActive = active;
	}

	public void onCode(int code) {
		super.onCode(code);
		if (killPending) {
			lastEncounterTime = System.currentTimeMillis();
		}
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void log(String label) {
		Logger.debug(label, logLines);
	}

	public void refresh() {
		log("启动" + Logger.tag(this.toString()));
		cancelTimer();
		timer = new Timer();
	}

	public void update() {
		log("停止" + Logger.tag(this.toString()));
		encounterActive = false;
		cancelTimer();
	}

	public void setItems(Vector items) {
	}

	public String getLabel(String selected) {
		return selected;
	}

	/**
	 * Accepts a runnable only when none is waiting; null is ignored.
	 */
	protected final void defer(Runnable runnable) {
		if (runnable != null && deferred.isEmpty()) {
			deferred.addElement(runnable);
		}
	}

	public final void onStart() {
		super.onStart();
		// Each task is removed before it runs, so one that calls defer queues the next, which then
		// runs in this same loop.
		while (!deferred.isEmpty()) {
			Runnable task = (Runnable) deferred.elementAt(0);
			deferred.removeElementAt(0);
			task.run();
		}
	}

	public final void onKey(char key) {
		super.onKey(key);
		Logger.debug("set walk: " + key);
		walkDirection = key;
	}
}
