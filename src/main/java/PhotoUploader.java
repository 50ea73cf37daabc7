/*
 * Walks the user from a camera viewfinder through naming a snapshot and picking one of two
 * networks, then posts the photo with stored credentials on a background thread. commandAction
 * drives the forms by matching command labels, and state records which form is showing: 1 for the
 * name form, 2 for the network form. The payload is built once and kept, so a retry after a failed
 * send reuses it. On failure run() reopens the network form with the give-up command in place of
 * the back command.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements Runnable, CommandListener {
    public Player player = null;
    public VideoControl videoControl = null;
    public Form form = null;
    private TextField nameField = null;
    private ChoiceGroup networkChoice = null;
    private byte[] photoData = null;
    private String photoName = null;
    private byte[] payload = null;
    private int networkIndex = 0;
    public byte state = 0;

    public void commandAction(Command cmd, Displayable displayable) {
        if (displayable == form) {
            // Matches the BACK command added by showNameForm and by a non-failed showNetworkForm.
            // From the network form it steps back to naming with the name kept; from anywhere else
            // it leaves the flow.
            if ("\u8fd4\u56de".equals(cmd.getLabel())) {
                if (state == 2) {
                    showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
                } else {
                    // Leaving the camera or the name form releases the camera.
                    player.close();
                    GameCanvas.show(GameCanvas.instance);
                    GameCanvas.loadingState = -1;
                }
            } else if ("\u62cd\u7167".equals(cmd.getLabel())) {
                try {
                    // The snapshot is asked for as a 160 by 120 PNG; if the device refuses, the
                    // camera is closed and the user returns to the game.
                    photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
                    showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
                } catch (MediaException e) {
                    player.close();
                    GameCanvas.show(GameCanvas.instance);
                    GameCanvas.messages.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
                }
            } else if ("\u786e\u5b9a".equals(cmd.getLabel())) {
                photoName = nameField.getString();
                // The text field already caps names at 16 characters, so only the minimum is
                // checked; a short name reopens the form with the typed text kept.
                if (photoName.length() < 4) {
                    showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", photoName);
                } else {
                    showNetworkForm("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
                }
            } else if ("\u53d1\u9001".equals(cmd.getLabel())) {
                networkIndex = networkChoice.getSelectedIndex();
                player.close();
                // A payload kept from an earlier attempt is sent again unchanged.
                if (payload == null) {
                    // 组装上传数据
                    String username = GameCanvas.getSetting("usr");
                    String authToken = GameCanvas.getSetting("pwd");
                    if (username == null || authToken == null) {
                        payload = null;
                    } else {
                        // Layout is username, byte 29, token, byte 26, photo name, byte 0, then
                        // the PNG length as two little-endian bytes and the PNG itself. A
                        // 1000-byte photo gives length bytes 0xE8 0x03; only the low 16 bits of
                        // the length are written.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            out.write(username.getBytes("UTF-8"));
                            out.write(29);
                            out.write(authToken.getBytes("UTF-8"));
                            out.write(26);
                            out.write(photoName.getBytes("UTF-8"));
                            out.write(0);
                            out.write(photoData.length & 0xFF);
                            out.write(photoData.length >> 8 & 0xFF);
                            out.write(photoData);
                            payload = out.toByteArray();
                            GameCanvas.decodeBytes(payload);
                        } catch (Exception e) {
                            payload = null;
                        }
                    }
                }
                // The worker sets loadingState back to -1 only on success; after a failure it
                // stays 1 until the user gives up.
                if (payload != null) {
                    GameCanvas.loadingState = 1;
                    (new Thread(this)).start();
                } else {
                    GameCanvas.loadingState = -1;
                    GameCanvas.messages.addElement("<pmg>准备数据出现错误");
                }
                GameCanvas.show(GameCanvas.instance);
            } else if ("\u653e\u5f03".equals(cmd.getLabel())) {
                GameCanvas.loadingState = -1;
                GameCanvas.show(GameCanvas.instance);
            }
        }
    }

    private void showNameForm(String label, String name) {
        form = new Form("");
        nameField = new TextField(label, "", 16, TextField.ANY);
        if (name != null) {
            nameField.setString(name);
        }
        form.append(nameField);
        form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        GameCanvas.show(form);
        state = 1;
    }

    private void showNetworkForm(String label, int selected, boolean failed) {
        form = new Form("");
        networkChoice = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE,
                new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB"}, null);
        // Only indexes 0 and 1 are valid. Any other index leaves neither choice selected.
        networkChoice.setSelectedIndex(0, selected == 0);
        networkChoice.setSelectedIndex(1, selected == 1);
        form.append(networkChoice);
        form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
        form.addCommand(
            failed ? new Command("\u653e\u5f03", Command.BACK, 1) : new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        GameCanvas.show(form);
        state = 2;
    }

    public void run() {
        String imageUrl = GameCanvas.getSetting("photo");
        int firstSlash = imageUrl.indexOf('/', 8);
        String host = firstSlash > 0 ? imageUrl.substring(7, firstSlash) : imageUrl.substring(7);
        String proxyUrl = firstSlash > 0 ? imageUrl.substring(firstSlash) : "/";

        proxyUrl = "http://10.0.0.172:80" + proxyUrl;

        HttpConnection conn = null;
        OutputStream out = null;
        GameCanvas.loadingState = 1;

        try {
            // The first network goes through the fixed proxy and names the real host in
            // X-Online-Host; the second connects to the URL directly.
            if (networkIndex == 0) {
                conn = (HttpConnection) Connector.open(proxyUrl, Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open(imageUrl, Connector.READ_WRITE, true);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("accept", "text/plain");
            conn.setRequestProperty("Content-Length", payload.length + "");
            out = conn.openOutputStream();
            out.write(payload);
            out.close();
            int responseCode = conn.getResponseCode();
            // Any 2xx code counts as success; other codes and any exception reopen the network
            // form with the previous choice selected.
            if (responseCode >= 200 && responseCode < 300) {
                GameCanvas.show(GameCanvas.instance);
                GameCanvas.loadingState = -1;
                GameCanvas.messages.addElement("<pmg>照片发送成功");
            } else {
                showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
    }
}
