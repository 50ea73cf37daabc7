/**
 * 首次启动的网络测试：用指定的连接方式访问测试地址 first，取得手机版本
 */
public final class NetworkTest {

	private NetworkTest() {
	}

	/**
	 * 标记已测试的方式（下次启动换另一种），连接测试地址并请求版本。
	 * 失败时由网络线程显示断开的提示。
	 */
	public static void start(int mode, Object listener) {
		// The mode is marked as tried and saved as the current setting before connecting, so the
		// choice is kept even if the request fails.
		GameCanvas.putSetting("ua_ed" + mode, "1");
		GameCanvas.putSetting("setting", String.valueOf(mode));
		GameCanvas.saveSettings();
		GameCanvas.settingLevel = mode;
		String proxies = GameCanvas.getSetting("newproxy");
		// The address is "first" plus the part of the newproxy setting from '#' up to, but not
		// including, '_'.
		GameCanvas.serverAddress = "first" + proxies.substring(proxies.indexOf('#'), proxies.indexOf('_'));
		GameCanvas.sendCommand("getua");
	}

	/** 服务器回复的版本：保存并结束测试，显示设置页 */
	static void finish(String version) {
		GameCanvas.getVersion(version);
		GameCanvas.putSetting("ua_finish", "1");
		GameCanvas.saveSettings();
		// Clears the network thread and loading state, then queues a reply line for the next
		// message pass.
		GameCanvas.networkThread = null;
		GameCanvas.loadingState = -1;
		GameCanvas.messages.addElement("<r>finish_getua");
	}
}
