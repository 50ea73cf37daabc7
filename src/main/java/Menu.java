/*
 * A menu or text panel painted on a J2ME canvas: addText wraps strings into TextLayout lines
 * stored in items, draw paints them for this menu and then each nested subMenu, and handleKey
 * turns key presses into scrolling, cursor moves or outgoing commands. Kinds 3 and 31 are cursor
 * menus driven by moveCursor and openItem, and other kinds scroll or react to soft keys. Results
 * leave through GameCanvas.sendCommand or the GameCanvas.messages queue, and closing removes the
 * menu from sceneView.screens. Key handling reads lastVisible, which only draw sets, so the menu
 * must be drawn before its keys behave correctly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu implements Screen2 {
	public String title;
	public int kind;

	public String[] actions;
	public String[] subItems;
	public int mode; // background style; -1 and -3 are drawn differently
	public String prefix = "";

	public char shortcut;
	public boolean confirmOnly;
	public Menu subMenu;
	public int x;

	/**
	 * Index among the selectable lines only; the matching element of items is selected +
	 * headerCount.
	 */
	public int selected;
	public int top;
	public int bottom;
	public int headerCount;
	public byte scrollState;
	/**
	 * Absolute index into items of the first scrollable line to draw; header lines are always
	 * drawn above it.
	 */
	public int firstVisible;
	/**
	 * Absolute index of the last line draw managed to fit; it stays stale between a key press and
	 * the next draw.
	 */
	public int lastVisible;
	public int width;
	/**
	 * Running sum of line heights added by addText; comparing it with bottom - top decides whether
	 * scrolling and scroll arrows apply.
	 */
	public int contentHeight;
	
	public Vector items;

	public Menu(int k) {
		kind = k;
		width = GameCanvas.screenWidth - 20;
		items = new Vector();
	}

	/**
	 * Each layoutText call fills one line and returns where the next line starts, and the colour
	 * left at the end of a line becomes the starting colour of the next. Returns the height added
	 * by this call only.
	 */
	public final int addText(String s, char color, int fontFlags) {
		int h = 0;
		int pos = 0;
		char startColor = color;
		while (pos < s.length()) {
			TextLayout line = new TextLayout();
			pos = line.layoutText(s, pos, fontFlags, color, startColor);
			color = TextLayout.colorCode;
			h += line.lineHeight;
			contentHeight += line.lineHeight;
			items.addElement(line);
		}
		// Caps the list at 200 lines by dropping the oldest; adding 10 lines to 195 removes the
		// first 5, shifting every index by 5.
		while (items.size() > 200) {
			items.removeElementAt(0);
		}
		return h;
	}

	/**
	 * Ignores the messages and always returns 0.
	 */
	public final byte handleMessages(Vector messages) {
		return 0;
	}

	private int y = 0;

	public final void draw(Graphics g) {
		// Paints this menu, then follows subMenu links, so each submenu is drawn over its parent.
		for (Menu menu = this;;) {
			// draw background
			if (menu.mode == -1) {
				GameCanvas.drawTiledBackground(g);
			} else if (menu.mode == -3) {
				GameCanvas.fillTiledImage(g, "tou5", menu.x, menu.top - 2, menu.width, menu.bottom
						- menu.top + 2);
			} else {
				GameCanvas.drawBackgroundStrip(g, menu.x, menu.top - 2, menu.width, menu.bottom
						- menu.top + 2);
			}

			// y is the vertical offset from top, shared by the header and scrollable passes.
			menu.y = 0;
			int i;

			// draw fixed header lines at top
			for (i = 0; i < menu.headerCount; ++i) {
				TextLayout s = (TextLayout) menu.items.elementAt(i);
				g.setClip(menu.x, menu.top, menu.width, menu.bottom - menu.top);
				s.drawText(g, 0xFFFFFF, menu.x, menu.top + menu.y, false);
				menu.y += s.lineHeight;
			}

			// draw scrollable items

			if (i < menu.firstVisible) {
				// Scrollable lines start at firstVisible unless the headers already reach past it.
				i = menu.firstVisible;
			}

			for (; (menu.y < menu.bottom - menu.top)
					&& (i != menu.items.size()); ++i) {
				TextLayout s = (TextLayout) menu.items.elementAt(i);
				// Only whole lines are drawn: with top 20, bottom 100, y 70 and a 12-pixel line,
				// 102 > 100 ends the loop.
				if ((menu.top + menu.y + s.lineHeight) > menu.bottom) {
					break;
				}
				g.setClip(menu.x, menu.top, menu.width, menu.bottom - menu.top);

				// highlight cursor
				if ((i == (menu.selected + menu.headerCount))
						&& ((menu.kind == 3) || (menu.kind == 31))) {
					g.setColor(0xD8B8A3);
					g.fillRect(menu.x, menu.top + menu.y, menu.width,
							s.lineHeight);
				}

				// The last argument is true only for the selected line of a kind-3 menu that is
				// wider than the menu.
				s.drawText(
						g,
						0x000000,
						menu.x,
						menu.top + menu.y,
						(i == (menu.selected + menu.headerCount))
								&& (menu.kind == 3) 
								&& (s.usedWidth > menu.width));
				menu.y += s.lineHeight;
				// Recorded for the arrows below and for DOWN and RIGHT handling in handleKey and
				// moveCursor.
				menu.lastVisible = i;
			}

			// draw title at bottom
			if (menu.title != null) {
				g.setClip(menu.x, menu.bottom, menu.width, GameCanvas.fontHeight);
				g.setColor(0xC46B82);
				g.fillRect(menu.x, menu.bottom, menu.width, GameCanvas.fontHeight);
				g.setColor(0xFFFFFF);
				g.drawString(menu.title, GameCanvas.screenWidth / 2, menu.bottom, Graphics.HCENTER | Graphics.TOP);
			}

			// draw scroll arrows
			if ((menu.contentHeight > (menu.bottom - menu.top))
					&& (menu.kind != 6)) {
				// i is reused as a 0..3 phase from the frame counter so the arrows shift by a few
				// pixels from frame to frame.
				i = GameCanvas.frameCount % 4;
				if (menu.firstVisible > menu.headerCount)
					// up arrow
				{
					GameCanvas.drawStatusIcon(g, 0x40, menu.top - i, 2);
				}
				if (menu.lastVisible < menu.items.size() - 1)
					// down arrow
				{
					GameCanvas.drawStatusIcon(g, 0x40, menu.bottom - 12 + i, 3);
				}
			}

			// draw frame around the menu
			if (menu.scrollState > 0) {
				// w is the frame's bottom edge: five pixels below the list, plus one font height
				// when a title strip is drawn.
				int w = menu.bottom + 5;
				if (menu.title != null) {
					w += GameCanvas.fontHeight;
				}

				GameCanvas.drawFrame(g, menu.x - 5, menu.top - 7, menu.x + menu.width + 5,
						w);
			}
			
			// draw softkeys
			if (menu.actions != null) {
				// actions holds soft-key labels at odd indexes; the commands they trigger sit at
				// indexes 0 and 2 (see handleKey).
				GameCanvas.drawSoftKeys(g, menu.actions[1], menu.actions[3],
						(menu.scrollState == 2));
			}

			// draw submenu
			if (menu.subMenu != null) {
				menu = menu.subMenu;
				// and repeat
			} else {
				break;
			}
		}
	}

	public final int handleKey(int keyCode) {
		// Every branch returns -1000; the result carries no information about the key.
		int ga = GameCanvas.instance.getGameAction(keyCode);
		// check if key is used by submenu

		if (subMenu != null) {
			// While a submenu is open it takes every key: -7 closes it, -6 or FIRE send
			// prefix, parent item title and submenu item title as one command, and other keys move
			// its cursor.
			if (keyCode == -7) {
				subMenu = null;
			} else if ((keyCode != -6) && (ga != Canvas.FIRE)) {
				moveCursor(subMenu, ga);
			} else {
				String cmd = prefix;

				// Only kind-3 menus put the parent's selected title between the prefix and the
				// submenu title.
				if (kind == 3) {
					cmd = cmd
							+ ((TextLayout) items
							.elementAt(selected + headerCount)).title;
				}

				cmd = cmd + ((TextLayout) subMenu.items.elementAt
						(subMenu.selected + subMenu.headerCount)).title;
				
				GameCanvas.sendCommand(cmd);
				subMenu = null;
				GameCanvas.sceneView.screens.removeElement(this);
			}
			
		} else if ((kind == 3) || (kind == 31))
		// check if key is used by cursor keys in this menu
		{
			if (keyCode == -7) {
				// Reduces to !confirmOnly || shortcut > 'a'; a confirm-only menu with a lower
				// shortcut ignores the right soft key.
				if (!confirmOnly || (confirmOnly && shortcut > 'a')) {
					sendChar(this, shortcut);
					GameCanvas.sceneView.screens.removeElement(this);
				}
			} else if (keyCode >= '1'
					&& keyCode <= '9') {
				// numerical shortcut; open item directly
				openItem(keyCode - '1');
			} else if ((keyCode != -6) && (ga != Canvas.FIRE)) {
				// Keys '1' to '9' reach openItem as indexes 0 to 8.
				moveCursor(this, ga);
			} else {
				// open selected item
				openItem(selected);
			}
		// normal scrolling
		} else if (ga == Canvas.UP) {
			// UP scrolls by one line, and only while the content is taller than the view.
			if ((contentHeight > (bottom - top)) && firstVisible > 0) {
				--firstVisible;
			}
		} else if (ga == Canvas.DOWN) {
            if ((contentHeight > (bottom - top)) && (lastVisible < 
            		items.size() - 1)) {
                // Allowed only while the last drawn line is not the final item.
                ++firstVisible;
            }
        } else if (ga == Canvas.LEFT) {
            if (firstVisible > 0) {
                int h = 0;
                for(lastVisible = (firstVisible - 1); lastVisible>=0; --lastVisible)
                {
                    h += ((TextLayout)items.elementAt(lastVisible)).lineHeight;
                    if(h > bottom - top) {
                        firstVisible = lastVisible + 1;
                        return -1000;
                    }
                }
                firstVisible = 0;
            }
        } else if (ga == Canvas.RIGHT) {
            if (lastVisible < (items.size() - 1)) {
            	// The next page starts right after the last line drawn.
            	firstVisible = lastVisible + 1;
            }
		} else if ((actions == null) && (kind == 2)) {
			// A kind-2 message without soft keys closes on any other key, passing its shortcut to
			// sendChar first when one is set.
			if (shortcut > 0) {
				sendChar(this, shortcut);
			}
			
			GameCanvas.sceneView.screens.removeElement(this);
			GameCanvas.sceneView.busy = false;
		} else if ((kind == 5) && ((ga == Canvas.FIRE)
				|| (keyCode == -6)
				|| (keyCode == -7))) {
			// Kind 5 closes only on FIRE or a soft key and resets the scene's popup state.
			GameCanvas.sceneView.screens.removeElement(this);
			GameCanvas.sceneView.popupState = 0;
		} else if (actions != null) {
			// check for softkeys
			if (actions[1] != null
					&& (keyCode == -6)) {
				// triggered from left softkey
				if (subItems != null) {
					// With subItems set, the left soft key opens a submenu listing them all
					// instead of running actions[0].
					subMenu = GameCanvas.sceneView.openMenu(buildSubMenuString(), false);
				} else {
					runAction(prefix + actions[0]);
				}
			} else if (actions[3] != null
					&& (keyCode == -7)) {
				// triggered from right softkey
				runAction(prefix + actions[2]);
			}
		}

		return -1000;
	}

	private static void moveCursor(Menu menu, int ga) {
		// maxPageSize keeps the largest number of lines ever shown and is the step used for LEFT
		// and RIGHT paging.
		int itemsShown = menu.lastVisible - menu.firstVisible + 1;
		if (menu.maxPageSize < itemsShown) {
			menu.maxPageSize = itemsShown;
		}
		
		if (ga == Canvas.UP) {
			if (menu.selected > 0) {
				--menu.selected;
			} else {
				// UP and DOWN wrap: with 3 header lines and 10 items, 7 lines are selectable, and
				// UP on 0 selects 6.
				menu.selected = menu.items.size() - menu.headerCount - 1;
			}
		} else if (ga == Canvas.DOWN) {
			if (menu.selected < (menu.items.size() - menu.headerCount - 1)) {
				++menu.selected;
			} else {
				menu.selected = 0;
			}
		} else if (ga == Canvas.LEFT) {
			if (menu.firstVisible > menu.headerCount) {
				menu.firstVisible -= menu.maxPageSize;
				menu.lastVisible -= menu.maxPageSize;
				menu.selected -= menu.maxPageSize;
				if (menu.firstVisible < menu.headerCount) {
					menu.firstVisible = menu.headerCount;
				}
				
				if (menu.selected < 0) {
					menu.selected = 0;
				}
			}
		} else if (ga == Canvas.RIGHT) {
			if (menu.lastVisible < (menu.items.size() - 1)) {
				menu.firstVisible += menu.maxPageSize;
				menu.lastVisible += menu.maxPageSize;
				menu.selected += menu.maxPageSize;
				// Pulls firstVisible back if a page step pushed it past the last item, and then
				// clamps selected to the last selectable line.
				int delta = menu.items.size() - 1 - menu.firstVisible;
				if (delta<0) {
					menu.firstVisible += delta;
				}
				
				delta = menu.items.size() - 1 
					- menu.headerCount - menu.selected;
				if (delta < 0) {
					menu.selected += delta;
				}
			}
		}
		
		// Walks the view back until the selected line is not above it.
		while (menu.firstVisible > (menu.selected + menu.headerCount)) {
			--menu.firstVisible;
		}
		
		// Advances firstVisible by the gap between the last drawn line and the selected line. With
		// lastVisible 8 and the selected item at 10, firstVisible grows by 2; lastVisible itself
		// is fixed by the next draw.
		for (int j = 0; (menu.lastVisible + j) < (menu.selected 
				+ menu.headerCount); ++j) {
			++menu.firstVisible;
		}
	}

	private void openItem(int keyNum) {
		if ((keyNum < 0)
				|| (((keyNum + headerCount) < items.size()) == false)) {
			// An index outside the list, such as key '9' with five items, is ignored.
			return;
		}

		// move selection
		selected = keyNum;
		TextLayout selectedItem = (TextLayout) items
				.elementAt(selected + headerCount);

		int semi = selectedItem.formatted.indexOf('\u0018');

		if (semi > 0) {
			if (subItems == null) {
				if (selectedItem.formatted.charAt(semi + 1) != 's') {
					// selection opens a menu
					String title = selectedItem.title;
					semi = semi + 1;
					String text = null;
					StringBuffer actionBuf = new StringBuffer("<menu");

					// Tags the new menu with the next shortcut letter as "(g:x)", the tag sendChar
					// searches the screen stack for.
					if (shortcut >= 'a') {
						actionBuf.append("(g:");
						actionBuf.append((char) (shortcut + 1));
						actionBuf.append(")");
					}

					actionBuf.append(">");
					// The menu text is the part between the first '.' and the marker.
					actionBuf.append(selectedItem.formatted
							.substring(
									selectedItem.formatted.indexOf('.') + 1,
									semi - 1));

					// Option letters run from just after the marker to the next ';' or the end of
					// the text.
					int semicolon = selectedItem.formatted.indexOf(';', semi);
					if (semicolon < 0) {
						semicolon = selectedItem.formatted.length();
					}

					int i = semi;
					for (; i < semicolon; ++i) {
						char category = selectedItem.formatted.charAt(i);
    					if (category >= 'a' && category <= 'r') {
							// append the extras of a lettered section
							text = GameCanvas.optionTexts[category - 'a'];
							if (text == null) {
								break;
							}
							actionBuf.append("|[");
							if (prefix != null) {
								actionBuf.append(prefix);
							}
							actionBuf.append(title);
							actionBuf.append(" ");
							actionBuf.append(category);
							actionBuf.append("]");
							actionBuf.append(text);
						}
					}

					// a missing section drops the whole menu
					if (i >= semicolon) {
						// The text after the ';' is read as tokens, and each token's part from its
						// second character up to its first ']' becomes the command key of one more
						// item.
						GameCanvas.instance.setTokenSource(selectedItem.formatted, semicolon + 1,
								";[");
						String token;
						
						while ((token = GameCanvas.instance.nextToken()) != null) {
							int close = token.indexOf(']');
						
							actionBuf.append("|[");
							if (prefix != null) {
								actionBuf.append(prefix);
							}
							
							actionBuf.append(title);
							actionBuf.append(" ");
							actionBuf.append(token.substring(1, close));
							actionBuf.append("]");
							actionBuf.append(token.substring(close + 1));
						}

						// queue the menu
						GameCanvas.messages.addElement(actionBuf.toString());
					}
				} else {
					// selection sends a select command
					String cmd = new StringBuffer("<r>select").append
						(selectedItem.formatted.charAt(semi + 2)).append(" ").toString();
					if (prefix != null) {
						cmd = new StringBuffer(cmd)
						.append(prefix).toString();
					}
					cmd = new StringBuffer(cmd).append
						(selectedItem.title).toString();
					GameCanvas.messages.addElement(cmd);
				}

				// In both cases the built string is only queued on GameCanvas.messages, and this
				// menu closes.
				GameCanvas.sceneView.screens.removeElement(this);
				return;
			}

			// open a sub menu built from the sub items
			StringBuffer actionBuf = new StringBuffer("<menu(s)(nonum)>");
			// 'z' lists every sub item; otherwise each following character is a base-36 digit, so
			// "3b" lists subItems[3] and subItems[11].
			if (selectedItem.formatted.charAt(semi + 1) == 'z') {
				for (int i = 0; i < subItems.length; ++i) {
					actionBuf.append('|');
					actionBuf.append(subItems[i]);
				}
			} else {
				semi = semi + 1;
				while (semi < selectedItem.formatted.length()) {

					char category = selectedItem.formatted.charAt(semi);
					if (category >= 'a') {
						category = (char) (category - 'a' + 10);
					} else {
						// A character below '0' wraps to a large char value and fails the < 36
						// test.
						category = (char) (category - '0');
					}

					// digits and letters index the sub items
					if (category >= 0 && (category < 36)) {
						actionBuf.append('|');
						actionBuf.append(subItems[category]);
					}
					semi = semi + 1;
				}
			}

			// The parent stays open under the submenu; handleKey then sends the combined command.
			subMenu = GameCanvas.sceneView.openMenu(actionBuf.toString(), false);
			return;
		}

		if (confirmOnly) {
			if (selectedItem.title.charAt(0) == '1') {
				GameCanvas.serverAddress = selectedItem.title.substring(1);
				GameCanvas.reconnect(prefix);
				GameCanvas.sceneView.screens.removeElement(this);
				return;
			} 
			
			if (selectedItem.title.charAt(0) == '\u001c') {
				GameCanvas.sendCommand(selectedItem.title);
				GameCanvas.sceneView.screens.removeElement(this);
				return;
			}
			
		} else {
			// An empty prefix plus an empty title sends nothing, but the menu still closes.
			String text = prefix + selectedItem.title;
			if (text.length() > 0) {
				GameCanvas.sendCommand(text);
			}

			GameCanvas.sceneView.screens.removeElement(this);
		}
	}

	private String buildSubMenuString() {
		// Produces the same format as the 'z' case in openItem.
		StringBuffer actionBuf = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < subItems.length; ++i) {
			actionBuf.append('|');
			actionBuf.append(subItems[i]);
		}
		return actionBuf.toString();
	}

	/**
	 * Starts at 0 and only grows (see moveCursor).
	 */
	private int maxPageSize;

	private void runAction(String cmd) {
		// escape sends the shortcut instead of a command
		if (cmd.equals("\u001b")) {
			sendChar(this, shortcut);
		} else if (cmd.length() > 0) {
			GameCanvas.sendCommand(cmd);
		}

		// Kinds 2 and 4 release the scene's busy flag when an action runs.
		if ((kind == 2) || (kind == 4)) {
			GameCanvas.sceneView.busy = false;
		}
		
		GameCanvas.sceneView.screens.removeElement(this);
	}

	public static void sendChar(Menu menu, char chr) {
		String action = null;
		int shortcutPos;

		// Pops entries carrying a "(g:" tag whose letter is not below chr and stops at the first
		// entry that has no tag or a lower letter. With chr 'c', "(g:d)" is discarded and "(g:b)"
		// is kept.
		while (!GameCanvas.screenStack.empty()) {
			action = (String) GameCanvas.screenStack.pop();
			shortcutPos = action.indexOf("(g:");
			if ((shortcutPos < 0) || (action.charAt(shortcutPos + 3) < chr)) {
				break;
			}
			action = null;
		}
		
		if (action != null) {
			GameCanvas.messages.addElement(action);
			// The kept entry is queued again and pushed back, so it remains on top of the stack.
			GameCanvas.screenStack.push(action);
			// For 'c', 'e' and so on up to 'w', a "?" command is also sent, using the menu's
			// prefix unless the menu is confirm-only.
			if ((chr > 'a') && (chr < 'y') && ((((chr - 'a') % 2) == 0))) {
				if (menu == null) {
					GameCanvas.sendCommand("?");
				} else if (!menu.confirmOnly) {
					GameCanvas.sendCommand(new StringBuffer(String.valueOf(menu.prefix))
					.append("?").toString());
				}
			}
		} else {
            // With nothing left on the stack, "?" is sent and menuOpen is cleared.
            if (menu != null) {
        		GameCanvas.sendCommand(new StringBuffer(String.valueOf(menu.prefix))
        		.append("?").toString());
        	} else {
        		GameCanvas.sendCommand("?");
        	}
            GameCanvas.menuOpen = false;
        }
	}
}
