import java.util.Vector;

/**
 * 路线图：地图节点 MapMove，title 为起点地图编号或 null
 */
public final class ChannelInfo {
	/**
	 * MapMove nodes in the order MapLoader reads them from the file.
	 */
	Vector items = new Vector();
	String title = null;
}
