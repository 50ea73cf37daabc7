/*
 * Sits between the server's text stream and the game client: tagged "<tag>text" lines become
 * CommandEntry records, which are fanned out to a listener list holding this object, the
 * BattleBase game and the current task. In processInput, the skill menu may be rewritten first.
 * Each line is then queued, and a combat batch builds a roster while an act or lm batch builds
 * move commands. Title and "r" commands are dispatched last, then the queue is cleared and every
 * listener gets onStart. Key '5' and "auxiliary" strings drive runAssistCommand, and three
 * one-second throttles limit repeated notifications.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * 助手功能基类
 */
public abstract class AuxiliaryBase extends EmptyListener implements GameContext {
	/** 任务列表 */
	protected final Vector tasks = new Vector();
	
	/** 输出队列 */
	protected Vector sendQueue = null;

	/** 输出到客户端的信息队列 */
	protected Vector messages = null;
	
	/** 标识助手是否启动 */
	private boolean enabled = false;
	
	/** 是否显示代码 */
	private boolean showCode = false;
		
	/** 当前运行的任务 */
	private TaskView currentTask = null;

	/** 事件监听器 */
	private Vector listeners = null;
	
	/** 缓存命令 */
	private Vector pendingCommands = null;

	/** 当前战斗数据 */
	private BattleRoster plan = null;
	
	/** 最近一次标题事件的时间 */
	private long lastCommandTime = -1;
	
	/** 最近一次战斗事件的时间 */
	private long lastFightTime = -1;

	/** 最近一次战斗信息的时间 */
	private long lastPlanTime = -1;
	
	/** 是否正在设置人物技能 */
	private boolean settingSkill = false;
	
	/**
	 * 构造方法
	 * @param sendQueue 命令队列
	 * @param messages 消息队列
	 */
	public AuxiliaryBase(Vector sendQueue, Vector messages) {
		// Lines added to sendQueue go out to the server and lines added to messages go to the
		// client; both are shared with the tasks created here.
		this.sendQueue = sendQueue;
		this.messages = messages;
		
		// 读取战斗设置
		try {
			// The module is registered before ConfigStore.get, and a stored "config" record
			// replaces the BattleBase singleton; a record that cannot be deserialized is removed,
			// so later starts no longer try to load it.
			ConfigStore.register(getModuleName());
			ConfigStore store = ConfigStore.get();
			if (store != null && store.find("config") != -1) {
				try {
					BattleBase battleSettings = (BattleBase) store.load("config");
					battleSettings.setSendQueue(sendQueue);
					BattleBase.setInstance(battleSettings);
				} catch (Exception ex) {
					// deserialize failed
					store.remove("config");
				} 
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// 初始化当前任务
		currentTask = new FlyTask(this, sendQueue, messages);
		
		// 初始化命令队列
		pendingCommands = new Vector();
		
		// 初始化事件监听器
		listeners = new Vector();
		// Listeners are notified in list order: this object, then the game, then the task;
		// switchTask re-appends a new task, so the task stays last.
		listeners.addElement(this);
		listeners.addElement(getGame());
		listeners.addElement(currentTask);
	}

	/**
	 * Called from the constructor, so an override runs before any subclass field initializers have
	 * executed.
	 */
	protected String getModuleName() {
		return "auxiliary";
	}

	/**
	 * Called from the constructor, like getModuleName, and the returned object is added to the
	 * listeners and cast to EventSink on every dispatch.
	 */
	protected abstract BattleBase getGame();

	/**
	 * 处理按键事件
	 * @param keyCode 所有键值的代码，按ASC2码转换
	 * @return -1000 表示吃掉当前事件，返回原值表示不做处理
	 */
	public final int onKeyEvent(int keyCode) {
		// Keys pass through unchanged while the assistant is off or the battle has not acted; only
		// '5' is consumed, returning -1000 after toggling the assistant on or off.
		Logger.log("keyEvent: " + keyCode);

		if (!enabled) {
			return keyCode;
		}
		
		BattleBase battle = BattleBase.getInstance();
		if (!battle.isActed()) {
			// 处理其它事件
			return keyCode;
		}

		// 停手键功能
		switch (keyCode) {
		case '5':
			runAssistCommand("on/off");
			return -1000;
		default:
			break;
		}
		
		return keyCode;
	}

	/**
	 * 处理收到的命令
	 * @param inputs 服务器输出
	 * @return 始终返回 0
	 */
	public byte processInput(Vector inputs) {
		Logger.log("processInput: " + inputs);
		
		// Runs before the enabled check, so a requested skill menu is rewritten even while the
		// assistant is stopped; a no-skill notice instead sets the plain attack as the skill.
		if (settingSkill) {
			for (int index = 0; index < inputs.size(); index++) {
				Object object = inputs.elementAt(index);
				if (!(object instanceof String)) {
					continue;
				}
	
				String msg = (String)object;
				if (msg.startsWith("<pmg(g:y)>你目前并没有学会任何技能")) {
					settingSkill = false;
					inputs.setElementAt("<msg>你目前没有学会任何技能", index);
					applySetting("skill", "普通攻击");
					break;
				}
	
				if (!msg.startsWith("<menu(g:a)>你会")) {
					continue;
				}
	
				// 获取技能列表
				int index1 = msg.indexOf('|');
				if (index1 == -1) {
					continue;
				}
				
				int index3 = msg.indexOf("技能");
				if (index3 == -1 || index3 > index1) {
					continue;
				}
	
				String[] dataArray = Logger.split(msg, "|");
				String[] skills = new String[dataArray.length];
				skills[0] = "普通攻击";
				for (int j = 1; j < dataArray.length; j++) {
					index1 = dataArray[j].indexOf(']');
					int index2 = dataArray[j].indexOf('\u0018', index1);
					if (index1 == -1 || index2 == -1) {
						continue;
					}
					
					String name = dataArray[j].substring(index1 + 1, index2);
					index3 = name.indexOf('+');
					if (index3 != -1) {
						name = name.substring(0, index3 - 1);
					}
					
					skills[j] = name;
				}
				
				StringBuffer buffer = new StringBuffer("<menu(g:a)(x:auxiliary *set skill=)>");
				buffer.append(Logger.translate("选择人物技能"));
				for (int j = 0; j < skills.length; j++) {
					// An entry without its name marks is left out.
					if (skills[j] == null) {
						continue;
					}
					// An empty configured skill makes slot 0 current; the current entry gets
					// "{ok}", and entries after slot 0 are translated when current or highlighted
					// otherwise.
					boolean current = skills[j].equals(getGame().getAttackSkill()) 
							|| (getGame().getAttackSkill().length() < 1 && j == 0);
					buffer.append("|[").append(skills[j]).append(']')
							.append(j > 0 ? current ? Logger.translate(skills[j]) + "{ok}" : Logger.highlight(skills[j]) : current ? skills[j] + "{ok}" : skills[j]);
				}
				// The rebuilt menu replaces the server line in place, so a choice comes back as
				// "auxiliary *set skill=<name>" through filterOutput.
				inputs.setElementAt(buffer.toString(), index);
				settingSkill = false;
			}
		}

		// check enabled flag
		if (!enabled) {
			return 0;
		}
		
		// 逐条处理命令
		for (int index = 0; index < inputs.size(); index++) {
			Object object = inputs.elementAt(index);
			if (!(object instanceof String)) {
				continue;
			}

			/**
			 * 命令格式为：<标签>内容
			 */
			String msg = (String)object;
			if (msg == null) {
				continue;
			}

			// 解析标签
			int index1 = msg.indexOf('<');
			int index2 = msg.indexOf('>');
			if (index1 != -1 && index2 != -1 && index1 < index2) {
				// 获取命令
				String cmd = msg.substring(index1 + 1, index2);
				String value = msg.substring(index2 + 1);
				pendingCommands.addElement(new CommandEntry(cmd, value));
			}
			
			// The same test guarantees lastElement is the entry just added; pmg lines reach the
			// client as plain msg lines.
			if (index1 != -1 && index2 != -1 && index1 < index2) {
				CommandEntry entry = (CommandEntry)pendingCommands.lastElement();
				// 转换命令及消息
				if (entry.tag.startsWith("pmg")) {
					// 转换系统命令<pmg></pmg>为消息<msg></msg>
					inputs.setElementAt("<msg>" + entry.text, index);
				}
			}
		}
		
		try {
			// 处理各项命令
			if (hasCombat(pendingCommands)) {
				loadFightPlan();
			} else if (isActionPending(pendingCommands)) {
				prepareFight();
			}

			// Runs after the fight handlers because they remove their auto entries, so
			// handleCommand does not toggle auto a second time.
			for (int index = 0; index < pendingCommands.size(); index++) {
				CommandEntry entry = (CommandEntry)pendingCommands.elementAt(index);
				String cmd = entry.tag;
				String value = entry.text;
				
				if ("title".equals(cmd)) {
					dispatchAction(value);
				} else if ("r".equals(cmd)) {
					handleCommand(value);
				}
			}
		} catch (Throwable ex) {
			// A failure in any handler, such as a non-numeric field, is only printed; the finally
			// block still empties the queue and sends onStart to every listener.
			ex.printStackTrace();
		} finally {
			// 清除命令
			pendingCommands.removeAllElements();
			
			// 通知监听器开始执行命令
			for (int index = 0; index < listeners.size(); index++) {
				((EventSink) listeners.elementAt(index)).onStart();
			}			
		}
		
		// 发送过滤后的数据
		currentTask.setItems(inputs);
		
		// Inputs, with pmg and menu lines rewritten, were handed to the current task just above;
		// the result is 0 on every path.
		return 0;
	}

	/**
	 * 通知所有监听器自动战斗状态
	 * @param flag true 表示自动，false 表示手动
	 */
	private void setAuto(boolean flag) {
		for (int index = 0; index < listeners.size(); index++) {
			((EventSink) listeners.elementAt(index)).onToggle(flag);
		}
	}
			
	/**
	 * 运行命令，通知所有监听器
	 * 支持的命令包括：auto endfight walk killcycle npc
	 * @param command 命令内容
	 */
	private void handleCommand(String command) {
		// For "auto 1" or "auto 0" the flag sits at index 5; any other character changes nothing.
		if (command.startsWith("auto")) {
			char ch = command.charAt(5);
			if (ch == '0') {
				setAuto(false);
			} else if (ch == '1') {
				setAuto(true);
			}
		} else if ("endfight".equals(command)) {
			for (int index = 0; index < listeners.size(); index++) {
				((EventSink)listeners.elementAt(index)).onEnd();
			}
		} else if (command.startsWith("walk") && command.length() == 6) {
			// Only a six-character command such as "walk 8" is forwarded, passing its last
			// character as the key.
			for (int index = 0; index < listeners.size(); index++) {
				((EventSink)listeners.elementAt(index)).onKey(command.charAt(5));
			}
		} else if (command.startsWith("killcycle")) {
			// "killcycle 12" sends 12 to onCode; a non-integer after the first space throws, and
			// processInput catches it.
			int code = Integer.parseInt(command.substring(command.indexOf(' ') + 1));
			for (int index = 0; index < listeners.size(); index++) {
				((EventSink)listeners.elementAt(index)).onCode(code);
			}
		} else if (command.startsWith("npc")) {
			int index0 = command.indexOf(':');
			if (index0 == -1) {
				return;
			}
			Integer.parseInt(command.substring(4, index0));
			command.substring(index0 + 1);
			for (int index = 0; index < listeners.size(); index++) {
				listeners.elementAt(index);
			}	
		}
	}
	
	/**
	 * 通知所有监听器
	 * @param text 标题文字
	 */
	private void dispatchAction(String text) {
		// Titles within 1000 ms of the last accepted one are dropped: accepted at t=0, dropped at
		// t=800, accepted at t=1500.
		if (lastCommandTime != -1) {
			long duration = System.currentTimeMillis() - lastCommandTime;
			if (duration <= 1000) {
				return;
			}
		}
		lastCommandTime = System.currentTimeMillis();
		String title = text;
		// Trailing text in fullwidth or ASCII parentheses is cut, so "Town(3)" reaches listeners
		// as "Town".
		int index = text.indexOf('（');
		if (index != -1) {
			title = title.substring(0, index);
		}
		index = title.indexOf('(');
		if (index != -1) {
			title = title.substring(0, index);
		}
		
		for (int j = 0; j < listeners.size(); j++) {
			((EventSink)listeners.elementAt(j)).onText(title);
		}		
	}
	
	/**
	 * 处理战斗信息，通知监听器生成下一步的动作
	 */
	private void prepareFight() {
		Vector commands = new Vector();
		Boolean auto = null;
		boolean endFight = false;
		
		// 检查战斗状态
		for (int j = 0; j < pendingCommands.size(); j++) {
			CommandEntry entry = (CommandEntry)pendingCommands.elementAt(j);
			String command = entry.text;
			endFight = endFight || "endfight".equals(command);
			if (command.startsWith("auto")) {
				// Here the flag is the last character of the text, while handleCommand and
				// loadFightPlan read index 5.
				char ch = command.charAt(command.length() - 1);
				auto = new Boolean(ch == '1');
				pendingCommands.removeElementAt(j--);
			} else if (command.startsWith("lm")) {
				// "lm 3,10,20" gives id 3, hp 10, mp 20.
				String[] array = Logger.split(command.substring(3), ",");
				MoveCommand move = new MoveCommand();
				move.setId(Integer.parseInt(array[0]));
				move.setHp(Integer.parseInt(array[1]));
				move.setMp(Integer.parseInt(array[2]));
				commands.addElement(move);
			}
		}
		
		if (auto != null) {
			setAuto(auto.booleanValue());
		}
		
		// 生成下一步动作
		dispatchFight(commands, auto, endFight);
	}
	
	/**
	 * 通知所有监听器执行指定战斗命令，同时发送自动战斗标志
	 * @param commands 指定战斗命令
	 * @param auto true 表示自动
	 * @param endFight true 表示结束
	 */
	private void dispatchFight(Vector commands, Boolean auto, boolean endFight) {
		// Uses its own timestamp with the same 1000 ms window, so a batch within a second of the
		// last one is dropped even if its content differs.
		if (lastFightTime != -1) {
			long duration = System.currentTimeMillis() - lastFightTime;
			if (duration <= 1000) {
				return;
			}
		}
		lastFightTime = System.currentTimeMillis();
		for (int j = 0; j < listeners.size(); j++) {
			((EventSink) listeners.elementAt(j)).onBatch(commands, auto, endFight);
		}
	}
	
	/**
	 * 判断是否能进行下一步操作
	 * @param commands 当前读到的命令
	 * @return true 表示可以战斗，false 表示不能操作
	 */
	private static boolean isActionPending(Vector commands) {
		// An entry beginning "lm " makes the batch actionable at once; otherwise an act entry is
		// needed and any act0 entry without 闪躲 blocks it. Example: {"act1"} gives true,
		// {"act1","act0"} gives false.
		boolean hasGetAct = false;
		boolean canProcess = true;
		for (int j = 0; j < commands.size(); j++) {
			CommandEntry entry = (CommandEntry)commands.elementAt(j);
			String command = entry.text;
			if (command.indexOf("lm ") == 0) {
				return true;
			}
			if (command.startsWith("act")) {
				hasGetAct = true;
			}
			if (command.startsWith("act0") && command.indexOf("闪躲") == -1) {
				canProcess = false;
			}
		}
		return canProcess && hasGetAct;
	}

	/**
	 * 获取控制名称，去掉标签后的字符串
	 * @param label 标签，都是[]括起来的格式
	 * @return 控制名称
	 */
	private static String extractName(String label) {
		int index1 = label.indexOf(']');
		int index2 = label.lastIndexOf('\u0018');

		if (index1 != -1 && index2 != -1) {
			return label.substring(index1 + 1, index2);
		} else {
			return label;
		}
	}
	
	// 判断是否有战斗
	private static boolean hasCombat(Vector commands) {
		// Checks every queued entry, not only the first.
		for (int i = 0; i < commands.size(); i++) {
			CommandEntry entry = (CommandEntry)commands.elementAt(i);
			String text = entry.text;
			if (text.startsWith("combat")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 处理战斗指令，收集战斗基本信息
	 */
	private void loadFightPlan() {
		BattleRoster roster = new BattleRoster();
		CombatStats unit = null;
		Boolean auto = null;
		// Starts at index 1, so the first queued entry is never parsed here.
		for (int j = 1; j < pendingCommands.size(); j++) {
			CommandEntry entry = (CommandEntry) pendingCommands.elementAt(j);
			String text = entry.text;
			if (text.startsWith("person")) {
				CombatStats stats = new CombatStats();
				// Characters 7 to 9 give the side, which is left when under 100 and right
				// otherwise; the name is the last space-separated word of field 0, and fields 1 to
				// 4 are kind, id, hp and mp.
				int side = Integer.parseInt(text.substring(7, 10));
				String[] array = Logger.split(text, ",");
				int kind = Integer.parseInt(array[1]);
				array[0] = array[0].trim();
				int index = array[0].lastIndexOf(' ');
				String name = array[0].substring(index + 1);
				// set player name
				stats.setName(kind < 10000 && kind != 48 ? name
						: name.substring(1));
				// For kind 48 or kinds of 10000 and above, the name set just before this lost its
				// first character.
				stats.setId(Integer.parseInt(array[2]));
				stats.setHp(Integer.parseInt(array[3]));
				stats.setMp(Integer.parseInt(array[4]));

				// Kinds under 10000 outside the listed exceptions start a new unit; other kinds
				// are attached to the last unit through setLinked, unless no unit exists yet.
				if ((kind < 10000 && kind != 48 && kind != 86
						&& kind != 83 && kind != 80 && kind != 84
						&& kind != 1171) || unit == null) {
					unit = stats;
					if (side < 100) {
						roster.addLeftUnit(stats);
					} else if (side >= 100) {
						roster.addRightUnit(stats);
					}
				} else {
					unit.setLinked(stats);
				}
			} else if (text.startsWith("skill")) {
				String[] array = Logger.split(text, "|");
				for (int i = 1; i < array.length; i++) {
					String item = array[i];
					// Each item ends in a state digit; only 0, 1 and 3 set a state, and the number
					// inside the first [...] becomes the id when both brackets exist.
					char status = item.charAt(item.length() - 1);
					StatusLine skill = new PlayerSkill();
					switch (status) {
					case '0':
						skill.setState(0);
						break;
					case '1':
						skill.setState(1);
						break;
					case '3':
						skill.setState(3);
						break;
					}
					skill.setLabel(extractName(item));
					int idx1 = item.indexOf('[');
					int idx2 = item.indexOf(']', idx1);
					if (idx1 != -1 && idx2 != -1) {
						skill.setId(Integer.parseInt(item.substring(idx1 + 1, idx2)));
					}

					// Skill items go to the left item list, while pet items below go to the right.
					roster.addLeftItem(skill);
				}
			} else if (text.startsWith("pets")) {
				String[] array = Logger.split(text, "|");
				for (int i = 1; i < array.length; i++) {
					String item = array[i];
					char status = item.charAt(item.length() - 1);
					StatusLine skill = new PetTask();
					switch (status) {
					case '0':
						skill.setState(0);
						break;
					case '1':
						skill.setState(1);
						break;
					case '3':
						skill.setState(3);
						break;
					}
					skill.setLabel(extractName(item));
					int idx1 = item.indexOf('[');
					int idx2 = item.indexOf(']', idx1);
					if (idx1 != -1 && idx2 != -1) {
						skill.setId(Integer.parseInt(item.substring(idx1 + 1, idx2)));
					}

					roster.addRightItem(skill);
				}
			} else if (text.startsWith("auto")) {
				// As in prepareFight, j is decremented after removal to keep the scan aligned.
				auto = new Boolean(text.charAt(5) == '1');
				pendingCommands.removeElementAt(j--);
			}
		}
		
		if (auto != null) {
			setAuto(auto.booleanValue());
		}
		
		// 转发战斗数据
		dispatchPlan(roster);
	}

	/**
	 * 通知所有监听器处理战斗数据
	 * @param roster 战斗数据
	 */
	private void dispatchPlan(BattleRoster roster) {
		// A roster within 1000 ms of the last dispatch is discarded, so onEvent keeps the older
		// plan.
		if (lastPlanTime != -1) {
			long duration = System.currentTimeMillis() - lastPlanTime;
			if (duration <= 1000) {
				return;
			}
		}
		lastPlanTime = System.currentTimeMillis();
		
		for (int j = 0; j < listeners.size(); j++) {
			((EventSink) listeners.elementAt(j)).onEvent(roster);
		}
	}

	/**
	 * 处理调试信息
	 * @param text 调试命令字符串
	 * @return 助手命令返回cnt，否则返回当前任务处理后的字符串 */
	public String filterOutput(String text) {
		Logger.log("auxiliary debug: " + text);

		// Example: "auxiliary *set skill=Fire" gives "set skill=Fire" after substring(11) and
		// trim; the client then gets the cnt reply instead of the text.
		if (text != null && text.startsWith("auxiliary") && text.length() > 11) {
			// 立即返回cnt
			runAssistCommand(text.substring(11).trim());
			return "\u001b<r>cnt";
		}
		
		// Other text goes through the current task, and a null label also becomes the cnt reply.
		String label = currentTask.getLabel(text);
		if (label != null) {
			// 显示代码模式仅针对标签做处理
			if (showCode) {
				switch (label.charAt(0)) {
				case '`':
				case '~':
					Logger.show(Logger.translate("【代码显示】"), Logger.highlight(label.substring(1)), messages);
					break;
				case '\u001b':
				case '\u001c':
				case '#':
					break;
				default:
					Logger.show(Logger.translate("【代码显示】"), Logger.highlight(label), messages);
					break;
				}
			}
		} else {
			// <r>命令强制以cnt结束
			return "\u001b<r>cnt";
		}
		return label;
	}

	/**
	 * 执行命令
	 * @param command 以auxiliary开头的命令
	 */
	private void runAssistCommand(String command) {
		Logger.log("助手命令：" + command);

		// Disabling makes the game escape and end the battle before the task updates; enabling
		// only refreshes the task.
		if ("on/off".equals(command)) {
			enabled = !enabled;
			if (enabled) {
				currentTask.refresh();
			} else {
				// 强制结束
				BattleBase.getInstance().onEscape(false);
				BattleBase.getInstance().onEndBattle(false);
				currentTask.update();
			}
		} else if ("showCode".equals(command)) {
			showCode = !showCode;
			Logger.show(showCode ? "打开显示代码" : "关闭显示代码", messages);
		} else if ("setting".equals(command)) {
			showStopHint();
		} else if (command.startsWith("set ")) {
			// "set key=value" splits at the first '='; text without '=' is ignored.
			if (command.length() > 4) {
				String value = command.substring(4);
				int index = value.indexOf('=');
				if (index == -1) {
					return;
				}
				String key = value.substring(0, index);
				value = value.substring(index + 1);
				applySetting(key, value);
			}
		} else if ("tasklist".equals(command)) {
			showTaskList();
		} else if (command.startsWith("task")) {
			if (command.length() < 5) {
				return;
			}
			// The task menu returns "task=Name", and substring(5) yields "Name".
			String title = command.substring(5);
			switchTask(title);
		} else if ("showMenu".equals(command)) {
			messages.addElement(menu);
		} else if ("send".equals(command)) {
			messages.addElement("<input(@)(x:auxiliary *doSend)(50)>输入代码");
		} else if (command.startsWith("doSend")) {
			if (command.length() < 7) {
				return;
			}
			// Everything after "doSend" is queued unchanged, so "doSend look" sends " look" with
			// its leading space.
			String cmd = command.substring(6);
			sendQueue.addElement(cmd);
			Logger.show("发送命令成功", messages);
		} 
	}
	
	/**
	 * 切换任务
	 * @param title 符合条件的任务
	 */
	private void switchTask(String title) {
		// Choosing the current title does nothing, a match while enabled only warns, and an
		// unknown title is ignored.
		if (currentTask.getTitle().equals(title)) {
			return;
		}

		for (int j = 0; j < tasks.size(); j++) {
			TaskView item = (TaskView) tasks.elementAt(j);
			if (item.getTitle().equals(title)) {
				// 如果助手没关闭，不让切换
				if (enabled) {
					Logger.show(Logger.translate("必须先停止助手才能切换任务"), messages);
				} else {
					// The old task leaves the listeners before the new one is appended, so only
					// one task is ever notified.
					listeners.removeElement(currentTask);
					currentTask = item;
					listeners.addElement(currentTask);
					Logger.show("设置" + Logger.translate(currentTask.toString()) + "成功", messages);
				}
				break;
			}
		}		
	}
	
	/**
	 * 显示任务列表
	 */
	private void showTaskList() {
		// Each entry is "|[title]label", with the current one highlighted and marked "{ok}"; a
		// choice comes back as "auxiliary *task=title".
		StringBuffer buffer = new StringBuffer("<menu(g:a)(x:auxiliary *task=)>选择任务");

		for (int j = 0; j < tasks.size(); j++) {
			TaskView item = (TaskView) tasks.elementAt(j);
			boolean current = item.getTitle().equals(currentTask.getTitle());
			buffer.append("|[").append(item.getTitle()).append(']');
			if (current) {
				buffer.append(Logger.highlight(item.toString())).append("{ok}");
			} else {
				buffer.append(item.toString());
			}
		}

		messages.addElement(buffer.toString());
	}
	
	/**
	 * 应用设置
	 * @param key 关键字
	 * @param value 值
	 */
	protected void applySetting(String key, String value) {
		// "setSkill=yes" arms settingSkill and requests the skill list whose reply processInput
		// rewrites; "blood" only posts a question whose buttons send setSkill=yes or no.
		if ("setSkill".equals(key)) {
			if ("yes".equals(value)) {
				settingSkill = true;
				sendQueue.addElement("selspl\ncnt");
			}
		} else if ("blood".equals(key)) {
			StringBuffer buffer = new StringBuffer("<pmg(c:[auxiliary *set setSkill=yes]开启|[auxiliary *set setSkill=no]关闭)>是否现在进行战斗技能设置？战斗中按");
			buffer.append(Logger.translate("9"));
			buffer.append("键切换至手动战斗才会使用技能");

			messages.addElement(buffer.toString());
		} else if ("skill".equals(key)) {
			BattleBase.getInstance().setAttackSkill(value);
			// Clears the flag on both paths: a menu choice, and the no-skill notice handled in
			// processInput.
			settingSkill = false; 
			Logger.show("您设置的人物技能为" + Logger.translate(value), messages);
		}
	}

	/**
	 * 显示提示信息
	 */
	protected void showStopHint() {
		messages.addElement("<pmg>战斗中按" + Logger.translate("5") + "键停止助手");
	}

	/**
	 * 返回助手状态
	 * @return 助手状态
	 */
	public final boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Keeps the latest roster from dispatchPlan so that later onBatch calls can update its units.
	 */
	public final void onEvent(BattleRoster roster) {
		super.onEvent(roster);
		if (roster != null) {
			Logger.log(roster);
		}
		this.plan = roster;
	}
	
	public final void onBatch(Vector items, Boolean auto, boolean endBatch) {
		super.onBatch(items, auto, endBatch);
		// Batches are ignored until a roster arrives; afterwards each unit on both sides applies
		// the batch through CombatStats.update.
		if (plan == null) {
			return;
		}
		String text = "effect\n" + plan.toString();
		Logger.log(text);
		if (plan != null) {
			for (int j = 0; j < plan.getLeftUnits().size(); j++) {
				CombatStats playerStatus = (CombatStats) plan.getLeftUnits()
						.elementAt(j);
				playerStatus.update(items);
			}
			for (int j = 0; j < plan.getRightUnits().size(); j++) {
				CombatStats playerStatus = (CombatStats) plan.getRightUnits()
						.elementAt(j);
				playerStatus.update(items);
			}
		}
	}
	
	/**
	 * 保存配置
	 */
	protected final void saveConfig() {
		// Overwrites the existing "config" record when found and creates it otherwise; the
		// constructor reads that record back.
		try {
			ConfigStore store = ConfigStore.get();
			if (store != null) {
				if (store.find("config") != -1) {
					store.save(BattleBase.getInstance(), "config", "config"); 
				} else {
					store.save(BattleBase.getInstance(), "config");
				}
			}
			Logger.show(Logger.highlight("保存配置成功"), messages);
		} catch (IOException ex) {
			Logger.show(Logger.translate("保存配置失败"), messages);
		}
	}
}
