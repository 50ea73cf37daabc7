/*
 * Keeps a battle's combatants and items in four growable lists, one pair of units and items for
 * each side. The add methods append to the end, so insertion order is kept and the same object may
 * be added twice. Callers read the lists back through the getters, count entries for layout or
 * iteration, and use toString for a text dump.
 */
import java.util.Vector;

public final class BattleRoster {
    private Vector leftUnits;
    private Vector rightUnits;
    private Vector leftItems;
    private Vector rightItems;

    public BattleRoster() {
        this.leftUnits = new Vector();
        this.rightUnits = new Vector();
        this.leftItems = new Vector();
        this.rightItems = new Vector();
    }

    public final void addRightUnit(CombatStats unit) {
        this.rightUnits.addElement(unit);
    }

    public final void addLeftUnit(CombatStats unit) {
        this.leftUnits.addElement(unit);
    }

    public final void addLeftItem(Displayable2 item) {
        this.leftItems.addElement(item);
    }

    public final void addRightItem(Displayable2 item) {
        this.rightItems.addElement(item);
    }

    /**
     * Each getter returns the roster's own Vector, not a copy, so changes a caller makes to it
     * change the roster.
     */
    public final Vector getLeftUnits() {
        return this.leftUnits;
    }

    public final Vector getRightUnits() {
        return this.rightUnits;
    }

    public final Vector getLeftItems() {
        return this.leftItems;
    }

    public final Vector getRightItems() {
        return this.rightItems;
    }

    /**
     * Counts every right unit once, and every left unit once plus one more if it has a linked
     * partner; links of right units are ignored. With 3 right units and 2 left units, one of them
     * linked, the total is 3 + 2 + 1 = 6.
     */
    public final int countEntries() {
        int total = this.rightUnits.size();
        for (int i = 0; i < this.leftUnits.size(); i++) {
            CombatStats unit = (CombatStats) this.leftUnits.elementAt(i);
            total++;
            if (unit.getLinked() != null) {
                total++;
            }
        }
        return total;
    }

    /**
     * The first line shows the battle mode, picked by whether the battle base reports auto
     * battle; then each unit follows on its own line, left side first.
     */
    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("\u6218\u6597\u6a21\u5f0f\uff1a");
        buffer.append(BattleBase.getInstance().isAutoBattle() ? "\u81ea\u52a8" : "\u624b\u52a8");
        buffer.append("\n");
        for (int i = 0; i < this.leftUnits.size(); i++) {
            buffer.append(((CombatStats) this.leftUnits.elementAt(i)).toString());
            buffer.append("\n");
        }
        for (int i = 0; i < this.rightUnits.size(); i++) {
            buffer.append(((CombatStats) this.rightUnits.elementAt(i)).toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
