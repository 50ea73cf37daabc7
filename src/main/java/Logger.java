/*
 * Static helpers for console output, on-screen tips, string splitting and color codes. Colored
 * text is wrapped as ESC, a code character, the text, then ESC and 'a'. Tips are added as "<msg>"
 * lines to the given message list, which SceneView scrolls across the top.
 */
import java.util.Vector;

/**
 * <p>标题: Logger</p>
 * <p>描述: 助手的日志、文字颜色和提示信息</p>
 */
public final class Logger {

	private Logger() {
	}

	/** 打印日志 */
	public static void log(Object text) {
		System.out.println(text);
	}

	/** 打印调试信息 */
	public static void debug(String text) {
		System.out.println(text);
	}

	/** 打印调试信息，同时显示给玩家 */
	public static void debug(String text, Vector messages) {
		debug(text);
		addMessage(text, messages);
	}

	/** 按分隔符拆分字符串，空段也保留 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: split("a,,b", ",") gives "a", "", "b", and an empty text gives one
		// empty part.
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] array = new String[parts.size()];
		parts.copyInto(array);
		return array;
	}

	/** 绿色文字 */
	public static String translate(String text) {
		return color('3', text);
	}

	/** 红色文字 */
	public static String highlight(String text) {
		return color('1', text);
	}

	/** 橙色文字 */
	public static String emphasize(String text) {
		return color('2', text);
	}

	/** 蓝色文字 */
	public static String tag(String text) {
		return color('7', text);
	}

	private static String color(char code, String text) {
		return "\u001b" + code + text + "\u001ba";
	}

	/** 显示带标题的提示 */
	public static void show(String title, String text, Vector messages) {
		addMessage(title + text, messages);
	}

	/** 显示提示 */
	public static void show(String text, Vector messages) {
		addMessage(text, messages);
	}

	/** 加入一条滚动提示 */
	public static void addMessage(String text, Vector messages) {
		messages.addElement("<msg>" + text);
	}
}
