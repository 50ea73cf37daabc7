/*
 * Runs the login and character front end as a state machine kept in state. State 0 is the cover
 * menu, 60 picks a gender for a new character, 80 lists existing characters, and 90 offers enter
 * or delete for one of them. States -2 and 110 wait after a command has been sent. handleKey moves
 * between states and sends commands through GameCanvas, while handleMessages consumes queued
 * replies and advances the flow, for example opening state 80 when the role list arrives. The
 * cover choice stays in selection and later decides what confirming the settings page does.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartScreen implements Screen2
{
  private int state;
  private Image coverImage;
  private Image cover2Image;
  private Image cursorImage;
  private Image quickImage;
  /**
   * Cursor index whose range depends on state: 0-5 on the cover, 0-1 for the gender or action
   * choice, and 0 to roleCount-1 in the list.
   */
  private int selection;
  /**
   * Three glyph slots. In the gender screen slots 0 and 1 hold the two choices; in the list, slot
   * i matches roleEntries[i].
   */
  private Glyph[] roles;
  /**
   * Raw tokens of the role list message. A null slot marks the row for creating a new role.
   */
  private String[] roleEntries;
  /**
   * Selectable list rows: the stored roles plus one empty row, capped at three.
   */
  private int roleCount;
  private int selectedIndex;
  /**
   * Name of the chosen gender glyph, later joined with the typed name in the create command.
   */
  private String selectedName;
  private String pendingName;
  /**
   * Last role list message, kept so the back key in the gender screen can rebuild the list.
   */
  private String roleListData;
  private String[] genderNames = {"女性", "男性"};
  /**
   * Set from the length of the create reply. When true, confirming a gender sends the glyph name
   * at once instead of asking for a character name.
   */
  private boolean hasCharacter;


//功能: 初始化启动器
    public StartScreen()
    {
        this.coverImage = GameCanvas.loadEncryptedImage("cover");
        this.cover2Image = GameCanvas.loadEncryptedImage("cover2");
        this.cursorImage = GameCanvas.loadEncryptedImage("zhuan");
        String usr;
        // quickImage is loaded only when a stored usr setting exists whose first character is not
        // code 31. Whether it exists later decides if credentials appear in the settings page and
        // if the marker appears on the cover.
        if((usr = GameCanvas.getSetting("usr")) != null)
        {
            if(usr.charAt(0) != 31)
                this.quickImage = GameCanvas.loadEncryptedImage("quick");
        }
        this.roles = new Glyph[3];
    }

//功能: 处理按键控制
    public final int handleKey(int p_key)
    {
        // -1000 is passed straight back. Every other path also returns -1000, so the return value
        // carries no per-key result.
        if(p_key == -1000)
            return -1000;
        int gameAction = GameCanvas.instance.getGameAction(p_key);
        switch(this.state)
        {
        case 0:
        {
            // The six cover entries wrap: UP from 0 goes to 5, and DOWN from 5 goes back to 0.
            if(gameAction == Canvas.LEFT || gameAction == Canvas.UP)
            {
                this.selection--;
                if(this.selection < 0)
                    this.selection = 5;
            }
            else
                if(gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN)
                {
                    this.selection++;
                    if(this.selection > 5)
                        this.selection = 0;
                }
                else
                    if(gameAction == Canvas.FIRE || p_key == -6)
                    {
                        // Entries 0-2 all lead to the same settings page. Which one was chosen is
                        // read again from selection when the setted message arrives.
                        if(this.selection < 3)
                        {
                            // On a platform reporting j2me, the network test is skipped and
                            // getVersion is called with a fixed argument.
                            if("j2me".equals(System.getProperty("microedition.platform")))
                            {
                                GameCanvas.getVersion("simulator");
                            }
                            else
                                if(GameCanvas.getSetting("ua_finish") == null)
                                {
                                    int mode = -1;
                                    String gid = GameCanvas.getVersion(null);
                                    GameCanvas.instance.setTokenSource(gid, 0, ".");
                                    int tokenCount = 0;
                                    // The version string is split on dots, and the loop stops at
                                    // the fifth token. With fewer tokens gid ends null and
                                    // tokenCount stays below 5, so the short-circuit keeps length
                                    // from being called on null.
                                    while((gid = GameCanvas.instance.nextToken()) != null)
                                        if(++tokenCount == 5) break;
                                    // A fifth token longer than ten characters that begins with 1
                                    // sets mode -2, which skips the network test.
                                    if(tokenCount == 5 && gid.length() > 10 && gid.startsWith("1"))
                                        mode = -2;
                                    if(mode == -1)
                                    {
                                        // The ua_ed0 check runs last, so it takes priority. With
                                        // neither flag stored, mode is 0; with only ua_ed0 stored,
                                        // mode is 1; with both stored, mode stays -1 and no test
                                        // runs.
                                        if(GameCanvas.getSetting("ua_ed1") == null)
                                            mode = 1;
                                        if(GameCanvas.getSetting("ua_ed0") == null)
                                            mode = 0;
                                    }
                                    if(mode >= 0)
                                    {//首次启动需要网络测试
                                        // The scene view is deactivated and emptied before the
                                        // test page opens. The method then returns without calling
                                        // showSettings, which handleMessages calls when a
                                        // <r>finish_getua message arrives.
                                        GameCanvas.sceneView.active = false;
                                        GameCanvas.sceneView.screens.removeAllElements();
                                        GameCanvas.sceneView.openPage("<pmg(i)(c:[\u001baa]确定|)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续30秒。\u001a   {:-)}请耐心等待。");
                                        NetworkTest.start(mode, null);
                                        GameCanvas.loadingState = 1;
                                        return -1000;
                                    }
                                }
                            this.showSettings();
                        }
                        else
                            {
                                if(this.selection == 3)
                                {//网络设置
                                    // The network menu preselects the current settingLevel. It
                                    // numbers its four rows 0-3 in the same order showSettings
                                    // uses to name the level.
                                    String menu = "<menu(bg)(sel:" + GameCanvas.settingLevel + ")(x:\u001b<setting)>\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
                                    String[] networkNames = {"网络A", "网络B", "高速1", "高速2"};
                                    for(int n = 0; n < networkNames.length; n++)
                                        menu = menu + "|[" + n + "]\u001b9" + networkNames[n];
                                    GameCanvas.sceneView.showPage(menu);
                                    return -1000;
                                }
                                else
                                {
                                    if(this.selection == 4)
                                    {//帮助信息
                                        // The help resource is decoded in place with a key equal
                                        // to its length truncated to a byte, then shown as UTF-8.
                                        // A failure inside the try only prints a stack trace.
                                        byte[] helpData = GameCanvas.readResource("/csys/help.dat");
                                        GameCanvas.decodeWithKey(helpData, (byte)helpData.length);
                                        try
                                        {
                                            GameCanvas.sceneView.showPage("<pmg(i)(c:[\u001b ]确定|)>帮助信息\u001d" + new String(helpData, "UTF-8"));
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else
                                        if(this.selection == 5)
                                            GameCanvas.midlet.notifyDestroyed();
                                }
                            }
                    }
        }
        break;
        case 60:
        {// 设置性别
            // UP or DOWN flips between the two gender rows.
            if(gameAction != Canvas.UP && gameAction != Canvas.DOWN)
            {
                // Key code -6 confirms like FIRE. Code -7 goes back to the role list, but only
                // when a list message was received earlier.
                if(p_key != -6 && gameAction != Canvas.FIRE)
                {
                    if(p_key == -7 && this.roleListData != null)
                        this.loadRoleList(this.roleListData);
                }
                else
                    {
                        // roles[selection] must be filled here, and startCreate fills slots 0 and
                        // 1 before this state is entered.
                        this.selectedName = this.roles[this.selection].name;
                        // With hasCharacter set, the glyph name is sent and loading starts.
                        // Otherwise a name input is requested, and the <name branch of
                        // handleMessages finishes creation using selectedName.
                        if(this.hasCharacter)
                        {
                            GameCanvas.sendCommand(this.selectedName);
                            GameCanvas.loadingState = 1;
                        }
                        else
                            GameCanvas.sendCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                    }
            }
            else
                this.selection = 1 - this.selection;
        }
        break;
        case 80:
        {//角色列表
            // List rows wrap within roleCount, which includes the empty new-role row when fewer
            // than three roles exist.
            if(gameAction == Canvas.UP)
            {
                this.selection--;
                if(this.selection < 0)
                    this.selection = this.roleCount - 1;
            }
            else
                if(gameAction == Canvas.DOWN)
                {
                    this.selection++;
                    if(this.selection >= this.roleCount)
                        this.selection = 0;
                }
                else
                    if(p_key != -6 && gameAction != Canvas.FIRE)
                    {
                        if(p_key == -7)
                        {
                            // Going back clears the session key and counter before returning to
                            // the cover.
                            GameCanvas.sessionKey = "";
                            GameCanvas.sessionCounter = 0;
                            this.state = 0;
                        }
                    }
                    else
                        if(this.roleEntries[this.selection] == null)
                            this.startCreate();
                        else
                        {
                            // An existing role is remembered, and the action screen opens with
                            // Enter preselected. The null extra row starts creation instead.
                            this.selectedIndex = this.selection;
                            this.state = 90;
                            this.selection = 0;
                        }
        }
        break;
        case 90:
        {
            if(gameAction == Canvas.UP || gameAction == Canvas.DOWN)
            {
                this.selection = this.selection == 0 ? 1 : 0;
            }
            else
                if(p_key == -6 || gameAction == Canvas.FIRE)
                {
                    if(this.selection == 0)
                    {
                        // Commands use 1-based slot numbers, so selectedIndex 0 sends sel 1 or del
                        // 1.
                        GameCanvas.sendCommand("sel " + (this.selectedIndex + 1));
                        GameCanvas.loadingState = 1;
                    }
                    else
                    {
                        GameCanvas.sendCommand("del " + (this.selectedIndex + 1));
                        GameCanvas.loadingState = 1;
                    }
                    // State -2 has no key case, so keys do nothing here while draw keeps showing
                    // the action screen.
                    this.state = -2;
                }
                else
                    if(p_key == -7)
                    {
                        this.state = 80;
                        this.selection = 0;
                    }
        }
        break;
        }
        return -1000;
    }

//功能: 处理消息
    public final byte handleMessages(Vector p_messages)
    {
        boolean isProcessed;
        // Only String elements are examined. Array elements are never removed and stay in the
        // vector.
        for(int i = 0;i < p_messages.size();i++)
        {
            isProcessed = false;
            if(!p_messages.elementAt(i).getClass().isArray())
            {
                String msg = (String)p_messages.elementAt(i);
                // setted acts on the cover choice still held in selection: 0 queues the stored
                // borough setting, 1 builds a login input, and 2 starts a PageLoader on a fixed
                // address.
                if(msg.startsWith("setted"))
                {
                    if(this.selection == 0)
                        GameCanvas.messages.addElement(GameCanvas.getSetting("borough"));
                    else
                        if(this.selection == 1)
                        {
                            String inputStr = "<input2(x:\u001b<logon)(t:请输入)(24-0)(24-1)>您的帐号";
                            String usrName = GameCanvas.getSetting("usr");
                            String pwd = GameCanvas.getSetting("pwd");

                            // Stored account and password are prefilled only when a usr setting
                            // exists and does not start with code 31. Otherwise only the password
                            // label is appended.
                            if(usrName != null)
                            {
                                if(usrName.charAt(0) != 31)
                                    inputStr = inputStr + "\u001d" + usrName + "\u001e您的密码\u001d" + pwd;
                                else
                                    inputStr = inputStr + "\u001e您的密码";
                            }
                            else
                                inputStr = inputStr + "\u001e您的密码";
                            inputStr = inputStr + "\u001f如果输入不完整，将返回封面";
                            GameCanvas.messages.addElement(inputStr);
                        }
                        else
                            if(this.selection == 2)
                            {
                                Vector urls = new Vector();
                                urls.addElement("http://portal.example");
                                new PageLoader(urls, null, 0, 0L);
                            }
    
                    isProcessed = true;
                }
                else
                    if(msg.startsWith("<logon"))
                    {
                        // The reply is <logon, then the account, a code 30 separator, then the
                        // password. For example, <logon followed by abc, the separator and xyz
                        // yields account abc and password xyz.
                        int separator = msg.indexOf(30);
                        String account = msg.substring(6, separator);
                        String password = msg.substring(separator + 1);
                        // Both parts must be non-empty to be stored and to move on to the borough
                        // setting. Otherwise the cover menu returns.
                        if(account.length() != 0 && password.length() != 0)
                        {
                            GameCanvas.putSetting("usr", account);
                            GameCanvas.putSetting("pwd", password);
                            GameCanvas.messages.addElement(GameCanvas.getSetting("borough"));
                        }
                        else
                            this.state = 0;
                        isProcessed = true;
                    }
                    else
                        if(msg.startsWith("<r>charset"))
                        {
                            // A role list reply resets the cursor, fills the list, switches to
                            // state 80 and sets loadingState to -1.
                            this.selection = 0;
                            this.loadRoleList(msg);
                            GameCanvas.loadingState = -1;
                            isProcessed = true;
                        }
                        else
                            if(msg.startsWith("<r>finish_getua"))
                            {
                                this.showSettings();
                                isProcessed = true;
                            }
                            else
                                if(msg.startsWith("<r>create"))
                                {
                                    this.startCreate();
                                    GameCanvas.loadingState = -1;
                                    // <r>create is nine characters, so hasCharacter is true only
                                    // when at least two more characters follow it.
                                    this.hasCharacter = msg.length() > 10;
                                    isProcessed = true;
                                }
                                else
                                    if(msg.startsWith("<name"))
                                    {
                                        // <name is five characters, and the text after it is the
                                        // typed name. A non-empty name is sent as
                                        // <create>selectedName:name and the screen waits in state
                                        // 110. An empty name restarts the gender choice.
                                        if(msg.length() > 5)
                                        {
                                            this.pendingName = msg.substring(5);
                                            GameCanvas.sendCommand("<create>" + this.selectedName + ":" + this.pendingName);
                                            this.state = 110;
                                            GameCanvas.loadingState = 1;
                                        }
                                        else
                                            this.startCreate();
                                        isProcessed = true;
                                    }
            }
            if(isProcessed)
            {
                if(p_messages.size() > i)
                    p_messages.removeElementAt(i);
                // 已移除当前消息，下一条消息移到了同一位置
                i--;
            }
        }
        
        // Always returns 0, whatever was consumed.
        return 0;
    }

//功能: 显示设置信息
    private void showSettings()
    {
        // The page is queued as a message, not shown directly. Its confirm action carries setted,
        // the prefix that handleMessages reacts to.
        StringBuffer sb = new StringBuffer("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d");
        // Credentials are listed only when quickImage was loaded in the constructor.
        if(quickImage != null)
        {
            sb.append("您当前的用户名是:").append(GameCanvas.getSetting("usr"));
            sb.append("\u001a").append("您当前的密码是:").append(GameCanvas.getSetting("pwd"));
            sb.append("\u001a");
        }
        // settingLevel indexes a four-name array, so it must be 0-3.
        sb.append("您当前的连接方式是:").append(new String[] {"网络A", "网络B", "高速1", "高速2"}[GameCanvas.settingLevel]);
        sb.append("，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。");
        GameCanvas.messages.addElement(sb.toString());
    }

//功能: 添加角色
    private void addRole(String id)
    {
        // The glyph goes into the first empty slot of roles. When all three slots are filled it is
        // not stored.
        Glyph glyph = GameCanvas.loadChunk(id);
        for(int i = 0;i < this.roles.length;i++)
        {
            if(this.roles[i] == null)
            {
                this.roles[i] = glyph;
                return;
            }
        }
    }

//功能: 开始创建角色
    private void startCreate()
    {
        // A fresh array puts glyph 54 in slot 0 and glyph 53 in slot 1. draw labels those slots
        // with genderNames[0] and genderNames[1].
        this.roles = new Glyph[3];
        addRole("54");
        addRole("53");
        selection = 0;
        state = 60;
    }

//功能: 加载角色列表
    private void loadRoleList(String data)
    {
        this.roleListData = data;
        this.roleEntries = new String[3];
        this.roles = new Glyph[3];
        int i = 0;
        // Tokens are read from offset 11 with the delimiter string. In each token the glyph id
        // lies between position 3 and the first colon, and draw shows the text after the colon as
        // the name.
        GameCanvas.instance.setTokenSource(data, 11, "|[");
        String token;
        while((token = GameCanvas.instance.nextToken()) != null)
        {
            this.roleEntries[i] = token;
            addRole(token.substring(3, token.indexOf(":")));
            i++;
        }
        // One extra row is offered for a new role unless three already exist. Two tokens give
        // roleCount 3 with row 2 empty; no tokens give roleCount 1.
        if(i >= 3)
            this.roleCount = 3;
        else
            this.roleCount = i + 1;
        selection = 0;
        state = 80;
    }

//功能: 绘制高亮
    private static void drawHighlight(Graphics g,int p_x,int p_y,int p_width,int p_color)
    {
        // The clip stays narrowed to this row after return, so text drawn next must fall inside
        // the same box.
        g.setClip(p_x, p_y, p_width, GameCanvas.fontHeight);
        g.setColor(p_color);
        g.fillRoundRect(p_x, p_y, p_width, GameCanvas.fontHeight, 3, 3);
    }

//功能: 绘制启动器
    public final void draw(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(this.state == 0)
        {//绘制封面
            g.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int offset;
            if(this.quickImage != null)
                g.drawImage(this.quickImage, 140, 189, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 183, 93, 29);
            // cover2 holds two 29-pixel frames stacked vertically. frameCount/2%2 switches between
            // them every two ticks: ticks 0-1 show the upper frame and ticks 2-3 the lower one.
            g.drawImage(this.cover2Image, 0, 183 - 29 * (GameCanvas.frameCount / 2 % 2), Graphics.TOP | Graphics.LEFT);
            g.setClip(96, 184 + 21 * this.selection, 17, 24);
            // The cursor cell is offset plus the parity of frameCount, giving cells 0, 1, 0, 2
            // over ticks 0-3. Each 17-pixel cell is exposed by the clip at the selected row.
            offset = GameCanvas.frameCount % 4 / 3;
            g.drawImage(this.cursorImage, 96 - 17 * (offset + (GameCanvas.frameCount & 1)), 184 + 21 * this.selection, Graphics.TOP | Graphics.LEFT);
            // The cover returns early, so no soft keys are drawn on it.
            return;
        }
        else
        {
            GameCanvas.drawTiledBackground(g);
            int centerX;
            if(this.state == 60)
            {//绘制性别选择界面
                GameCanvas.drawColoredText(g, 0, 0, "选择角色性别：", 16777215, Graphics.TOP | Graphics.LEFT);
                centerX = GameCanvas.screenWidth / 4;
                for(int i = 0;i < 2;i++)
                {
                    // Rows start a third of the way down the screen and are 40 pixels apart. The
                    // label and highlight sit 20 pixels above the glyph's y.
                    int y = GameCanvas.screenHeight / 3 + i * 40;
                    if(i == this.selection)
                    {
                        this.roles[i].drawFrame(g, centerX, y, 1, GameCanvas.frameCount);
                        drawHighlight(g, centerX + 24, y - 20, GameCanvas.okButtonWidth + 32, 14203043);
                    }
                    else
                        this.roles[i].drawFrame(g, centerX, y, 0, GameCanvas.frameCount);
                    GameCanvas.drawColoredText(g, centerX + 40, y - 20, this.genderNames[i], 16777215, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                String createText;
                if(this.state == 80)
                {
                    int i;
                    // Rows are 50 pixels apart. Glyphs are drawn at y 78+50i and names at 56+50i,
                    // centred in a box okButtonWidth*3 wide that starts at x 92.
                    for(i = 0;i < 3;i++)
                    {
                        String roleEntry = this.roleEntries[i];
                        // A null entry ends the list and leaves i at the first empty slot.
                        if(roleEntry == null)
                            break;
                        String name = roleEntry.substring(roleEntry.indexOf(":") + 1);
                        this.roles[i].drawFrame(g, 70, i * 50 + 78, i == this.selection ? 1 : 0, GameCanvas.frameCount);
                        if(i == this.selection)
                            drawHighlight(g, 92, i * 50 + 56, GameCanvas.okButtonWidth * 3, 14203043);
                        GameCanvas.drawColoredText(g, 92 + (GameCanvas.okButtonWidth * 3 - GameCanvas.font.stringWidth(name)) / 2, i * 50 + 56, name, 16777215, Graphics.TOP | Graphics.LEFT);
                    }
                    // The create row takes that first empty index, which is the same null row the
                    // key handler treats as create.
                    if(i < 3)
                    {// 还有空位时显示新建角色
                        createText = "【新建角色】";
                        if(this.selection == i)
                            drawHighlight(g, 92, i * 50 + 56, GameCanvas.okButtonWidth * 3, 14203043);
                        GameCanvas.drawColoredText(g, 92 + (GameCanvas.okButtonWidth * 3 - GameCanvas.font.stringWidth(createText)) / 2, i * 50 + 56, createText, 16777215, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    if(this.state == 90 || this.state == -2)
                    {//绘制角色操作界面
                        // State -2 reuses this screen while a sel or del command is pending.
                        this.roles[this.selectedIndex].drawFrame(g, 115, 80, 1, GameCanvas.frameCount);
                        // centerX works out to 123 minus okButtonWidth. The highlight moves 20
                        // pixels per selection to cover Enter at y 90 or Delete at y 110.
                        centerX = 88 - GameCanvas.okButtonWidth + 35;
                        drawHighlight(g, centerX - 12, 90 + 20 * this.selection, (GameCanvas.okButtonWidth << 1) + 24, 14203043);
                        GameCanvas.drawColoredText(g, centerX, 90, "进入游戏", 16777215, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.drawColoredText(g, centerX, 110, "删除角色", 16777215, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                        if(this.state == 110)
                        {
                            // State 110 redraws the gender rows without the title while the create
                            // command is pending.
                            centerX = GameCanvas.screenWidth / 4;
                            for(int i = 0;i < 2;i++)
                            {
                                int y = GameCanvas.screenHeight / 3 + i * 40;
                                if(i == this.selection)
                                {
                                    this.roles[i].drawFrame(g, centerX, y, 1, GameCanvas.frameCount);
                                    drawHighlight(g, centerX + 24, y - 20, GameCanvas.okButtonWidth + 32, 14203043);
                                }
                                else
                                    this.roles[i].drawFrame(g, centerX, y, 0, GameCanvas.frameCount);
                                GameCanvas.drawColoredText(g, centerX + 40, y - 20, this.genderNames[i], 16777215, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                }
            }
        }
        // Soft key labels are drawn for every state except the cover.
        GameCanvas.drawSoftKeys(g, "确定", "返回", false);
    }
}
