/*
 * Animates a die that tumbles across the screen. Each draw call advances frame, moves the die
 * right by speed and follows a falling-then-bouncing height curve. It shows random faces first,
 * then settles on diceValue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceRoller
{
  public Image hangImage;
  private Image diceImage;
  public int startX;
  public int startY;
  public int diceValue;
  public int frame;
  public int posX;
  public int posY;
  public int speed;
  public int angle;
  public int flag;
  public int count;
  public byte status;
  public String[] options = {"收益", "退出"};

	public DiceRoller()
	{
        this.hangImage = GameCanvas.loadEncryptedImage("hang");
        this.diceImage = GameCanvas.loadEncryptedImage("saizi");
	}

//功能: 绘制骰子
	public final void draw(Graphics g)
	{
		int i;
		// A negative frame draws nothing. From 0 the animation runs until frame reaches 24, after
		// which the position stays fixed.
		if((i = this.frame) < 0)
			return;
        if(i < 24)
        {
            if(i < 18)
            {
                this.posX += this.speed;
            }
            if(i <= 3)
            {//下落
                // Heights traced: frames 0-3 give 0, 16, 64, 144; frames 4-9 dip to 82 at frame 6
                // and reach 154 at frame 9; frames 10-15 give 139, 127 at frame 12, then 154.
                this.posY = 16 * i * i;
            }
            else
                if(i <= 9)
                {//第一次弹跳
                    this.posY = 82 + 8 * (6 - i) * (6 - i);
                }
                else
                    if(i <= 15)
                    {//第二次弹跳
                        this.posY = 127 + 3 * (12 - i) * (12 - i);
                    }
            this.frame++;
        }
        // frame has already been incremented, so random faces appear through the draw of frame 15.
        // nextInt can be negative, so abs keeps the cell index in 0-11.
        if(this.frame < 16)
            drawDie(g, this.posX, this.posY, Math.abs(GameCanvas.random.nextInt() % 12));
        else
            drawDie(g, this.posX, this.posY, this.diceValue - 1);
	}

//功能: 绘制骰子
	private void drawDie(Graphics g,int p_x,int p_y,int p_num)
	{
		if(this.diceImage != null)
		{
			// The clip exposes one 21-pixel cell. Shifting the strip left by p_num*21 aligns cell
			// p_num there, so diceValue 1 shows the first cell.
			g.setClip(p_x, p_y, 21, 22);
			g.drawImage(this.diceImage, p_x - p_num * 21, p_y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
