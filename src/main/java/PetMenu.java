/*
 * Extends the auxiliary module with two extra tasks and pet-skill selection. The "skill" setting
 * raises bSkillReply and sends "petcmd 7". While that flag is up, processInput turns the reply
 * into a skill menu, or handles the no-pet and appointment replies. Picking a skill arrives as the
 * "petSkill" setting, which stores it in the battle instance and saves the config. After base
 * processing, a fixed extra item is appended to the cached main menu.
 */
import java.util.Vector;

/**
 * <p>标题: PetMenu</p>
 * <p>描述: 宠物功能菜单类</p>
 */
public final class PetMenu extends AuxiliaryBase implements GameContext {
  /**
   * Static, so every PetMenu instance shares it. getGame fills it, and processInput and
   * showStopHint dereference it, so getGame must run first.
   */
  private static PetSettings settings = null;
  /**
   * Set while a skill query is outstanding. It is cleared by the no-pet reply, the skill-list
   * reply or choosing a skill.
   */
  private boolean bSkillReply = false;

  public PetMenu(Vector sendQueue, Vector messages) {
    super(sendQueue, messages);
    tasks.addElement(new FlyTask(this, sendQueue, messages));
    tasks.addElement(new HdTask(this, sendQueue, messages));
  }

  protected final String getModuleName() {
    return super.getModuleName() + "hzw";
  }

  public final byte processInput(Vector messages) {
    if (bSkillReply) {
      for (int i = 0; i < messages.size(); ++i) {
        Object obj;
        if ((obj = messages.elementAt(i)) instanceof String) {
          String data = (String) obj;
          if (data.startsWith(
              "<pmg(g:y)>你还是新手，暂时还没有副官")
              ) {
            // No pet yet: the notice is rewritten as a plain message, and the skill falls back to
            // "普通攻击" through applySetting, which also saves the config.
            bSkillReply = false;
            messages.setElementAt(
                "<msg>你还是新手，暂时还没有副官", i);
            applySetting("petSkill", "普通攻击");
            break;
          }
          else if ( (data.indexOf("任命中") != -1) && data.startsWith("<menu(x:~)")) {
            messages.removeElementAt(i);
            sendQueue.addElement("0 s\ncnt");
            break;
          }
          else if (data.startsWith("<pmg>") && data.indexOf("的技能\u001a") != -1) {
            int indexL = 0, indexR = 0;
            String pet = data, skill;
            Vector skills = new Vector();
            // The basic attack is always the first entry, so the menu has at least one choice.
            skills.addElement("普通攻击");
            // 解析技能列表
            while ((indexL = pet.indexOf('\u001a')) != -1 &&
                   (indexR = pet.indexOf('\u001a', indexL + 1)) != -1 &&
                   indexL + 1 < indexR) {
              skill = pet.substring(indexL + 1, indexR);
              if (skill.startsWith("\u001b"))
                skill = skill.substring(2);
              if (skill.endsWith("\u001ba"))
                skill = skill.substring(0, skill.length() - 2);
              if (!skill.startsWith("天赋"))
                skills.addElement(skill);
              pet = pet.substring(indexR + 1);
            }
            bSkillReply = false;
            messages.removeElementAt(i);
            StringBuffer buf = new StringBuffer(
                "<menu(g:a)(x:auxiliary *set petSkill=)>");
            buf.append(Logger.emphasize("选择副官技能"));
            for (int j = 0; j < skills.size(); ++j) {
              // An entry is checked when it equals the stored skill. If no skill is stored, the
              // first entry is checked. A stored name absent from the list checks nothing.
              boolean checked = skills.elementAt(j).equals(settings.getPetSkill()) ||
                  (settings.getPetSkill().length() < 1 && j == 0);
              buf.append('|');
              buf.append('[');
              buf.append(skills.elementAt(j));
              buf.append(']');
              // The first entry is shown plain and every other entry is highlighted. A checked
              // later entry is emphasized instead, and any checked entry gets "{ok}".
              buf.append(j <= 0 ?
                            checked ? (String) skills.elementAt(j) + "{ok}":
                            (String) skills.elementAt(j):
                            (checked ? Logger.emphasize( (String) skills.elementAt(j)) + "{ok}" :
                            Logger.highlight( (String) skills.elementAt(j))));
            }
            messages.addElement(buf.toString());
          }
        }
      }
    }
    // The base class runs after the pet handling, so it sees the list as rewritten above.
    byte result = super.processInput(messages);
    for (int i = 0; i < messages.size(); ++i) {
      Object obj;
      if ( (obj = messages.elementAt(i)) instanceof String) {
        String data = (String) obj;
        if (data.startsWith("<cache>0st:<menu(g:a)>") &&
            !data.endsWith(GameContext.EXTRA_MENU_ITEM)) {
          StringBuffer cache = new StringBuffer(data);
          cache.append('|');
          cache.append(GameContext.EXTRA_MENU_ITEM);
          messages.setElementAt(cache.toString(), i);
          break;
        }
      }
    }
    return result;
  }

  public final String filterOutput(String message) {
    return super.filterOutput(message);
  }

  protected final void showStopHint() {
    super.showStopHint();
    // Offers on/off links for silver-coin healing and shows the current autoHeal state.
    messages.addElement("<pmg(c:[auxiliary *set blood=on]开启|[auxiliary *set blood=off]关闭)>"
                        + "是否开启" + Logger.highlight("银币补血") +
                        "，银币补血将补满你和副官的生命和精力，" +
                        "当前状态为：" + (settings.isAutoHeal() ? Logger.highlight("开启") : Logger.emphasize("关闭")));
  }

  protected final void applySetting(String setting, String param) {
    // The base class handles every key first. Only "blood", "skill" and "petSkill" get
    // pet-specific handling here.
    super.applySetting(setting, param);
    if ("blood".equals(setting)) {
      settings.setAutoHeal("on".equals(param));
    }
    else if ("skill".equals(setting)) {
      bSkillReply = true;
      sendQueue.addElement("petcmd 7");
    }
    else if ("petSkill".equals(setting)) {
      BattleBase.getInstance().setPetSkill(param);
      bSkillReply = false;
      Logger.addMessage("您设置的副官技能为" + Logger.emphasize(param), messages);
      saveConfig();
    }
  }

  /** 助手是否已开启 */
  public final boolean isRunning() {
    return isEnabled();
  }

  /** 助手已开启，人物在地图上且没有等待中的请求 */
  public final boolean isReady() {
    // Ready means enabled, on a map panel, with negative loadingState, not busy and no queued
    // commands.
    return isEnabled() && GameCanvas.panel instanceof GameMap && GameCanvas.loadingState < 0
        && !GameCanvas.busy && GameCanvas.commands.isEmpty();
  }

  protected final BattleBase getGame() {
    // Prefers the live BattleBase instance, cast to PetSettings. Only when none exists and
    // settings is still null does it create one, which is then reused through the static field.
    if (BattleBase.getInstance() != null)
      settings = (PetSettings)BattleBase.getInstance();
    if (settings == null)
      settings = new PetSettings(sendQueue);
    return settings;
  }
}
