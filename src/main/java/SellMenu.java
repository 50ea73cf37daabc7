import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellMenu implements Screen2 {
    private String sellPrefix;
    private String sellCommand;
    private Menu menu;
    private int[] itemIds;
    private int[] itemAmounts;

    public byte handleCommand(String s) {
        if (!s.startsWith("sellsure")) {
            if (s.startsWith("sellback")) {
                if (!GameCanvas.sceneView.screens.contains(menu)) {
                    GameCanvas.sceneView.screens.addElement(menu);
                }
                return 1;
            } else if (s.startsWith("sells ")) {
                if (s.equals("sells ?")) {
                    GameCanvas.sceneView.screens.removeElement(menu);
                    GameCanvas.sceneView.sellMenu = null;
                } else {
                    char ch = s.charAt(s.length() - 1);
                    int itemId = Integer.parseInt(s.substring(6, s.lastIndexOf(' ')));
                    if (ch == 'a') {
                        setSellAmount(itemId, -1);
                    } else if (ch == 'n') {
                        GameCanvas.messages.addElement(
                            "<input(num)(x:\u001bselln " + itemId + " )>请输入数量：");
                    } else if (ch == 'x') {
                        setSellAmount(itemId, 0);
                    } else if (ch == 'o') {
                        confirmSale();
                    }
                }
                return 1;
            } else if (s.startsWith("selln ")) {
                int sep = s.lastIndexOf(' ');
                int itemId = Integer.parseInt(s.substring(6, sep));
                int amount = Integer.parseInt(s.substring(sep + 1));
                setSellAmount(itemId, amount);
                return 1;
            } else if (!s.startsWith("sell")) {
                return 0;
            } else {
                return 1;
            }
        } else {
            GameCanvas.sendCommand(sellCommand);
            GameCanvas.sceneView.sellMenu = null;
            return 1;
        }
    }

    public void loadMenu(String s) {
        int menuEnd = s.indexOf(">");
        for (int p = 5; p > 0 && p < menuEnd; p = s.indexOf(")", p) + 1) {
            if (s.startsWith("(x:", p)) {
                sellPrefix = s.substring(p + 3, s.indexOf(')', p));
            }
        }

        String menuDef = "<menu(x:\u001bsells )(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|"
            + "[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>" + s.substring(menuEnd + 1);

        menu = GameCanvas.sceneView.openMenu(menuDef, true);
        int selectableCount = menu.items.size() - menu.headerCount;
        itemIds = new int[selectableCount];
        itemAmounts = new int[selectableCount];

        for (int i = 0; i < selectableCount; i++) {
            TextLayout item = (TextLayout) menu.items.elementAt(menu.headerCount + i);
            int tabPos = item.formatted.indexOf('.') + 1;
            item.formatted = item.formatted.substring(0, tabPos)
                + "\t\u000144\t"
                + item.formatted.substring(tabPos)
                + "\u0018z";
            item.usedWidth += 16;
            itemIds[i] = Integer.parseInt(item.title);
        }

        if (sellPrefix == null) {
            sellPrefix = "sell ";
        }
    }

    private void setSellAmount(int itemId, int amount) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemId == itemIds[i]) {
                itemAmounts[i] = amount;
                TextLayout item = (TextLayout) menu.items.elementAt(menu.headerCount + i);
                StringBuffer sb = new StringBuffer(item.formatted);
                sb.setCharAt(item.formatted.indexOf('.') + 3, amount == 0 ? '4' : '3');
                item.formatted = sb.toString();
                break;
            }
        }

        if (!GameCanvas.sceneView.screens.contains(menu)) {
            GameCanvas.sceneView.screens.addElement(menu);
        }
    }

    private void confirmSale() {
        StringBuffer msg = new StringBuffer(
            "<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>"
            + "\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a");
        StringBuffer command = new StringBuffer(sellPrefix);

        for (int i = 0; i < itemIds.length; i++) {
            if (itemAmounts[i] != 0) {
                TextLayout item = (TextLayout) menu.items.elementAt(menu.headerCount + i);
                // Only the listed copy drops the item flags, so the item can still be changed after going back.
                String line = item.formatted;
                int flagPos = line.indexOf('\u0018');
                if (flagPos > 0) {
                    line = line.substring(0, flagPos);
                }
                msg.append(line);
                msg.append(" ");
                if (itemAmounts[i] < 0) {
                    msg.append("\u5168\u90e8");
                } else {
                    msg.append(itemAmounts[i]);
                }
                msg.append("\u001a");
                command.append(itemIds[i]);
                command.append(",");
                command.append(itemAmounts[i]);
                command.append(";");
            }
        }

        if (command.length() == sellPrefix.length()) {
            // Nothing is marked: no sale to confirm, the list stays open.
            if (!GameCanvas.sceneView.screens.contains(menu)) {
                GameCanvas.sceneView.screens.addElement(menu);
            }
            return;
        }
        GameCanvas.messages.addElement(msg.toString());
        command.deleteCharAt(command.length() - 1);
        sellCommand = command.toString();
    }

    public byte handleMessages(Vector vector) {
        return 0;
    }

    public int handleKey(int keyCode) {
        return keyCode;
    }

    public void draw(Graphics g) {
    }
}
