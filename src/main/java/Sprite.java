/**
 * 精灵，持有助手菜单
 */
public abstract class Sprite {
	/**
	 * Assistant menu, protected so subclasses reach it directly.
	 */
	protected PetMenu petMenu;
}
