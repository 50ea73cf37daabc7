/*
 * Builds a route from a bundled text resource and hands it to a route task. The first line names
 * the start map and is kept only if not blank. Each later line becomes a map node, and its links
 * pair a portal id with a target map id. planRoute is followed at once by finishStep, which starts
 * the walk; any read or parse error is printed, and then no route starts.
 */
import java.util.Vector;

/**
 * <p>标题: MapLoader</p>
 * <p>描述: 读取随客户端发布的路线图 /c/hd.txt，规划路线并开始第一步。
 * 首行为起点地图编号（可空），其后每行 "编号,地图名,到达标题,传送点:目标编号;..."</p>
 */
public final class MapLoader implements Runnable {
	private final RouteTask task;

	public MapLoader(RouteTask task) {
		this.task = task;
	}

	public final void run() {
		try {
			String[] lines = Logger.split(new String(GameCanvas.readResource("/c/hd.txt"), "UTF-8").trim(), "\n");
			ChannelInfo info = new ChannelInfo();
			if (lines[0].trim().length() > 0) {
				info.title = lines[0].trim();
			}
			for (int i = 1; i < lines.length; i++) {
				String[] fields = Logger.split(lines[i].trim(), ",");
				// Fields are id, name, arrival title and links; a line with fewer than four fields
				// throws and stops the whole load.
				MapMove node = new MapMove(task, fields[1], Integer.parseInt(fields[0]), fields[2]);
				Vector routes = node.routes;
				String[] links = Logger.split(fields[3], ";");
				for (int j = 0; j < links.length; j++) {
					int sep = links[j].indexOf(':');
					routes.addElement(new PathLink(task, Integer.parseInt(links[j].substring(0, sep)),
							Integer.parseInt(links[j].substring(sep + 1))));
				}
				info.items.addElement(node);
			}
			task.planRoute(info);
			task.finishStep();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
