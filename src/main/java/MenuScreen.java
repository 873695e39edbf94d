/*
 * Runs the game's front-end screens: the loading logo, the sound prompt, the intro animation, the
 * main menu, help, settings, about, the scrolling story and the save picker. startLoading starts a
 * worker thread that runs loadResources, which raises loadTarget in steps and then sets loadDone,
 * while the game loop calls update once per frame. update applies scrolling and timers, then calls
 * draw, which paints the page for the current state and leaves the logo once loading has finished.
 * onKeyPressed and onKeyReleased set bits in pressedKeys and releasedKeys that pollKeys reads and
 * clears, and onKeyPressed also makes most state changes. Entering the game sets GameCore.state to
 * 4 and hands control to a ResourceManager on GameCore.canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * One byte, state, selects the page, and every branch in draw, update and onKeyPressed compares it
 * against the STATE_ constants by value.
 */
public final class MenuScreen {
	// 开始动画角色
	public PlayerRole startAnimation;
	// 当前界面状态
	public byte state;
	// 进入游戏状态
	public static byte STATE_GAME = 0;
	// logo状态
	public static byte STATE_LOGO = 1;
	// 音效提示
	public static byte STATE_SOUND_PROMPT = 2;
	// 开始动画
	public static byte STATE_START_ANIM = 3;
	// 主菜单
	public static byte STATE_MAIN_MENU = 4;
	// 游戏帮助
	public static byte STATE_HELP = 5;
	// 游戏设置
	public static byte STATE_SETTINGS = 6;
	// 当前帮助页，7 表示帮助目录
	public byte helpTopic = 7;
	// 背景故事
	public static byte STATE_STORY = 7;
	// 开始画面
	public static byte STATE_SPLASH = 8;
	// 关于我们
	public static byte STATE_ABOUT = 9;
	// 读取游戏
	public static byte STATE_LOAD_SAVE = 10;

	/**
	 * Drawn on both sides of the selected main-menu item, with the right copy mirrored at draw
	 * time; loadResources must have set it before the main menu is drawn.
	 */
	public Image triangleImage;

	// 资源加载完成标志
	public boolean loadDone = false;

	// 加载进度目标值
	private byte loadTarget;

	// 当前显示的加载进度
	private byte loadProgress;

	public Image swordImage;

	public Image swordRedImage;

	/**
	 * Loaded when the object is built and loaded again in startLoading; draw sets it to null when
	 * loading ends.
	 */
	public Image logoImage = DrawUtil.loadImage("/sys/legamelogo.png");

	public Image splashImage;

	// /////////////////////////////////////////////////////////////主菜单
	public byte menuIndex;

	public String[] mainMenuItems;

	/**
	 * Null until the end of loadResources, which points it at mainMenuItems.
	 */
	public String[] currentMenuItems;
	// //////////////////////////////游戏帮助////////////////////////////////////////

	public String[] helpTopics;

	public String helpText1;

	public String[] helpPage1Lines;

	public String helpText2;

	public String[] helpPage2Lines;

	public String helpText3;

	public String[] helpPage3Lines;

	public String helpText4;

	public String[] helpPage4Lines;

	public String helpText5;

	public String[] helpPage5Lines;

	public String helpText6;

	public String[] helpPage6Lines;

	// ////////////////////////////////游戏设置///////////////////////////////////////////////////////
	public String[] settingsItems;

	public byte settingsIndex;

	public String storyText;

	public String[] storyLines;

	/**
	 * True if any of the three numbered save stores exists; needed to select or confirm "继续旅程".
	 */
	public boolean hasSave; // 是否有存档

	/**
	 * Set only when Screen.extraSaveStore exists, and checked before "时光旅行" starts.
	 */
	public boolean hasExtraSave;
	/** 帮助内容滚动偏移 */
	public short helpScrollY;
	/** 关于我们内容滚动偏移 */
	public short aboutScrollY;
	/** 关于我们文本内容 */
	public String aboutUsText;

	/**
	 * Optional extra menu label read from /sys/m.ps; when null or empty, buildMenus leaves the
	 * item out.
	 */
	public String addMenuLabel;

	public String addMenuLink;

	/** 关于我们文本行数组 */
	public String[] aboutUsLines;

	/**
	 * Toggles between 0 and 5 every third frame, which shifts the menu arrows outward and back.
	 */
	public byte blinkOffset; // 动画闪动偏移

	/**
	 * Labels in the same order as saveSlots, so saveIndex selects both the label passed to
	 * loadGame and the slot being drawn.
	 */
	public String[] progressItems; // 读档标题数组

	/**
	 * Sorted slot numbers 1 to 3 of the save stores found; a value of n reads the Screen.slot*
	 * arrays at index n - 1.
	 */
	public byte[] saveSlots; // 各存档槽位标记
	/** 当前读档选中索引 */
	public byte saveIndex;
	/** 已按下的按键标志 */
	public int pressedKeys = 0;
	/** 本帧内已松开的按键标志 */
	public int releasedKeys = 0;

	/**
	 * Loaded only when first needed by loadBackImage, and set to null by releaseBackImages when a
	 * page closes.
	 */
	public Image backImage;

	public Image borderBeauty;

	public Image borderTh;

	public Image borderBeauty2;

	public Image borderCenterDot;

	public Image borderLv;

	// 音效提示框展开的宽高
	public static int promptWidth;

	public static int promptHeight;

	// 音效提示框出现前的帧计数
	public static int promptDelay;

	/**
	 * Index of the highlighted help topic.
	 */
	private static int helpCursor;

	/**
	 * First topic shown in the scrolling list.
	 */
	private static int helpScrollTop;

	/**
	 * Set to 6 by draw in the help state, so list navigation depends on the list having been drawn
	 * at least once.
	 */
	private static int helpVisibleCount;

	/**
	 * Screen row of the cursor inside the visible list; normal navigation keeps helpCursor equal
	 * to helpScrollTop + helpCursorRow.
	 */
	private static int helpCursorRow;

	public Image menuImage;

	// 背景故事滚动位置
	public short storyY;

	public short storyX;

	// 背景故事滚动速度
	public byte storySpeed;

	// 背景故事滚动结束位置
	public short storyEndY;

	/**
	 * Set when control passes to the game; onKeyPressed and handleScroll then do nothing.
	 */
	public boolean busy;

	/**
	 * 1 while the white band is narrowing; any higher value plays the intro animation.
	 */
	private byte introPhase = 1;

	/**
	 * Shrinks by 2 per frame, so phase 1 lasts 25 frames.
	 */
	private byte introWidth = 50;

	/**
	 * Only screens at least 240 wide use the sword images; narrower screens draw a plain progress
	 * bar instead.
	 */
	public MenuScreen() {
		if (Screen.width >= 240) {
			this.swordImage = DrawUtil.loadImage("/sys/sword.ps");
			this.swordRedImage = DrawUtil.loadImage("/sys/swordred.ps");
		}
	}

	/**
	 * Must run after addMenuLabel has been read, because the extra item goes just before "退出游戏".
	 * onKeyPressed and the settings code choose actions by comparing these exact label strings, so
	 * a renamed label no longer triggers its action.
	 */
	private void buildMenus() {
		if (GameMIDlet.self.allowMusic) {
			// "音乐开关" exists only when music is allowed; otherwise settings holds just "返回".
			this.settingsItems = new String[] { "音乐开关", "返回" };
			if ((this.addMenuLabel != null) && (!this.addMenuLabel.equals(""))) {
				this.mainMenuItems = new String[] { "开始旅程", "继续旅程", "游戏帮助", "游戏设置",
						"关于我们", this.addMenuLabel, "退出游戏" };
			} else {
				this.mainMenuItems = new String[] { "开始旅程", "继续旅程", "游戏帮助", "游戏设置",
						"关于我们", "退出游戏" };
			}

			String[] allMenuItems = new String[] { "开始旅程", "继续旅程", "时光旅行", "游戏帮助", "游戏设置",
					"关于我们", "退出游戏" };
		} else {
			if ((this.addMenuLabel != null) && (!this.addMenuLabel.equals(""))) {
				this.mainMenuItems = new String[] { "开始旅程", "继续旅程", "游戏帮助",
						"关于我们", this.addMenuLabel, "退出游戏" };
			} else {
				this.mainMenuItems = new String[] { "开始旅程", "继续旅程", "游戏帮助",
						"关于我们", "退出游戏" };
			}
			this.settingsItems = new String[] { "返回" };

			String[] allMenuItems = new String[] { "开始旅程", "继续旅程", "时光旅行", "游戏帮助",
					"关于我们", "退出游戏" };
		}

		// Six topics, whose indexes 0 to 5 become helpTopic and select the matching
		// helpPageNLines.
		this.helpTopics = new String[] { "游戏介绍", "操作说明", "如何提升武功等级", "如何分配属性点", "战斗评价",
				"如何合成" };
	}

	/**
	 * The instance initializer of the anonymous Runnable runs on the calling thread: it loads the
	 * logo images and then starts a thread that calls runMenuLoad. State switches to the logo
	 * page, where draw shows progress while that thread works.
	 */
	public final void startLoading() {
		new Runnable() {
			public Thread thread;
			private final MenuScreen menu;

			{
				this.menu = MenuScreen.this;
				if (Screen.width >= 240) {
					MenuScreen.this.swordImage = DrawUtil.loadImage("/sys/sword.ps");
					MenuScreen.this.swordRedImage = DrawUtil.loadImage("/sys/swordred.ps");
				}

				MenuScreen.this.logoImage = DrawUtil.loadImage("/sys/legamelogo.png");
				this.thread = new Thread(this);
				this.thread.start();
			}

			public final void run() {
				MenuScreen.runMenuLoad(this.menu);

				// 完成资源加载
				this.menu.loadDone = true;
			}
		};

		this.state = STATE_LOGO;
	}

	/**
	 * Any exception from platformRequest is printed and swallowed, so callers always go on to
	 * destroyApp.
	 */
	private static void openUrl(String url) {
		try {
			GameMIDlet.self.platformRequest(url);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Runs on the loader thread. Each loadTarget assignment is a progress milestone that draw
	 * animates toward, and the last two steps must stay in this order: buildMenus needs
	 * addMenuLabel, and currentMenuItems needs mainMenuItems.
	 */
	private void loadResources() {
		this.loadTarget = 0;

		// With useStart the menu background is the start animation (progress 30 after its script
		// loads); without it, a single menu image is used (progress 50).
		if (GameMIDlet.self.useStart) {
			ImageEntry animation = new ImageEntry();

			animation.loadAnimation("/start/start1.ani");
			this.loadTarget = 30;
			animation.loadImages("/start/");
			if (GameMIDlet.self.cutSpLibImg) {
				animation.cutImage();
			}

			this.startAnimation = new PlayerRole();
			this.startAnimation.animation = animation;
			// This centered position is replaced by (0, Screen.height) whenever draw paints the
			// animation.
			this.startAnimation.posX = ((short) (Screen.width / 2));
			this.startAnimation.posY = ((short) (Screen.height / 2));
		} else {
			this.loadTarget = 50;
			// An imgType of 0 or less selects the .ps form of the menu background; any other value
			// selects the .png.
			if (GameMIDlet.self.imgType <= 0) {
				this.menuImage = DrawUtil.loadImage("/start/menuBack.ps");
			} else {
				this.menuImage = DrawUtil.loadImage("/start/menuBack.png");
			}
		}

		this.triangleImage = DrawUtil.loadImage("/sys/new/lTriangle.png");
		Image.createImage(this.triangleImage, 0, 0, this.triangleImage
				.getWidth(), this.triangleImage.getHeight(), Sprite.TRANS_MIRROR);
		this.loadTarget = 70;
		DrawUtil.loadImage("/sys/arrow.ps");
		// The story is taken from between its start and end markers, wrapped to the screen width
		// minus 10, and the unwrapped text is then dropped.
		this.storyText = DrawUtil.extractSection(DrawUtil.readText("/txt/story.txt"), "startStory:",
				"startStoryEnd");
		this.storyLines = DrawUtil.splitLines(this.storyText, "\r\n",
				Screen.width - 10);
		this.storyText = null;
		// about.txt holds six help sections, each between a "helpN:" marker and a "helpNEnd"
		// marker.
		String aboutText = DrawUtil.readText("/txt/about.txt");

		this.helpText1 = DrawUtil.extractSection(aboutText, "help1:", "help1End");
		this.helpText2 = DrawUtil.extractSection(aboutText, "help2:", "help2End");
		this.helpText3 = DrawUtil.extractSection(aboutText, "help3:", "help3End");
		this.helpText4 = DrawUtil.extractSection(aboutText, "help4:", "help4End");
		this.helpText5 = DrawUtil.extractSection(aboutText, "help5:", "help5End");
		this.helpText6 = DrawUtil.extractSection(aboutText, "help6:", "help6End");
		this.helpPage1Lines = DrawUtil.splitLines(this.helpText1, "\r\n",
				Screen.width - 10);
		this.helpPage2Lines = DrawUtil.splitLines(this.helpText2, "\r\n",
				Screen.width - 10);
		this.helpPage3Lines = DrawUtil.splitLines(this.helpText3, "\r\n",
				Screen.width - 10);
		this.helpPage4Lines = DrawUtil.splitLines(this.helpText4, "\r\n",
				Screen.width - 10);
		this.helpPage5Lines = DrawUtil.splitLines(this.helpText5, "\r\n",
				Screen.width - 10);
		this.helpPage6Lines = DrawUtil.splitLines(this.helpText6, "\r\n",
				Screen.width - 10);
		// 分行后释放原始文本
		this.helpText1 = null;
		this.helpText2 = null;
		this.helpText3 = null;
		this.helpText4 = null;
		this.helpText5 = null;
		this.helpText6 = null;

		// The config text supplies the about-us section and the optional extra menu label and
		// link.
		String configText = DrawUtil.readText("/sys/m.ps");

		this.aboutUsText = DrawUtil.extractSection(configText, "aboutUs:", "aboutUsEnd");
		this.addMenuLabel = DrawUtil.readValue(configText, "addMenu");
		System.out.println("addMenu" + this.addMenuLabel);
		this.addMenuLink = DrawUtil.readValue(configText, "addMenuLink");
		this.aboutUsLines = DrawUtil.splitLines(this.aboutUsText, "\r\n",
				Screen.width - 10);
		this.aboutUsText = null;
		this.loadTarget = 90;
		this.buildMenus();
		this.hasSave = false;
		this.hasExtraSave = false;
		// Slot numbers are appended in the order the platform lists the stores, which is why they
		// are sorted below.
		String[] stores = RecordStore.listRecordStores();
		System.out.println("存档：" + DrawUtil.join(stores));
		for (int i = 0; (stores != null) && (i < stores.length); ++i) {
			if (stores[i].equals(Screen.saveStore1)) {
				this.hasSave = true;
				this.saveSlots = DrawUtil.appendByte(this.saveSlots, 1);
			} else if (stores[i].equals(Screen.saveStore2)) {
				this.hasSave = true;
				this.saveSlots = DrawUtil.appendByte(this.saveSlots, 2);
			} else if (stores[i].equals(Screen.saveStore3)) {
				this.hasSave = true;
				this.saveSlots = DrawUtil.appendByte(this.saveSlots, 3);
			} else if (stores[i].equals(Screen.extraSaveStore)) {
				this.hasExtraSave = true;
			}
		}

		// Sorting makes slots display in ascending order, with progressItems built in the same
		// order. For example, stores listed as slot 3 then slot 1 give saveSlots {3, 1}, sorted to
		// {1, 3}, and progressItems {"进度一", "进度三"}.
		if (this.saveSlots != null) {
			this.saveSlots = Utils.sortBytes(this.saveSlots);
			for (int i = 0; i < this.saveSlots.length; ++i) {
				switch (this.saveSlots[i]) {
					case 1: {
						this.progressItems = Utils.appendString(this.progressItems,
								("进度一"));
						break;
					}
					case 2: {
						this.progressItems = Utils.appendString(this.progressItems,
								("进度二"));
						break;
					}
					case 3: {
						this.progressItems = Utils.appendString(this.progressItems,
								("进度三"));
						break;
					}
					default:
						break;
				}
			}
		}

		this.currentMenuItems = this.mainMenuItems;
		this.loadTarget = 100;
	}

	// 根据按键处理背景故事加速及帮助、关于页面的滚动
	private void handleScroll() {
		// This method runs from update and again from draw on the help, about and story pages.
		// Every pollKeys call also applies pending releases.
		if (this.busy) {
			return;
		}

		// 0x100 is 1 << Canvas.FIRE and 0x40 is 1 << Canvas.DOWN, as set in onKeyPressed; holding
		// either one scrolls the story at speed 10, which is 30 px per frame.
		if (this.state == STATE_STORY) {
			if (((this.pollKeys() & 0x100) != 0)
					|| ((this.pollKeys() & 0x40) != 0)) {
				this.storySpeed = 10;
				return;
			}
			this.storySpeed = 1;
			// Without a held key the speed is 1, except on model D608, where it is 3.
			if (GameMIDlet.self.phonemodel.equals("D608")) {
				this.storySpeed = 3;
				return;
			}
		} else if (this.state == STATE_HELP) {
			String[] lines = null;
			switch (this.helpTopic) {
			case 0:
				lines = this.helpPage1Lines;
				break;
			case 1:
				lines = this.helpPage2Lines;
				break;
			case 2:
				lines = this.helpPage3Lines;
				break;
			case 3:
				lines = this.helpPage4Lines;
				break;
			case 4:
				lines = this.helpPage5Lines;
				break;
			case 5:
				lines = this.helpPage6Lines;
				break;
			default:
				break;
			}

			// Only an open help page (topics 0 to 5) scrolls; the topic list ignores these keys
			// here.
			if (this.helpTopic == 0
					|| this.helpTopic == 1
					|| this.helpTopic == 2
					|| this.helpTopic == 3
					|| this.helpTopic == 4
					|| this.helpTopic == 5) {
				// Bit 2 is 1 << Canvas.UP; it moves the text down 4 px at a time until the offset
				// returns to 0.
				if ((this.pollKeys() & 2) != 0) {
					if (this.helpScrollY < 0) {
						this.helpScrollY += 4;
						return;
					}
				} else if (((this.pollKeys() & 0x40) != 0)
						&& ((DrawUtil.font.getHeight() + 5
								+ (DrawUtil.font.getHeight() * lines.length) + this.helpScrollY) > Screen.height)) {
					this.helpScrollY -= 4;
				}
			}
			return;
		} else if (this.state == STATE_ABOUT) {
			// Same rules as the help pages, applied to the about-us lines.
			if ((this.pollKeys() & 2) != 0) {
				if (this.aboutScrollY < 0) {
					this.aboutScrollY += 4;
					return;
				}
			} else if (((this.pollKeys() & 0x40) != 0)
					&& ((DrawUtil.font.getHeight() + 5
							+ (DrawUtil.font.getHeight() * this.aboutUsLines.length) + this.aboutScrollY) > Screen.height)) {
				this.aboutScrollY -= 4;
			}
		}
	}

	/**
	 * The key arrives as a game action and is compared with Canvas constants. The state's action
	 * runs first, and the key's bit is recorded afterward for handleScroll.
	 */
	public final void onKeyPressed(int key) {
		if (this.busy) {
			return;
		}
		boolean isE2 = GameMIDlet.self.phonemodel.equals("E2");
		boolean isV8 = GameMIDlet.self.phonemodel.equals("V8");
		byte confirmKey = GameConfig.keyConfirm;
		byte backKey = GameConfig.keyCancel;

		// 这两款机型左右软键对调
		if (isE2 || isV8) {
			System.out.println("keyPressed------1");
			confirmKey = GameConfig.keyCancel;
			backKey = GameConfig.keyConfirm;
		}

		if (this.state == STATE_SOUND_PROMPT) {
			// Keys count only after the box has finished growing, when promptWidth has been
			// clamped to exactly the target width.
			if (promptWidth == (Screen.width >> 1) + 30) {
				// Either answer moves on, and playMusic records the choice; the next page depends
				// on useStart.
				if (key == confirmKey) {
					GameMIDlet.self.playMusic = true;
					if (GameMIDlet.self.useStart) {
						this.state = STATE_START_ANIM;
					} else {
						this.state = STATE_MAIN_MENU;
					}

				} else if (key == backKey) {
					GameMIDlet.self.playMusic = false;
					if (GameMIDlet.self.useStart) {
						this.state = STATE_START_ANIM;
					} else {
						this.state = STATE_MAIN_MENU;
					}
				}
			}
			// Background and border images are dropped on every key in this state; loadBackImage
			// and loadBorderImages reload them on the next draw.
			this.releaseBackImages();
		} else if (this.state == STATE_START_ANIM) {
			// Skipping jumps to the last animation frame so the menu background appears complete
			// at once.
			if ((key == confirmKey) || (key == Canvas.FIRE)) {
				if (this.startAnimation != null) {
					// 跳到动画最后一帧
					this.startAnimation.setFrameIndex(this.startAnimation.frameCount(this.startAnimation.animId) - 1);
				}

				if (this.startAnimation != null) {
					this.startAnimation.setPlayMode(1);
				}

				this.state = STATE_MAIN_MENU;
			}

		} else if (this.state == STATE_MAIN_MENU) {
			// Any key other than confirm or FIRE only moves the cursor, and only LEFT and RIGHT
			// have an effect.
			if ((key != confirmKey) && (key != Canvas.FIRE)) {
				if (key == Canvas.LEFT) {
					if (this.menuIndex > 0) {
						// When moving left lands on "继续旅程" without a save, the cursor skips one more
						// item, wrapping to the last item if that was index 0.
						--this.menuIndex;
						// 没有存档时跳过“继续旅程”
						if (this.currentMenuItems[this.menuIndex].equals("继续旅程") && !this.hasSave) {
							if (this.menuIndex > 0) {
								--this.menuIndex;
							} else {
								this.menuIndex = ((byte) (this.currentMenuItems.length - 1));
							}
						}
					} else {
						this.menuIndex = ((byte) (this.currentMenuItems.length - 1));
					}

				} else if (key == Canvas.RIGHT) {
					// Mirror of the left case. Skipping past the last item wraps to 0.
					if (this.menuIndex < this.currentMenuItems.length - 1) {
						++this.menuIndex;
						if (this.currentMenuItems[this.menuIndex].equals("继续旅程") && !this.hasSave) {
							if (this.menuIndex < this.currentMenuItems.length - 1) {
								++this.menuIndex;
							} else {
								this.menuIndex = 0;
							}
						}
					} else {
						this.menuIndex = 0;
					}
				}
			} else if (this.currentMenuItems[this.menuIndex].equals("开始旅程")) {
				// The story starts just below the screen and ends once its last line passes the
				// top. For example, 30 lines with a font height of 16 give storyEndY = -480.
				this.storySpeed = 1;
				this.storyX = 5;
				this.storyY = Screen.height;
				this.storyEndY = (short) -(this.storyLines.length * DrawUtil.font.getHeight());
				this.state = STATE_STORY;
				this.busy = false;
				ResourceManager.newGameFlag = true;
			} else if (this.currentMenuItems[this.menuIndex].equals("继续旅程")) {
				// When the save-info store exists, its details are loaded so draw can show a name,
				// level and time for each slot.
				this.state = STATE_LOAD_SAVE;
				String[] stores = RecordStore.listRecordStores();
				System.out.println("存档3：" + DrawUtil.join(stores));
				for (int i = 0; (stores != null) && (i < stores.length); ++i) {
					if (stores[i].equals(Screen.saveInfoStore)) {
						Screen.saveInfoLoaded = true;
						Screen.loadSaveInfo();
					}
				}
			} else if (this.currentMenuItems[this.menuIndex].equals("时光旅行")) {
				if (this.hasExtraSave) {
					this.state = STATE_GAME;
					GameCore.state = 4;
					if (GameCore.canvas.resourceManager == null) {
						GameCore.canvas.resourceManager = new ResourceManager();
					}

					GameCore.canvas.resourceManager.startTimeTravel();
				}
			} else if (this.currentMenuItems[this.menuIndex].equals("游戏帮助")) {
				this.state = STATE_HELP;
			} else if (this.currentMenuItems[this.menuIndex].equals("游戏设置")) {
				this.state = STATE_SETTINGS;
			} else if (this.currentMenuItems[this.menuIndex].equals(this.addMenuLabel)) {
				openUrl(this.addMenuLink);
				try {
					GameMIDlet.self.destroyApp(true);
				} catch (MIDletStateChangeException ex) {
					ex.printStackTrace();
				}
			} else if (this.currentMenuItems[this.menuIndex].equals("关于我们")) {
				this.state = STATE_ABOUT;
			} else if (this.currentMenuItems[this.menuIndex].equals("玩家社区")) {
				// The game thread is stopped and the resource manager dropped before the platform
				// request and exit.
				GameMIDlet.self.stopThread();
				GameMIDlet.self.gameCore.resourceManager = null;
				try {
					GameMIDlet.self.platformRequest("http://wap.community.example/wap/");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					GameMIDlet.self.destroyApp(true);
				} catch (MIDletStateChangeException ex) {
					ex.printStackTrace();
				}

			} else if (this.currentMenuItems[this.menuIndex].equals("退出游戏")) {
				try {
					GameMIDlet.self.destroyApp(true);
				} catch (MIDletStateChangeException ex) {
					ex.printStackTrace();
				}
			}

		} else if (this.state == STATE_LOAD_SAVE) {
			// UP and DOWN move between saves and stop at the ends (no wrap); back returns to the
			// menu.
			if ((key != confirmKey) && (key != Canvas.FIRE)) {
				if (key == backKey) {
					this.state = STATE_MAIN_MENU;
					this.releaseBackImages();
				} else if (key == Canvas.UP) {
					if (this.saveIndex > 0) {
						--this.saveIndex;
					}
				} else if ((key == Canvas.DOWN)
						&& (this.saveIndex < this.progressItems.length - 1)) {
					++this.saveIndex;
				}
			} else if (this.hasSave) {
				this.state = STATE_GAME;
				this.busy = true;
				this.startAnimation = null;
				GameCore.state = 4;
				if (GameCore.canvas.resourceManager == null) {
					Runtime.getRuntime().freeMemory();
					GameCore.canvas.resourceManager = new ResourceManager();
					Runtime.getRuntime().freeMemory();
				}

				GameCore.canvas.resourceManager.loadGame(this.progressItems[this.saveIndex]);
				this.menuImage = null;
				this.releaseBackImages();
			}

		} else if (this.state == STATE_HELP) {
			if (key == backKey) {
				// Back from an open page returns to the topic list; back from the list resets the
				// cursor and returns to the main menu.
				switch (this.helpTopic) {
				case 0: {
					this.helpTopic = 7;
					break;
				}
				case 1: {
					this.helpTopic = 7;
					break;
				}
				case 2: {
					this.helpTopic = 7;
					break;
				}
				case 3: {
					this.helpTopic = 7;
					break;
				}
				case 4: {
					this.helpTopic = 7;
					break;
				}
				case 5: {
					this.helpTopic = 7;
					break;
				}
				case 7: {
					helpCursor = 0;
					helpScrollTop = 0;
					helpCursorRow = 0;
					this.state = STATE_MAIN_MENU;
					this.releaseBackImages();
					break;
				}
				default:
					break;
				}

			} else if (key == Canvas.UP) {
				// UP and DOWN move the cursor only on the topic list.
				if (this.helpTopic == 7) {
					if (helpCursor > 0) {
						--helpCursor;
						if (helpCursorRow > 0) {
							--helpCursorRow;
						} else {
							helpCursorRow = 0;
							if (helpScrollTop > 0) {
								--helpScrollTop;
							}
						}
					} else {
						// 循环到最后一项
						helpCursor = this.helpTopics.length - 1;
						// Wrapping to the last topic puts it on the bottom row. For example, with
						// 6 topics and 6 visible rows, the top is 0 and the row is 5.
						helpScrollTop = this.helpTopics.length - 1 - (helpVisibleCount - 1);
						helpCursorRow = helpVisibleCount - 1;
					}

				}

			} else if (key == Canvas.DOWN) {
				if (this.helpTopic == 7) {
					if (helpCursor < this.helpTopics.length - 1) {
						++helpCursor;
						if (helpCursorRow < helpVisibleCount - 1) {
							++helpCursorRow;
						} else {
							helpCursorRow = helpVisibleCount - 1;
							// The window scrolls only once the cursor is past the first window and
							// the window has not reached the end of the list.
							if (helpCursor > helpVisibleCount - 1
									&& helpScrollTop < this.helpTopics.length - helpVisibleCount) {
								++helpScrollTop;
							}
						}
					} else {
						// Moving down from the last topic wraps to the first topic and resets the
						// window.
						helpCursor = 0;
						helpScrollTop = 0;
						helpCursorRow = 0;
					}
				}

			} else if ((key == confirmKey) || (key == Canvas.FIRE)) {
				// Opens the page under the cursor with its scroll reset to the top.
				this.helpTopic = ((byte) helpCursor);
				this.helpScrollY = 0;

			}
		} else if (this.state == STATE_ABOUT) {
			if (key == backKey) {
				this.state = STATE_MAIN_MENU;
				this.releaseBackImages();
			}

		} else if (this.state == STATE_SETTINGS) {
			if ((key != confirmKey) && (key != Canvas.FIRE)) {
				if (key == backKey) {
					this.state = STATE_MAIN_MENU;
					this.releaseBackImages();
				} else if (key == Canvas.UP) {
					if (this.settingsIndex > 0) {
						--this.settingsIndex;
					}
				} else if ((key == Canvas.DOWN)
						&& (this.settingsIndex < this.settingsItems.length - 1)) {
					++this.settingsIndex;
				}
			} else if (this.settingsItems[this.settingsIndex].equals("音乐开关")) {
				GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
			} else if (this.settingsItems[this.settingsIndex].equals("返回")) {
				this.state = STATE_MAIN_MENU;
				this.releaseBackImages();
			}
		} else if (this.state == STATE_SPLASH) {
			// Any key on the splash page starts a new game; startNewGame runs only when a new
			// ResourceManager is created.
			this.busy = true;
			this.startAnimation = null;
			this.menuImage = null;

			GameCore.state = 4;
			if (GameCore.canvas.resourceManager == null) {
				GameCore.canvas.resourceManager = new ResourceManager();
				GameCore.canvas.resourceManager.startNewGame();
			}

		}

		// Action 0 means no game action, so nothing is recorded. Clearing this key's release bit
		// stops a quick press-release-press from being lost, and pollKeys then applies the
		// releases of other keys.
		if (key != 0) {
			int bit = 1 << key;

			this.pressedKeys |= bit;
			this.releasedKeys &= ~bit;
			this.pollKeys();
		}
	}

	/**
	 * Unlike onKeyPressed, this receives a raw key code and maps it itself. Polling at once
	 * removes the key from pressedKeys, so pressedKeys holds only keys still down.
	 */
	public final void onKeyReleased(int keyCode) {
		int key;

		if ((key = GameConfig.mapKey(keyCode)) != 0) {
			this.releasedKeys |= 1 << key;
			this.pollKeys();
		}
	}

	// 返回当前按键标志，并清除已松开的按键
	private int pollKeys() {
		int keys = this.pressedKeys;

		this.pressedKeys &= ~this.releasedKeys;
		this.releasedKeys = 0;
		return keys;
	}

	// 读档选项框
	private static void drawSlotBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(10128995);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(8873028);
		g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
	}

	/**
	 * The whole canvas is cleared black, then drawing is clipped to the logical Screen size.
	 * Anchors use MIDP Graphics bits: 3 is HCENTER|VCENTER, 17 is TOP|HCENTER, 20 is TOP|LEFT, 24
	 * is TOP|RIGHT, 33 is BOTTOM|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
	 */
	private void draw(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameCore.canvas.canvasWidth, GameCore.canvas.canvasHeight);
		g.fillRect(0, 0, GameCore.canvas.canvasWidth, GameCore.canvas.canvasHeight);
		g.setClip(0, 0, Screen.width, Screen.height);
		if (this.state == STATE_LOGO) {
			// logo
			if (Screen.width >= 240) {
				if (this.swordImage != null) {
					g.drawImage(this.swordImage, Screen.width / 2,
							Screen.height / 2, 3);
				}

				// The red sword is clipped to loadProgress percent of its width over the plain
				// sword; for example, a 200 px image at 70 shows 140 px of red.
				if (this.swordRedImage != null) {
					// 按加载进度裁剪红色剑身
					g.setClip(Screen.width / 2 - this.swordRedImage.getWidth() / 2,
							Screen.height / 2 - this.swordRedImage.getHeight() / 2,
							this.swordRedImage.getWidth() * this.loadProgress / 100,
							this.swordRedImage.getHeight());
					g.drawImage(this.swordRedImage, Screen.width / 2,
							Screen.height / 2, 3);
					g.setClip(0, 0, Screen.width, Screen.height);
				}
			} else {
				// On narrow screens the progress bar is 100 px wide, so its filled width equals
				// loadProgress.
				g.setColor(16777215);
				g.fillRoundRect(Screen.width / 2 - 52, Screen.height / 2 - 4,
						104, 8, 8, 8);
				g.setColor(5380360);
				g.fillRoundRect(Screen.width / 2 - 50, Screen.height / 2 - 2,
						100, 4, 8, 8);
				g.setColor(16235883);
				g.fillRoundRect(Screen.width / 2 - 50, Screen.height / 2 - 2,
						100 * this.loadProgress / 100, 4, 8, 8);
			}

			if (this.logoImage != null) {
				g.drawImage(this.logoImage, Screen.width - 2,
						Screen.height - 2, 40);
			}

			// Targets are multiples of 10, so progress lands on each target exactly; the clamp
			// only guards against overshoot.
			if (this.loadProgress < this.loadTarget) {
				this.loadProgress += 10;
				if (this.loadProgress > this.loadTarget) {
					this.loadProgress = this.loadTarget;
				}
			}

			// Once loading is done, the logo images are freed and the next page is chosen in
			// order: the sound prompt if music is allowed, then the intro if useStart, otherwise
			// the main menu.
			if (this.loadDone && this.loadProgress >= 100) {
				this.loadTarget = 0;
				this.loadProgress = 0;
				this.swordRedImage = null;
				this.swordImage = null;
				this.logoImage = null;
				if (GameMIDlet.self.allowMusic) {
					this.state = STATE_SOUND_PROMPT;
					return;
				}
				if (GameMIDlet.self.useStart) {
					this.state = STATE_START_ANIM;
					return;
				}
				this.state = STATE_MAIN_MENU;
				return;
			}

		} else if (this.state == STATE_SOUND_PROMPT) {
			// From the tenth frame the box grows 30 px wide per frame and is then fixed to the
			// target. For example, a width of 240 gives a target of 150, reached as 30, 60, 90,
			// 120, 150; a width of 176 gives 118, so one frame shows 120 before the clamp.
			int targetWidth = (Screen.width >> 1) + 30;
			int targetHeight = DrawUtil.lineHeight * 2;
			boolean isE2 = GameMIDlet.self.phonemodel.equals("E2");
			boolean isV8 = GameMIDlet.self.phonemodel.equals("V8");

			if (Screen.width >= 240) {
				this.loadBackImage();
				g.drawImage(this.backImage, 0, 0, 20);
			} else {
				g.setColor(12759964);
				g.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
			}

			this.drawFrameBorder(g, 0, Screen.height);
			promptDelay++;
			if (promptDelay >= 10) {
				// 提示框逐渐展开
				if (promptWidth < targetWidth) {
					promptWidth += 30;
					promptHeight += 4;
				} else {
					promptWidth = targetWidth;
					promptHeight = targetHeight;
				}

				g.setColor(9179673);
				g.fillRoundRect((Screen.width >> 1 >> 1) - 17,
						(Screen.height >> 1) - 2,
						promptWidth + 4, promptHeight + 4, 8, 8);
				g.setColor(16511199);
				g.fillRoundRect((Screen.width >> 1 >> 1) - 15,
						Screen.height >> 1,
						promptWidth, promptHeight, 8, 8);
			}

			// Text and labels appear only once the width equals the target; E2 and V8 show "是" and
			// "否" on swapped sides to match their swapped keys.
			if (promptWidth == targetWidth) {
				DrawUtil.drawOutlinedString(g, "是否开启音效?", (Screen.width >> 1)
						- (DrawUtil.font.stringWidth("是否开启音效?") >> 1), (Screen.height >> 1) + 10,
						0, 16777215, 20);

				if (isE2 || isV8) {
					DrawUtil.drawOutlinedString(g, "否", 8, Screen.height - 8,
							0, 16777215, 36);
					DrawUtil.drawOutlinedString(g, "是", Screen.width - 8,
							Screen.height - 8, 0, 16777215, 40);
					return;
				}

				DrawUtil.drawOutlinedString(g, "是", 8, Screen.height - 8,
						0, 16777215, 36);
				DrawUtil.drawOutlinedString(g, "否", Screen.width - 8,
						Screen.height - 8, 0, 16777215, 40);
			}
			return;
		} else if (this.state == STATE_START_ANIM) {
			g.setClip(0, 0, Screen.width, Screen.height);
			// Phase 1 draws a centered white band that narrows 2 px per frame; when it reaches 0,
			// the animation phase begins.
			if (this.introPhase == 1) {
				// 白色光带逐渐收窄
				g.setColor(16777215);
				g.fillRect(Screen.width / 2 - this.introWidth / 2, 0, this.introWidth,
						Screen.height);
				if (this.introWidth > 0) {
					this.introWidth -= 2;
					if (this.introWidth <= 0) {
						++this.introPhase;
						return;
					}
				}
			} else if ((this.introPhase > 1) && (this.startAnimation != null)) {
				this.startAnimation.posX = 0;
				this.startAnimation.posY = Screen.height;
				this.startAnimation.setPosition(this.startAnimation.posX, this.startAnimation.posY);
				this.startAnimation.paint(g);
				return;
			}
		} else if (this.state == STATE_MAIN_MENU) {
			g.setClip(0, 0, Screen.width, Screen.height);
			if (GameMIDlet.self.useStart) {
				if (this.startAnimation != null) {
					this.startAnimation.posX = 0;
					this.startAnimation.posY = Screen.height;
					this.startAnimation.setPosition(this.startAnimation.posX, this.startAnimation.posY);
					this.startAnimation.paint(g);
				}
			} else if (this.menuImage != null) {
				g.drawImage(this.menuImage,
						(Screen.width >> 1), (Screen.height >> 1),
						3);
			}

			g.setClip(0, 0, Screen.width, Screen.height);
			short menuY = 0;
			// The label position is set only for widths 176, 208 and 240; any other width leaves
			// menuY at 0, with no label but with arrows.
			if (Screen.width != 176 && Screen.width != 208) {
				if (Screen.width == 240) {
					menuY = (short) (Screen.height / 2 + 107 + 16
							- DrawUtil.font.getHeight() / 2);
					DrawUtil.drawOutlinedString(g, this.currentMenuItems[this.menuIndex],
							Screen.width / 2, menuY, 16250611, 11814947, 17);
				}
			} else {
				menuY = (short) (Screen.height / 2 + 75
						- DrawUtil.font.getHeight() / 2 + 20);
				DrawUtil.drawOutlinedString(g, this.currentMenuItems[this.menuIndex],
						Screen.width / 2, menuY, 16250611, 11814947, 17);
			}

			// Arrows sit three character widths either side of center and move out by blinkOffset.
			// For example, with a character width of 12, the left arrow is at center - 36 or
			// center - 41.
			byte charWidth = (byte) DrawUtil.font.stringWidth("字");

			// 菜单项两侧闪动的三角箭头
			g.drawImage(this.triangleImage, Screen.width / 2
					- 3 * charWidth - this.blinkOffset, menuY + 5, 17);
			g.drawRegion(this.triangleImage, 0, 0,
					this.triangleImage.getWidth(),
					this.triangleImage.getHeight(), Sprite.TRANS_MIRROR,
					Screen.width / 2 + 3 * charWidth + this.blinkOffset,
					menuY + 5, 17);
			return;

		} else if (this.state == STATE_LOAD_SAVE) {
			if (Screen.width >= 240) {
				this.loadBackImage();
				g.drawImage(this.backImage, 0, 0, 20);
			} else {
				g.setColor(12759964);
				g.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
			}

			if (this.progressItems != null) {
				int offsetY = 0;
				// On 240-wide screens the list is moved 60 px down; the translate is undone before
				// the border and soft keys are drawn.
				if (Screen.width == 240) {
					offsetY = 60;
				}

				g.translate(0, offsetY);
				g.setColor(0);
				g.drawString(("读取进度"),
						Screen.width / 2, 3, 17);
				int boxWidth = Screen.width - 30;

				for (int slot = 0; (this.saveSlots != null)
						&& slot < this.saveSlots.length; ++slot) {

					// Slot boxes are 52 px apart starting at y = 40, so the highlight at 40 +
					// saveIndex * 52 lines up with the drawn box at that index.
					MenuScreen.drawSlotBox(g, 15, 40 + slot * 52, boxWidth, 2
							* DrawUtil.lineHeight + 6);
					g.setColor(0);
					// Details are shown only when the save info is loaded and that slot is marked
					// as used; slot number n reads index n - 1.
					if (Screen.saveInfoLoaded
							&& (Screen.slotUsed[this.saveSlots[slot] - 1] == 1)) {
						String title = Screen.slotRoleNames[this.saveSlots[slot] - 1]
								+ " 等级 " + Screen.slotLevels[this.saveSlots[slot] - 1];
						String time = Screen.slotYears[this.saveSlots[slot] - 1]
								+ "/" + Screen.slotMonths[this.saveSlots[slot] - 1]
								+ "/" + Screen.slotDays[this.saveSlots[slot] - 1]
								+ " " + Screen.slotHours[this.saveSlots[slot] - 1]
								+ ":" + Screen.slotMinutes[this.saveSlots[slot] - 1]
								+ ":" + Screen.slotSeconds[this.saveSlots[slot] - 1];
						g.drawString(title, Screen.width >> 1, 40 + slot * 52 + 3, 17);
						g.drawString(time, Screen.width >> 1,
								40 + slot * 52 + 3 + DrawUtil.lineHeight, 17);
					}
				}

				g.setColor(16776960);

				g.drawRoundRect(15, 40 + this.saveIndex * 52,
						boxWidth, 2 * DrawUtil.lineHeight + 6, 8, 8);
				g.translate(0, -offsetY);

				this.drawFrameBorder(g, 0, Screen.height);

				if (!GameMIDlet.self.phonemodel.equals("E2")
						&& !GameMIDlet.self.phonemodel.equals("V8")) {
					Screen.drawSoftKeys(g, true, true);
					return;
				}
				Screen.drawSoftKeys(g, true, true);
			}
		} else if (this.state == STATE_HELP) {
			// Layout depends on width, and helpVisibleCount is set here for the key handler to
			// use.
			this.handleScroll();
			int textX = 0;
			int listY = 0;
			int rowHeight = 0;
			if ((Screen.width >= 176) && (Screen.width >= 176)) {
				if (Screen.width >= 240) {
					textX = 70;
					listY = 50;
					rowHeight = 20;

					this.loadBackImage();
					g.drawImage(this.backImage, 0, 0, 20);

					helpVisibleCount = 6;
				} else {
					textX = 30;
					listY = 40;
					rowHeight = 17;

					helpVisibleCount = 6;

					g.setColor(12759964);
					g.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
				}
			}

			int height = DrawUtil.font.getHeight();
			g.setColor(0);

			switch (this.helpTopic) {
			case 0: {
				for (int i = 0; (this.helpPage1Lines != null)
						&& (i < this.helpPage1Lines.length); ++i) {
					// Page lines start one line plus 9 px from the top and move with helpScrollY.
					g.drawString(this.helpPage1Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}
			case 1: {
				for (int i = 0; (this.helpPage2Lines != null)
						&& (i < this.helpPage2Lines.length); ++i) {
					g.drawString(this.helpPage2Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}
			case 2: {
				for (int i = 0; (this.helpPage3Lines != null)
						&& (i < this.helpPage3Lines.length); ++i) {
					g.drawString(this.helpPage3Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}
			case 3: {
				for (int i = 0; (this.helpPage4Lines != null)
						&& (i < this.helpPage4Lines.length); ++i) {
					g.drawString(this.helpPage4Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}
			case 4: {
				for (int i = 0; (this.helpPage5Lines != null)
						&& (i < this.helpPage5Lines.length); ++i) {
					g.drawString(this.helpPage5Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}
			case 5: {
				for (int i = 0; (this.helpPage6Lines != null)
						&& (i < this.helpPage6Lines.length); ++i) {
					g.drawString(this.helpPage6Lines[i], 7,
							height + 9 + height * i + this.helpScrollY, 20);
				}

				break;
			}

			case 7: {
				// 帮助目录
				g.setColor(16776960);
				g.drawString(("游戏帮助"), Screen.width / 2,
						10, 17);
				g.setColor(9802121);
				// A highlight bar marks the cursor row before the topics are drawn over it.
				g.fillRect(5, listY - 2 + rowHeight
						* helpCursorRow, Screen.width - 10,
						DrawUtil.font.getHeight() + 4);
				g.setColor(0);

				// row advances with topic, so row = topic - helpScrollTop, and only the window of
				// helpVisibleCount topics is drawn.
				int topic = helpScrollTop;
				int row = 0;
				while (topic < this.helpTopics.length) {
					if ((topic < helpScrollTop + helpVisibleCount)
							&& (row < helpVisibleCount)) {
						DrawUtil.drawOutlinedString(g, this.helpTopics[topic], 0 + textX,
								0 + listY + rowHeight * row, 6993587, 4139350, 20);
					}
					topic++;
					row++;
				}

				// The selected topic is drawn again in highlight colors over its plain copy.
				DrawUtil.drawOutlinedString(g, this.helpTopics[helpCursor],
						0 + textX, 0 + listY + rowHeight * helpCursorRow,
						16235883, 5380360, 20);
				break;
			}
			default:
				break;
			}

			// The topic list shows both soft keys; an open page shows only one, on the side that
			// matches the model's back key.
			if ((this.helpTopic != 0)
					&& (this.helpTopic != 1)
					&& (this.helpTopic != 2)
					&& (this.helpTopic != 3)
					&& (this.helpTopic != 4)
					&& (this.helpTopic != 5)) {
				if (!GameMIDlet.self.phonemodel.equals("E2")
						&& !GameMIDlet.self.phonemodel.equals("V8")) {
					Screen.drawSoftKeys(g, true, true);
				} else {
					Screen.drawSoftKeys(g, true, true);
				}
			} else if (!GameMIDlet.self.phonemodel.equals("E2")
					&& !GameMIDlet.self.phonemodel.equals("V8")) {
				Screen.drawSoftKeys(g, false, true);
			} else {
				Screen.drawSoftKeys(g, true, false);
			}

			this.drawFrameBorder(g, 0, Screen.height);
			return;

		} else if (this.state == STATE_ABOUT) {

			this.handleScroll();

			if (Screen.width >= 240) {
				this.loadBackImage();
				g.drawImage(this.backImage, 0, 0, 20);
			} else {
				g.setColor(12759964);
				g.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
			}

			g.setColor(16776960);
			// The title scrolls with the text because it uses the same aboutScrollY offset.
			g.drawString(("关于我们"), Screen.width / 2,
					7 + this.aboutScrollY, 17);
			g.setColor(0);
			int height = DrawUtil.font.getHeight();

			for (int i = 0; (this.aboutUsLines != null)
					&& (i < this.aboutUsLines.length); ++i) {
				g.drawString(this.aboutUsLines[i], 9,
						height + 12 + height * i + this.aboutScrollY, 20);
			}

			this.drawFrameBorder(g, 0, Screen.height);

			if (!GameMIDlet.self.phonemodel.equals("E2")
					&& !GameMIDlet.self.phonemodel.equals("V8")) {
				Screen.drawSoftKeys(g, false, true);
				return;
			}
			Screen.drawSoftKeys(g, true, false);
			return;

		} else if (this.state == STATE_SETTINGS) {

			if (Screen.width >= 240) {
				this.loadBackImage();
				g.drawImage(this.backImage, 0, 0, 20);
			} else {
				g.setColor(12759964);
				g.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
			}

			g.setColor(16776960);
			g.drawString(("游戏设置"), Screen.width / 2,
					7, 17);
			for (int i = 0; (this.settingsItems != null)
					&& (i < this.settingsItems.length); ++i) {
				int fillColor;
				int outlineColor;
				if (this.settingsIndex == i) {
					fillColor = 16235883;
					outlineColor = 5380360;
				} else {
					fillColor = 6993587;
					outlineColor = 4139350;
				}

				// Items are stacked upward from the middle of the screen, starting two lines above
				// center, one line apart.
				DrawUtil.drawOutlinedString(g, this.settingsItems[i], Screen.width / 2,
						Screen.height / 2 - DrawUtil.lineHeight * 2 + DrawUtil.lineHeight * i,
						fillColor, outlineColor, 33);
				// The on/off mark is drawn on the first row, to the right of center by the width
				// of a four-character label.
				if (GameMIDlet.self.allowMusic) {
					DrawUtil.drawOutlinedString(
							g,
							(GameMIDlet.self.playMusic ? "开" : "关"),
							Screen.width / 2
									+ DrawUtil.font
											.stringWidth("声音开关"),
							Screen.height / 2 - DrawUtil.lineHeight * 2,
							16777215, 0, 33);
				}
			}

			this.drawFrameBorder(g, 0, Screen.height);

			if (!GameMIDlet.self.phonemodel.equals("E2")
					&& !GameMIDlet.self.phonemodel.equals("V8")) {
				Screen.drawSoftKeys(g, false, true);
				return;
			}
			Screen.drawSoftKeys(g, true, false);

		} else if (this.state == STATE_STORY) {
			this.handleScroll();

			g.setColor(0);
			g.setClip(0, 0, Screen.width, Screen.height);
			g.fillRect(0, 0, Screen.width, Screen.height);

			int height = DrawUtil.font.getHeight();
			g.setColor(16777215);
			for (int i = 0; (this.storyLines != null)
					&& (i < this.storyLines.length); ++i) {

				// Anchor 36 places each line's bottom-left corner at storyY + i * height, so the
				// text moves up as storyY falls.
				g.drawString(this.storyLines[i], this.storyX, this.storyY + height
						* i, 36);
			}
			return;
		} else if (this.state == STATE_SPLASH) {
			// The first frame only loads the image, and drawing starts on the next frame.
			if (this.splashImage == null) {
				this.splashImage = DrawUtil.loadImage("/sys/kaishi.ps");
				return;
			}

			g.drawImage(this.splashImage, Screen.width / 2,
					Screen.height - DrawUtil.lineHeight, 33);
		}
	}

	/**
	 * Called once per frame. Scroll input and timers are applied before draw, and draw may also
	 * change state.
	 */
	public final void update(Graphics g) {
		this.handleScroll();
		if (GameCore.canvas.frameTick % 3 == 0) {
			if (this.blinkOffset == 0) {
				this.blinkOffset = 5;
			} else {
				this.blinkOffset = 0;
			}
		}

		if (this.state == STATE_START_ANIM) {
			if ((this.introPhase > 1) && (this.startAnimation != null)) {
				// The intro advances one frame every third tick; at its last frame it is rewound
				// and play passes to the main menu.
				if (this.startAnimation.animFrame < this.startAnimation.frameCount(this.startAnimation.animId) - 1) {
					if (GameCore.canvas.frameTick % 3 == 0) {
						this.startAnimation.nextFrame();
					}
				} else {
					this.startAnimation.setPlayMode(1);
					this.startAnimation.setFrameIndex(0);
					this.state = STATE_MAIN_MENU;
				}
			}
		} else if (this.state == STATE_MAIN_MENU) {
			// The menu keeps the animation pinned to its last frame as a still background.
			if (this.startAnimation != null) {
				this.startAnimation.setFrameIndex(this.startAnimation.frameCount(this.startAnimation.animId) - 1);
			}
		} else if (this.state == STATE_STORY) {
			// 背景故事向上滚动，滚完后进入游戏
			this.storyY -= 3 * this.storySpeed;
			if (this.storyY <= this.storyEndY) {
				this.state = STATE_GAME;
				this.busy = true;
				this.startAnimation = null;
				GameCore.state = 4;
				if (GameCore.canvas.resourceManager == null) {
					GameCore.canvas.resourceManager = new ResourceManager();
					GameCore.canvas.resourceManager.startNewGame();
				}
			}

		}

		this.draw(g);
	}

	private void loadBackImage() {
		if (this.backImage == null) {
			this.backImage = DrawUtil.loadImage("/sys/new/back.png");
		}
	}

	/**
	 * Each border image is loaded only if it is still null, so repeated calls cost nothing once
	 * all are present.
	 */
	private void loadBorderImages() {
		if (this.borderBeauty == null) {
			this.borderBeauty = DrawUtil.loadImage("/sys/new/sysBorder/beauty.png");
		}

		if (this.borderTh == null) {
			this.borderTh = DrawUtil.loadImage("/sys/new/sysBorder/th.png");
		}

		if (this.borderBeauty2 == null) {
			this.borderBeauty2 = DrawUtil.loadImage("/sys/new/sysBorder/beauty2.png");
		}

		if (this.borderCenterDot == null) {
			this.borderCenterDot = DrawUtil.loadImage("/sys/new/sysBorder/centerdot.png");
		}

		if (this.borderLv == null) {
			this.borderLv = DrawUtil.loadImage("/sys/new/sysBorder/lv.png");
		}

		if (this.borderBeauty == null) {
			this.borderBeauty = DrawUtil.loadImage("/sys/new/sysBorder/beauty.png");
		}
	}

	/**
	 * After this, the next draw of a framed page reloads these images through loadBackImage and
	 * loadBorderImages.
	 */
	private void releaseBackImages() {
		this.backImage = null;
		this.borderBeauty = null;
		this.borderTh = null;
		this.borderBeauty2 = null;
		this.borderCenterDot = null;
		this.borderLv = null;
		this.borderBeauty = null;
	}

	/**
	 * Wide screens build the frame from image tiles, with top and height giving its vertical span;
	 * narrow screens draw four 4 px bars.
	 */
	private void drawFrameBorder(Graphics g, int top, int height) {

		if (Screen.width >= 240) {
			this.loadBorderImages();
			g.setClip(0, 0, Screen.width, Screen.height);

			// Tile count is a quarter of the width, e.g. 60 for 240. It is held in a byte, so widths
			// of 512 or more wrap it negative and no tiles are drawn.
			byte topCount = ((byte) (Screen.width / 4));

			// Top tiles run 1 px apart inward from each corner, the right run mirrored; the bottom
			// edge uses copies rotated 180 degrees, 4 px apart.
			for (byte i = 0; i < topCount; ++i) {
				g.drawImage(this.borderTh, this.borderBeauty.getWidth()
						+ i, top, 20);
				g.drawRegion(this.borderTh, 0, 0, this.borderTh.getWidth(),
						this.borderTh.getHeight(), Sprite.TRANS_MIRROR, Screen.width
								- this.borderBeauty.getWidth() - i, top, 24);
				g.drawRegion(this.borderTh, 0, 0, this.borderTh.getWidth(),
						this.borderTh.getHeight(), Sprite.TRANS_ROT180, 0 + i * 4, top
								+ height, 36);
			}

			// Side tiles are 4 px apart down both edges; for example, a height of 320 gives 80
			// tiles per side. Because the count is a byte, heights of 512 or more wrap negative.
			byte sideCount = ((byte) (height / 4));

			for (byte i = 0; i < sideCount; ++i) {
				g.drawImage(this.borderLv, 0, this.borderBeauty.getHeight() + top + i * 4, 20);
				g.drawRegion(this.borderLv, 0, 0, this.borderLv.getWidth(),
						this.borderLv.getHeight(), Sprite.TRANS_MIRROR, Screen.width, this.borderBeauty.getHeight() + top + i * 4, 24);
			}

			// An anchor of 0 is treated as TOP|LEFT, so the dot is centered horizontally along the
			// top edge.
			g.drawImage(this.borderCenterDot, (Screen.width >> 1)
					- (this.borderCenterDot.getWidth() >> 1), top, 0);

			// Ornaments are placed just past the end of the top tile runs, mirrored on the right.
			g.drawImage(this.borderBeauty2, this.borderBeauty.getWidth()
					+ topCount + this.borderTh.getWidth() - 2, top, 20);
			g.drawRegion(this.borderBeauty2, 0, 0,
					this.borderBeauty2.getWidth(),
					this.borderBeauty2.getHeight(), Sprite.TRANS_MIRROR, Screen.width
							- (this.borderBeauty.getWidth() + topCount
									+ this.borderTh.getWidth() - 2), top, 24);

			// Corner pieces are drawn last so they cover the ends of the tile runs.
			g.drawImage(this.borderBeauty, 0, top, 20);
			g.drawRegion(this.borderBeauty, 0, 0, this.borderBeauty.getWidth(),
					this.borderBeauty.getHeight(), Sprite.TRANS_MIRROR, Screen.width, top, 24);
			return;
		}

		g.setColor(9179673);
		// 左
		g.fillRoundRect(0, 0, 4, Screen.height, 8, 8);
		// 右
		g.fillRoundRect(Screen.width - 4, 0, 4, Screen.height, 8, 8);
		// 上
		g.fillRoundRect(0, 0, Screen.width, 4, 8, 8);
		// 下
		g.fillRoundRect(0, Screen.height - 4, Screen.width, 4, 8, 8);
	}

	/**
	 * Static entry point that the loader thread in startLoading calls to reach the private
	 * loadResources.
	 */
	public static void runMenuLoad(MenuScreen menu) {
		menu.loadResources();
	}
}
