/*
 * Builds a text-entry screen from a parameter string, shows it, and sends the typed text back
 * through GameCanvas.sendCommand. build reads options between index 6 and the first '>', then
 * makes either a Form of TextFields or a single TextBox, and stores it in form. commandAction
 * joins the prefix and the field text and returns to the game canvas. An optional second command
 * shows this canvas as a 3 by 3 icon picker; keyPressed then appends an icon tag to the first
 * field or the box and shows form again. build must run before the other methods, since they read
 * form and fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputScreen extends Canvas implements CommandListener {

	/**
	 * Created by build. The tokens after '>' give their labels and initial text; in box mode only
	 * their sizes and constraints are set and they are not shown.
	 */
	private TextField[] fields;

	/**
	 * Set by an (x:...) option and put in front of the text that commandAction sends.
	 */
	private String prefix = "";

	/**
	 * Holds either the Form or the TextBox made by build; the icon picker returns to it.
	 */
	private Displayable form;

	private boolean emoji;

	/**
	 * Icon page, 0 or 1. Picker cell k on page p draws icon p*9+k.
	 */
	private int page;

	private boolean useTextBox;

	public final void build(String params) {
		String title = "";
		String tip = null;
		boolean digitsOnly = false;
		boolean numericOnly = false;
		int maxChars = 32;
		int fieldCount = 1;
		// Options are read only before the first '>'; the text after it holds the field labels.
		int close = params.indexOf('>');
		int p = 6;
		char c = params.charAt(p);
		// A digit 1 to 8 at index 6 sets the field count. Otherwise one field is made and parsing
		// starts at index 6 itself.
		if (c > '0' && c < '9') {
			fieldCount = c - '0';
			p++;
		}
		fields = new TextField[fieldCount];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new TextField("", "", 200, 0);
		}
		// Each branch moves p past the option's closing ')'. Example: "(t:Name)" sets title to
		// Name.
		while (p >= 0 && p < close) {
			if (params.startsWith("(x:", p)) {
				int s = params.indexOf(')', p);
				prefix = params.substring(p + 3, s);
				p = s + 1;
			} else if (params.startsWith("(t:", p)) {
				int s = params.indexOf(')', p);
				title = params.substring(p + 3, s);
				p = s + 1;
			} else if (params.startsWith("(@)", p)) {
				emoji = true;
				p += 3;
			} else if (params.startsWith("(num", p)) {
				int s = params.indexOf(')', p);
				int c1 = parseFieldIndex(params, p);
				fields[c1].setConstraints(TextField.NUMERIC);
				digitsOnly=true;
				p = s + 1;
			} else if (params.startsWith("(phone", p)) {
				int s = params.indexOf(')', p);
				numericOnly = true;
				int c1 = parseFieldIndex(params, p);
				fields[c1].setConstraints(TextField.PHONENUMBER);
				p = s + 1;
			} else if (params.startsWith("(box)", p)) {
				p = p + 5;
				useTextBox = true;
			} else if (params.startsWith("(", p)) {
				// (N) or (N-k) sets the max size of field k to N. Example: "(12-1)" stops the
				// number at the '-' and parses 12, and parseFieldIndex reads 1, so fields[1] gets
				// max 12. maxChars keeps the last N for the text box.
				int s = params.indexOf(')', p);
				int s2 = s;
				int k = params.indexOf('-', p);
				if (k >= 0 && k < s)
					s2 = k;
				int max = Integer.parseInt(params.substring(p + 1, s2));
				int c1 = parseFieldIndex(params, p);
				fields[c1].setMaxSize(max);
				maxChars = max;
				p = s + 1;
			} else {
				// An unrecognised character skips ahead to the next ')'.
				p = params.indexOf(')', p);
				p++;
			}
		}
		if (!useTextBox) {
			// A char 31 after '>' starts a tip string; it is cut off so the tokenizer never sees
			// it.
			int s = params.indexOf((char) 31, close);
			if (s > 0) {
				tip = params.substring(s + 1);
				params = params.substring(0, s);
			}
			// The tokens after '>' are split on char 30, one per field, and char 29 inside a token
			// splits the label from the initial text. Extra tokens are ignored once every field
			// has one.
			GameCanvas.instance.setTokenSource(params, close + 1, ((char) 30) + "");
			int i = 0;
			while (true) {
				String arg = GameCanvas.instance.nextToken();
				if (arg == null) {
					break;
				}
				int ep = arg.indexOf((char) 29);
				if (ep > 0) {
					fields[i].setLabel(arg.substring(0, ep));
					fields[i].setString(arg.substring(ep + 1));
				} else {
					fields[i].setLabel(arg);
				}
				if (++i == fields.length) {
					break;
				}
			}
			Form f = new Form(title);
			for (int j = 0; j < fields.length; j++) {
				f.append(fields[j]);
			}
			if (tip != null) {
				f.append(tip);
			}
			form = f;
		} else {
			String arg = params.substring(close + 1);
			int c1 = arg.indexOf((char) 29);
			// The text box uses the last size option, and the phone constraint wins over numeric
			// when both appear.
			TextBox box = new TextBox(title, "", maxChars, TextField.ANY);
			if (numericOnly)
				box.setConstraints(TextField.PHONENUMBER);
			else if (digitsOnly)
				box.setConstraints(TextField.NUMERIC);
			if (c1 > 0) {
				box.setTitle(arg.substring(0, c1));
				box.setString(arg.substring(c1 + 1));
			} else {
				box.setTitle(arg);
			}
			form = box;
		}
		// The first command has type OK and the optional second has type BACK; commandAction tells
		// them apart by label.
		form.addCommand(new Command("确定", Command.OK, 1));
		if (emoji)
			form.addCommand(new Command("表情", Command.BACK, 2));
		form.setCommandListener(this);
		GameCanvas.show(form);
	}

	/**
	 * Returns the digit right before the option's ')' when a '-' comes before it, else 0. Example:
	 * "(num-2)" gives 2 and "(num)" gives 0.
	 */
	private static int parseFieldIndex(String params, int p) {
		int s = params.indexOf(')', p);
		int s2 = s - 1;
		char c = params.charAt(s2);
		if (c >= '0' && c <= '9' && params.charAt(s2 - 1) == '-') {
			return params.charAt(s2) - '0';
		} else {
			return 0;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this.form) {
			if ("确定".equals(c.getLabel())) {
				GameCanvas.show(GameCanvas.instance);
				String str;
				if (!useTextBox) {
					// Field texts are joined with char 30, the same separator build uses to read
					// labels. Example: prefix "p" with fields "a" and "b" gives p, a, char 30, b.
					str = this.prefix + fields[0].getString();
					for (int j = 1; j < fields.length; j++) {
						str += (char) 30 + fields[j].getString();
					}
				} else {
					TextBox box = (TextBox) form;
					str = prefix + box.getString();
				}
				GameCanvas.sendCommand(str);
				return;
			}
			if ("表情".equals(c.getLabel())) {
				GameCanvas.show(this);
				repaint();
			}

		}
	}

	public final void paint(Graphics g) {
		int ph = 100;
		if (ph > getHeight()) {
			ph = getHeight();
		}
		// Row height splits the space under the title bar into three. Example: ph 100 and
		// fontHeight 12 give h = (100 - 12 - 8) / 3 = 26.
		int h = (ph - GameCanvas.fontHeight - 8) / 3;
		int dx = (getWidth() - 100) / 2;
		int dy = (getHeight() - ph) / 2;
		int y;
		g.setColor(0xffffff);
		g.fillRect(dx, dy, 100, ph);
		g.setColor(0);
		g.drawRect(dx, dy, 100 - 1, ph - 1);
		g.fillRect(dx + 2, dy + 2, 100 - 4, GameCanvas.fontHeight);
		g.setColor(0xffffff);
		g.drawString("按数字键选择", getWidth() / 2, dy + 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		y = dy + 4 + GameCanvas.fontHeight;
		for (int j = 0; j < 3; j++) {
			int x = dx + 2;
			for (int k = 0; k < 3; k++) {
				// Each cell is 10 pixels for the digit plus 23 for the icon, so three cells fill
				// 99 of the 100-pixel box. The clip keeps each icon inside its cell.
				g.setClip(x, y, 10 + 23, h);
				g.drawString(String.valueOf(j * 3 + k + 1), x, y, Graphics.TOP | Graphics.LEFT);
				x += 10;
				GameCanvas.drawIcon(g, x, y, page * 9 + (j * 3 + k));
				x += 23;
			}
			y += h;
		}
		GameCanvas.drawStatusIcon(g, dx + 2, dy + ph - 11, 0);
		GameCanvas.drawStatusIcon(g, dx + 100 - 13, dy + ph - 11, 1);
	}

	public final void keyPressed(int key) {
		if ((key >= '1') && (key <= '9')) {
			// Keys '1' to '9' pick icon key - '1' + page*9. Example: page 1 and key '3' give
			// iconNames[11].
			String str = useTextBox ? ((TextBox) form).getString() : fields[0].getString();
			// The "{name}" tag is added to the shown field, or the text box, only if it fits its
			// max size. Otherwise it is dropped and the form returns unchanged.
			str += "{" + GameCanvas.iconNames[(key - '1' + (page * 9))] + "}";
			if (useTextBox) {
				if (str.length() <= ((TextBox) form).getMaxSize()) {
					((TextBox) form).setString(str);
				}
			} else if (str.length() <= fields[0].getMaxSize()) {
				fields[0].setString(str);
			}
			GameCanvas.show(form);
			return;
		}
		// soft keys return to the input form
		if ((key == -6) || (key == -7)) {
			GameCanvas.show(form);
			return;
		}

		// These four keys flip page between 0 and 1.
		if ((key == -4) || (key == '6') || (key == -3) || (key == '4')) {
			page = 1 - page;
			repaint();
		}
	}

}
