/*
 * Runs the startup screens as a state machine on the static stage: two timed logos (stages -1 and
 * 0), a logo with a cursor image (stage 1), a yes/no sound prompt (stage 2) and a cover screen
 * that waits for any key (stage 3). update adds 40 to the timer per call in the logo stages and
 * advances at 2000, dropping each stage's images when it leaves. paint draws the current stage on
 * a 240 by 320 screen. Setting the stage before loadImages lets logos for skipped stages go
 * unloaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
	private static int stage;
	private static SplashScreen instance;
	private int timer = 0;
	private Image logoImage0;
	private Image logoImage1;
	private Image logoImage;
	private Image cursorImage;
	public static Image coverImage;

	private SplashScreen() {
	}

	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	public final void releaseImages() {
		logoImage0 = null;
		logoImage1 = null;
		logoImage = null;
		cursorImage = null;
	}

	public final void loadImages() {
		// Stage 0 skips the first logo; stage 1 or higher skips both.
		if(stage < 0) {
			logoImage0 = ResourceReader.loadImage("/l/l0");
		}
		if(stage <= 0) {
			logoImage1 = ResourceReader.loadImage("/l/l1");
		}

		logoImage = ResourceReader.loadImage("/l/l");
		cursorImage = ResourceReader.loadImage("/l/c");
		coverImage = ResourceReader.loadImage("/l/cv");
	}

	public static void setStage(int s) {
		stage = s;
	}

	public final void paint(Graphics graphics) {
		switch(stage) {
		case -1:
			ScreenRenderer.fillRectColor(graphics, 16777215, 0, 0, 240, 320);
			ScreenRenderer.drawImageAt(graphics, this.logoImage0, 0, 120, 160, 3);
			break;
		case 0:
			ScreenRenderer.fillRectColor(graphics, Colors.splashBackground, 0, 0, 240, 320);
			ScreenRenderer.drawImageAt(graphics, this.logoImage1, 0, 120, 160, 3);
			break;
		case 1:
			ScreenRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
			ScreenRenderer.drawImageAt(graphics, this.logoImage, 0, 120, 160, 3);
			ScreenRenderer.drawImageAt(graphics, this.cursorImage, 0, 120, 320, 33);
			break;
		case 2:
			ScreenRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
			ScreenRenderer.drawColoredString(graphics, "是否开启音乐", 120, 160, 65, 16439945);
			ScreenRenderer.drawYesNo(graphics);
			graphics.drawString("默认否", 120, 320 - FontMetrics.bottomMargin - 6, 17);
			break;
		case 3:
			ScreenRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
			ScreenRenderer.drawImageAt(graphics, coverImage, 0, 120, 160, 3);
			if((this.timer >> 4) % 2 == 0) {
				ScreenRenderer.drawOutlinedText(graphics, "-按任意键继续-", 120, 320 - 4, 65, 16711680, 16777215);
				// The clip limits the second, coloured draw to a strip one line tall above the
				// bottom margin, and is restored to the full screen afterwards.
				graphics.setClip(0, 320 - FontMetrics.lineHeight - 4, 240, FontMetrics.lineHeight + 4);
				ScreenRenderer.drawColoredString(graphics, "-按任意键继续-", 120, 320 - 4, 65, 0);
				graphics.setClip(0, 0, 240, 320);
			}
		default:
		}
	}

	public final void update() {
		switch(stage) {
		case -1:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				this.logoImage0 = null;
				++stage;
			}
			break;
		case 0:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				this.logoImage1 = null;
				++stage;
			}
			break;
		case 1:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				++stage;
				this.logoImage = null;
				this.cursorImage = null;
			}
			break;
		case 2:
			// Mask 4096 sets sound mode 2 and mask 8208 sets mode 0; both play sound 1 and go to
			// the cover screen.
			if(InputState.isPressed(4096)) {
				SoundSettings.mode = 2;
				SoundSettings.play((byte)1);
				stage = 3;
			} else if(InputState.isPressed(8208)) {
				SoundSettings.mode = 0;
				SoundSettings.play((byte)1);
				stage = 3;
			}
			break;
		case 3:
			// The timer cycles from 0 to 31, so in paint timer >> 4 alternates between 0 and 1,
			// showing the prompt for 16 ticks and hiding it for the next 16.
			this.timer = ++this.timer > 31 ? 0 : this.timer;
			if(InputState.anyInput != 0) {
				// Cleared here so the same key press does not carry over into the title screen.
				InputState.anyInput = 0;
				InputState.getInstance().setScene(TitleScreen.getInstance());
			}
		default:
		}

	}
}
