/**
 * 战斗列表中可显示的一项
 */
public interface Displayable2 {
}
