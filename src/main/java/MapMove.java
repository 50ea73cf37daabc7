/*
 * Records a map jump: map name, map id and target, with an initially empty routes vector. toString
 * shows only the name and id.
 */
import java.util.Vector;

/**
 * <p>标题: MapMove</p>
 * <p>描述: 地图跳转</p>
 */
public final class MapMove {
  String mapName = null;
  int mapId = -1;
  String target = null;
  Vector routes = new Vector();

  public MapMove(RouteTask task, String mapName, int mapId, String target) {
    this.mapName = mapName;
    this.mapId = mapId;
    this.target = target;
  }

  public final String toString() {
    return "map move " + mapName + " " + mapId;
  }
}
