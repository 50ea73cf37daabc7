/**
 * 地图节点之间的连线定义
 */
public final class PathLink {
	private int linkType = -1;
	/** 子节点引用 */
	MapMove target = null;
	/** 子节点ID */
	int nodeId = -1;

	/**
	 * target stays null until assigned later.
	 */
	public PathLink(RouteTask owner, int type, int id) {
		super();
		linkType = type;
		nodeId = id;
	}

	/**
	 * 指令描述
	 * 
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		// Command text is "t l " plus the link type, so type 3 gives "t l 3".
		return "t l " + linkType;
	}
}
