/*
 * Holds one combatant's id, name, health and energy, optionally paired with a linked partner.
 * update refreshes this object or its partner from a vector of BattleStats entries, and toString
 * renders both on one line with the partner in brackets.
 */
import java.util.Vector;

/**
 * <p>标题: CombatStats</p>
 * <p>描述: 战斗状态</p>
 */
public final class CombatStats {
  private int id = -1;
  private String name = null;
  private int hp = 0;
  private int mp = 0;
  private CombatStats linked = null;

  public final int getId() {
    return id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final void setName(String name) {
    if (name != null) {
      this.name = name.trim();
      // Trims the name and drops one leading colon, so " :abc " becomes "abc". A null argument
      // keeps the old name.
      this.name = this.name.startsWith(":") ? this.name.substring(1) : this.name;
    }
  }

  public final int getHp() {
    return hp;
  }

  public final void setHp(int hp) {
    this.hp = hp;
  }

  public final CombatStats getLinked() {
    return linked;
  }

  public final void setMp(int mp) {
    this.mp = mp;
  }

  public final boolean isDead() {
    // Zero or negative health counts as dead.
    return hp <= 0;
  }

  public final void update(Vector stats) {
    BattleStats state;
    for (int i = 0; i < stats.size(); ++i) {
      // Stops at the first entry whose id matches either this combatant or the partner, so each
      // call applies at most one entry.
      if ( (state = (BattleStats) stats.elementAt(i)).getId() == id) {
        hp = state.getHp();
        mp = state.getMp();
        break;
      }
      else if (linked != null && linked.id == state.getId()) {
        linked.hp = state.getHp();
        linked.mp = state.getMp();
        break;
      }
    }
  }

  public final void setLinked(CombatStats stats) {
    this.linked = stats;
  }

  public final String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(name).append("：");
    buf.append("血量(");
    buf.append(hp).append("%");
    buf.append(") ");
    buf.append("精力(");
    buf.append(mp).append("%");
    buf.append(") ");
    if (linked != null) {
      buf.append("[");
      // Renders the partner recursively, so a partner that has its own partner nests a further
      // bracket.
      buf.append(linked.toString());
      buf.append("]");
    }
    else
      buf.deleteCharAt(buf.length() - 1);
    return buf.toString();
  }
}
