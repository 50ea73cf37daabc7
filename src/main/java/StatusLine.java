/*
 * Abstract status entry that builds a command string from getKind and its id. Unless state is 3,
 * describe also appends the id of the first living unit, or 20 when none is alive.
 */
import java.util.Vector;

/**
 * <p>标题: StatusLine</p>
 * <p>描述: 状态抽象类</p>
 */
public abstract class StatusLine implements Displayable2 {
  private int id = -1;
  private String label = null;
  private int state = 1;

  public final String describe(Vector units) {
    // 状态为 3 时不附带目标编号
    if (state != 3) {
      CombatStats source = null;
      for (int i = 0; i < units.size(); ++i) {
        CombatStats value;
        if (! (value = (CombatStats) units.elementAt(i)).isDead()) {
          source = value;
          break;
        }
      }
      // With getKind "x", id 5 and units [dead, alive with id 7], the result is "x5 7".
      return getKind() + id + " " + (source == null ? 20 : source.getId());
    }
    return getKind() + id;
  }

  protected abstract String getKind();

  public final void setId(int id) {
    this.id = id;
  }

  public final String getLabel() {
    return label;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setState(int state) {
    this.state = state;
  }
}
