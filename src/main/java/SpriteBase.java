/**
 * 精灵基类，初始化时创建菜单
 */
public abstract class SpriteBase extends Sprite implements Screen2 {

	/**
	 * Builds a fresh PetMenu over GameCanvas.commands and GameCanvas.messages.
	 */
	public final void initSprite() {
		petMenu = new PetMenu(GameCanvas.commands, GameCanvas.messages);
	}

}
