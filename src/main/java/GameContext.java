/**
 * <p>标题: GameContext</p>
 * <p>描述: 助手运行环境</p>
 */
public interface GameContext {
	/** 加在主菜单末尾的助手入口 */
	public static final String EXTRA_MENU_ITEM = "[auxiliary *showMenu]\u001b2助手\u001ba";

	/** 助手菜单，各项命令交给 runAssistCommand */
	public static final String menu = "<menu(g:b)(x:auxiliary *)>助手菜单|[on/off]开启/关闭助手|[setting]助手设置"
			+ "|[tasklist]任务列表|[send]发送代码|[showCode]显示代码";

	/** 助手是否已开启 */
	public boolean isRunning();

	/** 助手已开启，人物在地图上且没有等待中的请求 */
	public boolean isReady();
}
