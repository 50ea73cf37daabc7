/*
 * Keeps one conversation per player name, each a SaveData holding rows of id, text and read flag,
 * loads them all from the "imkop" record store when constructed, and writes each changed
 * conversation back. handleCommand dispatches on the "<im..." prefix of command strings: it opens
 * the conversation menu, shows one conversation, sends a reply, deletes one or all conversations,
 * and passes incoming messages to parseMessage. mode, chatForm and currentRecord tie these
 * together. A look action sets currentRecord and opens chatForm in mode 2, and later replies and
 * incoming messages for that player are appended to that form. unreadCount totals the unread
 * counts of all conversations and is adjusted on each view, delete and arrival.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class PrivateChatManager implements Screen2 {
    /**
     * One SaveData per player name, matched on its title, in load order followed by the order in
     * which new players first appear.
     */
    private Vector conversations;
    /**
     * Highest message id seen in loaded records or in parsed messages.
     */
    public long maxId;
    /**
     * Lowest id seen. Local replies take minId - 1, so their ids are negative and cannot collide
     * with the server's ids.
     */
    private long minId;
    /**
     * showMenu recomputes this as the sum of every conversation's count; other paths change it by
     * the same amount they change a count.
     */
    public int unreadCount;
    private Menu menuForm;
    private Menu chatForm;
    /**
     * Conversation opened by the last look action; a sent reply is added to it, and showMenu
     * resets it to null.
     */
    private SaveData currentRecord;

    /**
     * 0 idle, 1 conversation menu shown, 2 one conversation shown, 3 waiting for reply text;
     * parseMessage uses 1 and 2 to decide what to refresh.
     */
    public byte mode;


    /**
     * Loading runs at construction, so the list is ready before any command; if the store fails,
     * the list keeps whatever was read before the failure.
     */
    public PrivateChatManager() {
        loadRecords();
    }

    @Override
    public final void draw(Graphics g) {

    }

    @Override
    public final int handleKey(int keyCode) {
        return 0;
    }

    @Override
    public final byte handleMessages(Vector messages) {
        return 0;
    }

    /**
     * Returns 1 when the command starts with one of the handled prefixes and 0 otherwise, so the
     * caller can pass other commands on.
     */
    public final byte handleCommand(String command) {
        if (command.startsWith("<imshow")) {
            GameCanvas.sceneView.windowMode = 2;
            if (!showMenu()) {
                GameCanvas.sceneView.windowMode = 0;
            }
            GameCanvas.loadingState = -1;

            return 1;
        } else if (command.startsWith("<imold")) {
            return parseMessage(command, false);
        } else if (command.startsWith("<imAcc ")) {// <imAcc PlayerName action>
            int idIndex;
            if ((idIndex = command.indexOf(" ", 7)) < 0) {
                mode = 0;
                GameCanvas.sceneView.windowMode = 0;
                return 1;
            }
            if (command.startsWith("look", idIndex + 1)) {//查看消息
                chatForm = new Menu(7);
                chatForm.mode = -1;
                mode = 2;
                String playerName = command.substring(7, idIndex);
                // The header's buttons send "<imMsg " plus the name and 1 for reply or 0 for back;
                // each row's text is followed by a 0x1A separator.
                StringBuffer thisConversationContent = new StringBuffer("<qmsg(x:\u001b<imMsg " + playerName + ")(c:[1]回复|[0]返回)>");// Append conversation contents of with this player.
                for (int i = 0; i < conversations.size(); i++) {
                    SaveData savedRecord = (SaveData) conversations.elementAt(i);
                    if (playerName.equals(savedRecord.title)) {
                        // Subtracting this conversation's count keeps unreadCount equal to the sum
                        // of counts once the rows are marked read; the store is written only when
                        // something was unread.
                        unreadCount -= savedRecord.count;
                        for (int y = 0; y < savedRecord.rows.size(); y++) {
                            String[] entry = (String[]) savedRecord.rows.elementAt(y);
                            thisConversationContent.append(entry[1]);
                            thisConversationContent.append("\u001a");

                            if ("1".equals(entry[2])) {
                                entry[2] = "0";// Mark as read
                            }
                        }

                        if (savedRecord.count > 0) {
                            savedRecord.count = 0;
                            this.saveRecord(savedRecord);// Save read status.
                        }
                        // If no conversation has this name, the form shows only the header and
                        // currentRecord keeps its previous value.
                        this.currentRecord = savedRecord;
                        break;
                    }
                }
                String conversationStr = thisConversationContent.toString();// Show them.
                GameCanvas.sceneView.updateForm(chatForm, conversationStr, true);
                return 1;
            } else if (command.startsWith("info", idIndex + 1)) {
                // info, photo and fnd forward the whole command, without its leading '<', to the
                // server behind a fixed prefix.
                GameCanvas.sendCommand("~\u0016xx" + command.substring(1));
            } else if (command.startsWith("photo", idIndex + 1)) {
                GameCanvas.sendCommand("~\u0016xx" + command.substring(1));
            } else if (command.startsWith("fnd", idIndex + 1)) {
                GameCanvas.sendCommand("~\u0016xx" + command.substring(1));
            } else if (command.startsWith("dsel", idIndex + 1)) {
                // Takes the name up to the last space rather than up to idIndex; for "<imAcc Bob
                // dsel" both are 10.
                String playerName = command.substring(7, command.lastIndexOf(' '));
                for (int i = 0; i < conversations.size(); i++) {
                    SaveData savedRecord = (SaveData) conversations.elementAt(i);
                    if (playerName.equals(savedRecord.title)) {
                        unreadCount -= savedRecord.count;
                        // The record leaves both the store and the list, and the menu is rebuilt
                        // so its entry disappears; an unknown name changes nothing.
                        deleteRecord(savedRecord);
                        conversations.removeElement(savedRecord);
                        showMenu();
                        return 1;
                    }
                }
            } else if (command.startsWith("dall", idIndex + 1)) {
                // Deletion waits for confirmation: the dialog's buttons send "<imSure1" or
                // "<imSure0", handled in the next branch.
                GameCanvas.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
            } else if (command.startsWith("flist", idIndex + 1)) {
                mode = 0;
                GameCanvas.sendCommand("\u001Cxy_flist");
            }
            return 1;
        } else if (command.startsWith("<imSure")) {// <imSure1> or <imSure0>
            // Index 7 is the character right after "<imSure". Confirming drops the whole store,
            // and the next openRecordStore with create set to true starts an empty one.
            if (command.charAt(7) == '1') {
                deleteRecord(null);// Clear record store.
                conversations.removeAllElements();
                GameCanvas.sceneView.windowMode = 1;
                mode = 0;
                unreadCount = 0;
            } else {
                this.showMenu();
            }
            return 1;
        } else if (command.startsWith("<imMsg ")) { // <imMsg PLAYER_NAME followed by 1 (reply) or 0 (back)>
            // The last character is the button digit: "<imMsg Bob1" gives the name "Bob" and asks
            // for reply text, while "<imMsg Bob0" returns to the menu.
            if (command.charAt(command.length() - 1) == '0') {
                this.showMenu();
            } else {
                String playerName = command.substring(7, command.length() - 1);
                // The entered text comes back as "<im Bob say " followed by the text, which the
                // next branch handles.
                String newMsgTo = "<input(@)(64)(x:\u001b<im " + playerName + " say )>你要说什么？(空输入返回)";// <input(@)(64)(x:command)>你要说什么？(空输入返回)
                GameCanvas.messages.addElement(newMsgTo);
                mode = 3;
            }
            return 1;
        } else if (command.startsWith("<im ")) {// <im PlayerName say content>
            int startIndex;
            // The reply is sent only when text follows " say ". In "<im Bob say hi" the marker is
            // at 7 and 7 < 14 - 5 holds; in "<im Bob say " the test 7 < 7 fails, and the existing
            // chat form is shown again instead.
            if ((startIndex = command.indexOf(" say ")) > 0) {
                if (startIndex < command.length() - 5) {
                    // Sends the command without its '<' behind a fixed prefix, then stores the
                    // reply as an already read row in currentRecord, the conversation chosen by
                    // the last look.
                    GameCanvas.sendCommand("\u0016xx" + command.substring(1));// Send to server
                    String[] newly = new String[3];// Add new record;
                    minId--;
                    newly[0] = minId + "";
                    newly[1] = "你回复道：" + command.substring(startIndex + 5);
                    newly[2] = "0";
                    currentRecord.rows.addElement(newly);
                    saveRecord(currentRecord);
                    GameCanvas.sceneView.updateForm(chatForm, "<qmsg>" + newly[1], true);
                } else if (chatForm != null) {
                    if (!GameCanvas.sceneView.screens.contains(chatForm)) {
                        GameCanvas.sceneView.screens.addElement(chatForm);
                    }
                } else {
                    // With empty text and no chat form there is nothing to show, so mode stays
                    // unchanged.
                    return 1;
                }
                mode = 2;
            }

            return 1;
        }
        return 0;
    }

    /**
     * Rebuilds the conversation menu from scratch, and always closes any open chat form first,
     * even when there is nothing to list.
     */
    public final boolean showMenu() {
        if (chatForm != null) {
            GameCanvas.sceneView.screens.removeElement(chatForm);
            chatForm = null;
        }


        String menuStr = null;
        if (conversations.size() != 0) {// Has at least one record.
            SaveData savedRecord;
            currentRecord = null;
            // unreadCount is rebuilt from every record's count here, so the total matches the
            // unread markers drawn in the menu.
            unreadCount = 0;
            StringBuffer thisConversationContent = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");// One menu entry per conversation follows.

            for (int i = 0; i < conversations.size(); i++) {
                savedRecord = (SaveData) conversations.elementAt(i);

                unreadCount += savedRecord.count;
                // Each entry is "|[title]", then the marker {nb} when something is unread or {b}
                // when nothing is, the subtitle, "[tag]", the row count in parentheses and a 0x18
                // terminator.
                thisConversationContent.append("|[");
                thisConversationContent.append(savedRecord.title);
                thisConversationContent.append("]");
                if (savedRecord.count > 0) {
                    thisConversationContent.append("{nb} ");
                } else {
                    thisConversationContent.append("{b} ");
                }
                thisConversationContent.append(savedRecord.subtitle);
                thisConversationContent.append("[");
                thisConversationContent.append(savedRecord.tag);
                thisConversationContent.append("](");
                thisConversationContent.append(savedRecord.rows.size());
                thisConversationContent.append(")");
                thisConversationContent.append("\u0018z");
            }
            System.out.println(thisConversationContent.toString());
            menuStr = thisConversationContent.toString();// Show them.
        }

        if (menuStr != null) {
            mode = 1;
            // The old menu screen is removed before the new one opens, so only one menu stays in
            // the screen list.
            if (menuForm != null) {
                GameCanvas.sceneView.screens.removeElement(menuForm);
            }
            menuForm = GameCanvas.sceneView.openMenu(menuStr, true);
            // Leaves a 5-pixel margin on the left, right and top, with the bottom edge 25 pixels
            // above the screen's bottom.
            menuForm.x = 5;
            menuForm.top = 5;
            menuForm.width = GameCanvas.screenWidth - 10;
            menuForm.bottom = GameCanvas.screenHeight - 25;
            menuForm.scrollState = 2;

            return true;
        } else {
            // With no conversations a warning is queued instead, windowMode is cleared and mode
            // keeps its value.
            GameCanvas.messages.addElement("<msg>{warn}目前没有私聊消息。");
            GameCanvas.sceneView.windowMode = 0;

            return false;
        }
    }

    /**
     * Removes both screens from the list but keeps the references, so a later empty reply can put
     * chatForm back.
     */
    public final void hideMenu() {
        if (menuForm != null) {
            GameCanvas.sceneView.screens.removeElement(menuForm);
        }
        if (chatForm != null) {
            GameCanvas.sceneView.screens.removeElement(chatForm);
        }
        mode = 0;
    }

    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        try {
            conversations = new Vector();
            // true creates the store when it does not exist, so a first run reads an empty store.
            store = RecordStore.openRecordStore("imkop", true);
            // With no filter and no comparator, every record is visited in the store's own order.
            enumeration = store.enumerateRecords(null, null, false);
            byte[] bufferArray;
            SaveData savedData;
            int id;
            while (enumeration.hasNextElement()) {
                id = enumeration.nextRecordId();
                bufferArray = store.getRecord(id);
                savedData = new SaveData();
                // The record id is passed along so that later saves and deletes can address this
                // record.
                savedData.parse(bufferArray, id);

                // minId starts at 0, so it only ever moves to negative ids.
                if (this.maxId < savedData.maxId) {
                    this.maxId = savedData.maxId;
                }
                if (this.minId > savedData.minId) {
                    this.minId = savedData.minId;
                }

                conversations.addElement(savedData);
            }
        } catch (Exception ex) {
            // A failure part way through leaves the records read so far in the list.
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private boolean saveRecord(SaveData savedData) {
        RecordStore store = null;

        try {
            // A null argument rewrites the whole store from the in-memory list. Each record gets a
            // new id, which is stored back in recordId.
            if (savedData == null) {
                // deleteRecordStore throws when the store does not exist, which ends in the catch
                // and returns false.
                RecordStore.deleteRecordStore("imkop");
                store = RecordStore.openRecordStore("imkop", true);// Create
                SaveData sharedInfo;
                byte[] buffer;
                for (int i = 0; i < conversations.size(); i++) {// Save them
                    sharedInfo = (SaveData) conversations.elementAt(i);
                    buffer = sharedInfo.toBytes();

                    sharedInfo.recordId = store.addRecord(buffer, 0, buffer.length);
                }
                // The finally block still closes the store after this return.
                return true;
            } else {
                store = RecordStore.openRecordStore("imkop", true);
                int size = store.getSizeAvailable();
                // The warning is only advisory; the write below still goes ahead.
                if (size < 2048) {
                    GameCanvas.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }
                byte[] recBuffers = savedData.toBytes();
                // loaded means the record already has a store id in recordId. New records are
                // added, and the id they receive is kept for later updates.
                if (savedData.loaded) {
                    store.setRecord(savedData.recordId, recBuffers, 0, recBuffers.length);
                } else {
                    savedData.recordId = store.addRecord(recBuffers, 0, recBuffers.length);
                }
                // Reached only after a successful write, so a failed add leaves loaded false and
                // the next save adds the record again.
                savedData.loaded = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only a full store gets a message on screen; every failure returns false.
            if (ex instanceof RecordStoreFullException) {
                GameCanvas.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
            return false;
        } finally {

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        return true;
    }

    /**
     * Touches only the store, not the list; callers remove the record from conversations
     * themselves.
     */
    private static boolean deleteRecord(SaveData savedData) {
        RecordStore store = null;
        try {
            if (savedData == null) {// 删除所有
                RecordStore.deleteRecordStore("imkop");
            } else {
                // A record that was never saved has no store id, so there is nothing to delete and
                // the call still returns true.
                if (savedData.loaded) {// 删除单个记录.
                    store = RecordStore.openRecordStore("imkop", true);
                    store.deleteRecord(savedData.recordId);
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Fields after "(im:": id, player name, subtitle and tag separated by 0x1D, closed by ')'; the text follows the next '>'.
    public final byte parseMessage(String command, boolean localOld) {
        // Slot 0 stays unused; slots 1 to 5 get the id, player name, subtitle, tag and text, and
        // slot 6 gets the read flag. For "(im:42", 0x1D, "Bob", 0x1D, "S", 0x1D, "T)>hi" they are
        // "42", "Bob", "S", "T" and "hi".
        String[] strArray = new String[7];
        int index = command.indexOf("(im:");
        int prevIndex = command.indexOf("\u001d", index);
        strArray[1] = command.substring(index + 4, prevIndex);
        int startIndex = prevIndex + 1;
        prevIndex = command.indexOf("\u001d", startIndex);
        strArray[2] = command.substring(startIndex, prevIndex);
        startIndex = prevIndex + 1;
        prevIndex = command.indexOf("\u001d", startIndex);
        strArray[3] = command.substring(startIndex, prevIndex);
        startIndex = prevIndex + 1;
        prevIndex = command.indexOf(")", startIndex);
        strArray[4] = command.substring(startIndex, prevIndex);
        strArray[5] = command.substring(command.indexOf(">", prevIndex + 1) + 1);
        boolean isNewPrivateMessage;
        // The message counts as read only when the chat view for this same player is open; the
        // flag also decides the refresh at the end.
        if (isNewPrivateMessage = (this.mode == 2 && strArray[2].equals(currentRecord.title))) {
            strArray[6] = "0";
        } else {
            strArray[6] = "1";
        }

        // localOld forces the row to read and suppresses the chat refresh; handleCommand always
        // passes false.
        if (localOld) {
            isNewPrivateMessage = false;
            strArray[6] = "0";
        }

        if (conversations == null) {
            conversations = new Vector();
        }

        // Throws NumberFormatException if the id field is not numeric. maxId moves to any larger
        // id, but minId takes only negative ones.
        long contentId = Long.parseLong(strArray[1]);
        if (contentId > this.maxId) {
            this.maxId = contentId;
        }
        if (contentId < 0 && this.minId > contentId) {
            this.minId = contentId;
        }

        SaveData thisPlayerRecord = null;
        boolean conversationFound = false;
        // Stops at the first conversation whose title matches. A row there with the same id makes
        // the message a duplicate, so thisPlayerRecord stays null and nothing is saved.
        for (int i = 0; i < conversations.size(); i++) {
            SaveData saved = (SaveData) conversations.elementAt(i);
            boolean playerNameEquals = false;
            boolean contentIdExists = false;
            if (strArray[2].equals(saved.title)) {
                playerNameEquals = true;
                for (int y = 0; y < saved.rows.size(); y++) {
                    String[] row = (String[]) saved.rows.elementAt(y);
                    if (strArray[1].equals(row[0])) {
                        contentIdExists = true;
                        break;
                    }
                }

            }
            if (!playerNameEquals) {
                continue;
            }
            conversationFound = true;
            if (!contentIdExists) {

                String[] newly = new String[3];
                newly[0] = strArray[1];
                newly[1] = strArray[5];
                newly[2] = strArray[6];
                saved.rows.addElement(newly);
                // Only unread rows raise the conversation's count and the total, matching the
                // subtraction done when the conversation is viewed.
                if ("1".equals(strArray[6])) {// Not read.
                    saved.count++;
                    unreadCount++;
                }
                thisPlayerRecord = saved;
            }
            break;
        }

        if (!conversationFound) {
            // The first message from this player.
            thisPlayerRecord = new SaveData();
            thisPlayerRecord.title = strArray[2];
            thisPlayerRecord.rows = new Vector();
            thisPlayerRecord.subtitle = strArray[3];
            thisPlayerRecord.tag = strArray[4];
            String[] row = new String[3];
            row[0] = strArray[1];
            row[1] = strArray[5];
            row[2] = strArray[6];
            thisPlayerRecord.rows.addElement(row);
            this.conversations.addElement(thisPlayerRecord);

            if ("1".equals(strArray[6])) {// Not read.
                thisPlayerRecord.count = 1;
                unreadCount++;
            }
        }


        if (thisPlayerRecord != null) {
            saveRecord(thisPlayerRecord);
        }


        // With the menu open it is rebuilt so the new entry and its unread marker appear; with the
        // chat for this player open, the text is appended to that form instead.
        if (mode == 1) {// Refresh menu.
            this.showMenu();
        } else {
            if (isNewPrivateMessage) {// Refresh same chat
                GameCanvas.sceneView.updateForm(chatForm, "<qmsg>" + strArray[5], true);
            }
        }
        return 1;
    }

}
