/**
 * <p>标题: CommandEntry</p>
 * <p>描述: 一条带标签的服务器命令，如 "&lt;r&gt;auto 1" 的标签为 "r"，内容为 "auto 1"</p>
 */
public final class CommandEntry {
	public final String tag;
	public final String text;

	/**
	 * Both parts are stored as given, with the tag held without its angle brackets.
	 */
	public CommandEntry(String tag, String text) {
		this.tag = tag;
		this.text = text;
	}
}
