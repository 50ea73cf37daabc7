import java.util.Stack;
import java.util.Vector;

/**
 * 基于随机遇敌的地图自动寻路作业，继承自RandomEncounter
 */
public abstract class RouteTask extends RandomEncounter implements EventSink {
	/** 进度 */
	protected int progress = 0;
	/** 标签 */
	protected String tag = "fcz";
	/** 当前执行的指令队列 */
	protected Vector queue = new Vector();
	/** 计数 */
	protected int count = 0;

	private Stack pathStack = new Stack();
	/** 是否忙碌 */
	protected boolean busy = false;
	private String targetId = "";
	private TaskItem current = null;
	/** 已进入的地图节点 */
	private Vector visited = new Vector();

	/**
	 * The command queue and the log lines go unchanged to RandomEncounter; this class adds only the
	 * route queue handling.
	 */
	public RouteTask(GameContext context, Vector output, Vector logLines) {
		super(context, output, logLines);
	}

	protected abstract void initialize();

	protected abstract String cancelTimer();

	/** 完成任务后的额外动作 */
	protected void onFinish() {
	}

	/**
	 * Clears the active step and every queued step after the superclass refresh, so no stale route
	 * steps are sent later.
	 */
	public final void update() {
		super.update();
		current = null;
		queue.removeAllElements();
		System.gc();
	}

	/**
	 * Called when a step ends. While the game is not ready the queue is left as it is and
	 * busy stays false.
	 */
	protected final void finishStep() {
		Logger.log("do finish");
		busy = false;
		if (!game.isReady()) {
			return;
		}
		// 执行下一个指令
		TaskItem item = (queue.isEmpty()) ? null : (TaskItem) queue.firstElement();
		if (!queue.isEmpty()) {
			queue.removeElementAt(0);
		}
		current = item;
		if (item != null) {
			Logger.log(item.text);
			outputQueue.addElement(item.text);
		} else {
			onFinish();
		}
	}

	protected final void scheduleKill() {
		Logger.log("do work");
		if (!game.isReady()) {
			Logger.log("can't continue");
			return;
		}
		Logger.log("continue");
		// A new map is loaded only once the queue is empty, so a route already planned is never
		// mixed with a new one.
		if (queue.isEmpty()) {
			Logger.log("load map");
			new Thread(new MapLoader(this)).start();
		}
	}

	/** 事件响应，记录目标后延后执行路径寻找 */
	public final void onText(String line) {
		// The incoming line is kept as the target id, and planning is deferred rather than done
		// inside the event callback.
		super.onText(line);
		targetId = line;
		defer(new DeferredRoute(this));
	}

	/** 寻路算法，根据地图信息构造行动队列 */
	protected final void planRoute(ChannelInfo info) {
		// 第一步，解析地图信息
		for (int i = 0; i < info.items.size(); i++) {
			// First pass turns numeric node ids into object references; an id with no matching
			// mapId leaves target null.
			MapMove mapNode = (MapMove) info.items.elementAt(i);
			for (int j = 0; j < mapNode.routes.size(); j++) {
				PathLink pathNode = (PathLink) mapNode.routes.elementAt(j);
				// 链接节点指向
				if (pathNode.nodeId != -1) {
					MapMove targetNode = null;
					for (int k = 0; k < info.items.size(); k++) {
						targetNode = (MapMove) info.items.elementAt(k);
						if (pathNode.nodeId == targetNode.mapId) {
							break;
						}
						targetNode = null;
					}
					pathNode.target = targetNode;
				}
			}
		}
		// 参数初始化
		// 地图描述字符串
		String description = info.title;
		Vector items = info.items;
		MapMove startNode = null;
		// 判断地图有效性
		boolean mapValid = false;
		// A map counts as usable when at least one node has a route, or else when a title is
		// given.
		if (!items.isEmpty()) {
			for (int i = 0; i < items.size(); i++) {
				if (!((MapMove) items.elementAt(i)).routes.isEmpty()) {
					mapValid = true;
					break;
				}
			}
		}
		if (!mapValid && description == null) {
			return;
		}
		// 第二步，确定起始节点
		if (description != null) {
			// The title must be a decimal map id; a non-numeric title makes parseInt throw
			// NumberFormatException.
			int startId = Integer.parseInt(description);
			for (int i = 0; i < items.size(); i++) {
				if (startId == ((MapMove) items.elementAt(i)).mapId) {
					startNode = (MapMove) items.elementAt(i);
					break;
				}
			}
			// 未找到起点，取消
			if (startNode == null) {
				return;
			}
		} else if (!items.isEmpty()) {
			// With no title, the first node that has routes becomes the start.
			for (int i = 0; i < items.size(); i++) {
				if (!((MapMove) items.elementAt(i)).routes.isEmpty()) {
					startNode = (MapMove) items.elementAt(i);
					break;
				}
			}
		}
		if (targetId != null && !targetId.equals(startNode.target)) {
			queue.addElement(new TaskItem(this, startNode.mapName + startNode.mapId, startNode.toString()));
		}
		// 第三步，从起始节点展开路径
		visited.removeAllElements();
		expandNode(startNode);
	}

	/**
	 * 地图展开子程序，递归调用，以指定地图节点为顶点展开树型结构
	 * 
	 * @param node 待展开的地图节点
	 */
	private void expandNode(MapMove node) {
		// Depth-first walk. The route back to the parent on pathStack is held and queued last, so
		// the walk returns only after every child is visited. Each node is entered once.
		PathLink back = null;
		visited.addElement(node);
		for (int i = 0; i < node.routes.size(); i++) {
			PathLink route = (PathLink) node.routes.elementAt(i);
			// A route to no node of the map, or to a node already entered other than the parent,
			// is not taken.
			if (route.target == null || (visited.contains(route.target)
					&& (pathStack.isEmpty() || route.target != pathStack.peek()))) {
				continue;
			}
			// At the root the stack is empty, so every route counts as forward.
			if (pathStack.isEmpty()) {
				queue.addElement(new TaskItem(this, route.target.mapName + route.target.mapId, route.toString()));
				pathStack.push(node);
				expandNode(route.target);
			} else if (route.target == pathStack.peek()) {
				back = route;
			} else {
				queue.addElement(new TaskItem(this, route.target.mapName + route.target.mapId, route.toString()));
				pathStack.push(node);
				expandNode(route.target);
			}
		}
		if (back != null) {
			queue.addElement(new TaskItem(this, back.target.mapName + back.target.mapId, back.toString()));
			pathStack.pop();
		}
	}
}
