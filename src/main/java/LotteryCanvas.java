/*
 * Runs a full-screen shop view in four modes chosen by the static state field: a scrolling menu
 * with an animated description popup, a prize wheel, a three-slot save picker, and a ResultDialog
 * held in panel. Nearly every field is static, so an instance matters only for init, paint,
 * posX/posY and the save hint. onKey moves the cursor or, on confirm, calls performAction, which
 * either shows a refusal message or starts the dialog. The public applyReward then grants the
 * purchase and moves to the save picker, or arms the wheel for types 1 and 2. During a spin
 * drawLottery advances the angle each frame, and the public checkReward calls computeReward once
 * the wheel has stopped. init must run before paint, and releaseResources drops panel and the
 * images when the view closes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// 抽奖画布的类, 负责绘制和处理用户输入的绘图逻辑。
public final class LotteryCanvas {
    /**
     * Holds the menu index last passed to performAction, from 0 to 11. performAction is reached
     * only from the menu, so the value survives the dialog and the wheel, and applyReward and
     * computeReward branch on it afterwards.
     */
    private static byte actionType = 0; // 当前选中的操作类型
    /**
     * The wheel (1) is entered from performAction for types 1 and 2 and again from applyReward.
     * The save picker (2) follows every other applied purchase and any dismissed wheel result.
     */
    private static byte state = 0; // 界面状态: 0菜单, 1转盘, 2存档, 3对话框
    /**
     * onKey sets the timer to 8 after a save, and drawSaveHint decrements it once per painted
     * frame. The confirmation image is therefore drawn on eight frames before it is hidden and
     * released.
     */
    public boolean saveHintVisible = false;
    public byte saveHintTimer = 0;
    public Image saveHintImage = null;
    /**
     * Set only by applyReward for types 1 and 2, and cleared by the confirm that dismisses the
     * wheel result. While it is true, cancel is ignored on the wheel.
     */
    private static boolean spinning = false; // 是否在旋转
    /**
     * Created by init and set to null by releaseResources. performAction and the idle-wheel
     * confirm start it with a code, and in state 3 it receives confirm and cancel and is painted.
     */
    public static ResultDialog panel;

    /**
     * drawPopup indexes this array by menuIndex, so it must stay parallel to menuItems; both hold
     * twelve entries.
     */
    private static String[] descriptions = { "立即获得10000枚金币!!", "快来开奖,随机获得你意想不到的礼品!!",
            "快来获取珍贵的武林秘笈吧!!", "立刻突破装备属性需求限制，无需迫于属性要求而不能装备,每购买一次有10次机会可用!!",
            "第一次购买战斗胜利后可以获得2倍的经验,第二次购买战斗胜利后可以获得4倍的经验哦!!只能购买两次!!",
            "第一次购买战斗胜利后可以获得2倍的金币,第二次购买战斗胜利后可以获得4倍的金币哦!!只能购买两次!!",
            "第一次购买战斗胜利后可以获得2倍的掉宝概率,第二次购买战斗胜利后可以获得4倍的掉宝概率哦!!只能购买两次!!",
            "增加装备(合成)的等级上限,可以使你的装备更强大!!", "突破30级人物等级限制,不然的话就不能升级了!!",
            "购买此凌波微步后按5键不遇敌，且能在大地图高速移动!!", "队伍中的人物每人获得5个技能点,用来升级内功技能",
            "队伍中的人物每人获得10个天资点,用来升级人物属性" };
    /**
     * drawPopup grows popupWidth and popupHeight frame by frame. They are reset to 0 on each
     * cursor move or confirm, so the popup reopens for the new item. textReady marks that
     * wrappedLines already holds the wrapped description.
     */
    public static int popupWidth = 0;
    public static int popupHeight = 0;
    public static boolean textReady = false;
    public int posX;
    public int posY;
    /**
     * Each confirm during a spin raises it by 15 to 19 while it is below 100, so it ends between
     * 100 and 118 at most. drawLottery copies it into spinVelocity only while spinAngle is under
     * 2000.
     */
    public static int spinSpeed = 0;
    private static String[] menuItems;
    private static Image backImage; // 背景图片
    private static Image borderBeauty; // 边框美观
    private static Image borderTile; // 边框平铺
    private static Image borderBeauty2; // 边框美观2
    private static Image borderCenterDot; // 边框中心点
    private static Image borderLv; // 边框竖边
    private static Image numberImage; // 转盘数字图片
    private static Image giftBackImage; // 转盘背景
    private static Image giftArcImage; // 转盘弧形

    // 逻辑控制字段
    private static int slotIndex = 0; // 存档界面光标所在的存档位
    /**
     * Counts drawPopup calls since the last reset; the popup stays hidden until the tenth frame.
     */
    private static int animTick = 0; // 动画计数
    private static int menuIndex = 0; // 菜单光标所在项
    /**
     * The cursor code keeps visibleRow equal to menuIndex minus scrollOffset. visibleItems stays 0
     * until drawMenu has run at a width of 176 or more, and the wraparound in onKey depends on it.
     */
    private static int scrollOffset; // 菜单滚动偏移
    private static int visibleItems; // 一屏可见的选项数
    private static int visibleRow; // 光标所在的可见行

    /**
     * Set by performAction's loops for types 10 and 11: true when any party member is below 30
     * points, false when all are at 30 or more. With an empty partyRoles the loop leaves the
     * earlier value.
     */
    public static boolean canBuySkill = false;
    public static boolean canBuyTalent = false;

    /**
     * textScrollIndex is the first wrapped line shown and scrollPixel is how far that line has
     * moved up. scrollDelay is the frame counter and scrolling marks whether the pixel phase is
     * active; drawScrollingText advances all four.
     */
    public static byte textScrollIndex = 0;
    public static Random random;
    public static String[] wrappedLines;
    public static int scrollDelay = 0; // 滚动延迟计数
    public static byte scrollPixel = 0; // 当前行内已滚动的像素
    public static boolean scrolling = false; // 是否正在逐像素滚动
    /**
     * spinAngle is the wheel rotation in degrees, added to every arc drawn. drawLottery fixes
     * arrowAngle at 17, and the sum of the two modulo 360 picks the prize band. spinVelocity of -1
     * marks a wheel not yet pushed, and spinTick paces the slowdown.
     */
    public static int spinAngle;
    public static int arrowAngle = 0;
    public static int spinTick = 0;
    public static int spinVelocity = -1;
    /**
     * Set by a confirm during a spin and cleared by checkReward once the prize is granted, so
     * computeReward runs once per spin.
     */
    public static boolean spinPending;

    /**
     * Up to five prize lines and the grade text, filled by computeReward and drawn on the result
     * panel while rewardReady is true.
     */
    private static String[] rewardLines;
    private static String rewardGrade;

    public static boolean rewardReady = false;

    /**
     * Top edge of the sliding result panel. It starts off-screen at the bottom and is put back
     * there after the result is dismissed.
     */
    public static int rewardY = Screen.height;

    static {
        menuItems = (new String[]{ "兑换金币", "星禾礼包大转盘", "星禾秘笈大转盘", "释放装备限制", "双倍经验",
                "双倍金钱", "双倍掉宝概率", "增加装备等级上限", "释放人物等级上限", "凌波微步", "购买技能点", "购买天资点" });
    }

    /**
     * Clears ResourceManager.lotteryClosed; releaseResources sets it again when the view closes.
     */
    public LotteryCanvas() {
        ResourceManager.lotteryClosed = false;
    }

    /**
     * Must run before paint, and before onKey reaches state 3, because it creates panel. Images
     * load only at widths of 240 or more, and the draw paths for narrower screens use plain shapes
     * instead.
     */
    public final void init() {
        panel = new ResultDialog();
        if (Screen.width >= 240) {
            loadImages();
        }
    }

    // 加载图片
    private static void loadImages() {
        // Each image loads only while its field is null. A later init therefore reuses what is
        // still held and reloads only what releaseResources cleared.
        if (backImage == null) {
            backImage = DrawUtil.loadImage("/sys/new/back.png");
        }
        if (borderBeauty == null) {
            borderBeauty = DrawUtil.loadImage("/sys/new/sysBorder/beauty.png");
        }
        if (borderTile == null) {
            borderTile = DrawUtil.loadImage("/sys/new/sysBorder/th.png");
        }
        if (borderBeauty2 == null) {
            borderBeauty2 = DrawUtil.loadImage("/sys/new/sysBorder/beauty2.png");
        }
        if (borderCenterDot == null) {
            borderCenterDot = DrawUtil.loadImage("/sys/new/sysBorder/centerdot.png");
        }
        if (borderLv == null) {
            borderLv = DrawUtil.loadImage("/sys/new/sysBorder/lv.png");
        }
        if (borderBeauty == null) {
            borderBeauty = DrawUtil.loadImage("/sys/new/sysBorder/beauty.png");
        }
        if (numberImage == null) {
            numberImage = DrawUtil.loadImage("/gift/number.ps");
        }
        if (giftBackImage == null) {
            giftBackImage = DrawUtil.loadImage("/gift/giftback.ps");
        }
        if (giftArcImage == null) {
            giftArcImage = DrawUtil.loadImage("/gift/giftarc.ps");
        }
    }

    /**
     * Draws nothing for the first nine frames after a cursor change, then widens the box by 24 and
     * deepens it by 4 per frame. At widths of 240 or more the width runs 24, 48 ... 192, 216; the
     * next frame clamps it to 200 and sets the final height, and the text starts.
     */
    private static void drawPopup(Graphics graphics, int x, int y) {
        final int targetW = Screen.width >= 240 ? 200 : 150;
        // The final height fits the two text rows drawScrollingText shows, plus 5 pixels.
        final int targetH = DrawUtil.lineHeight * 2 + 5;

        animTick++;
        if (animTick >= 10) {
            if (popupWidth < targetW) {
                popupWidth += 24;
                popupHeight += 4;
            } else {
                popupWidth = targetW;
                popupHeight = targetH;
            }

            graphics.setColor(16511199);
            graphics.fillRoundRect(x, y, popupWidth, popupHeight, 8, 8);
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, popupWidth, popupHeight, 8, 8);

            if (!textReady && descriptions != null) {
                // Wraps the description once per selection, to a width that leaves the 3-pixel
                // inset used on each side below.
                wrappedLines = DrawUtil.wrapText(descriptions[menuIndex].toString(), targetW - 6);
                textReady = true;
            }

            // Text appears only once the box has its final width, so it is never drawn into a box
            // that is still growing.
            if (popupWidth == targetW) {
                drawScrollingText(graphics, wrappedLines, x + 3, y + 3, targetW - 6, 20, 2, 9201501);
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        int itemX = 0, itemY = 0, rowSpacing = 0;

        // Below a width of 176 every layout value stays 0, and visibleItems keeps whatever it held
        // before.
        if (Screen.width >= 176) {
            if (Screen.width >= 176) {
                if (Screen.width >= 240) {
                    itemX = 70; itemY = 50; rowSpacing = 20; visibleItems = 10;
                } else {
                    itemX = 30; itemY = 20; rowSpacing = 17; visibleItems = 7;
                }
            }
        }

        if (menuItems != null) {
            // 绘制选中项背景
            graphics.setColor(9802121);
            // The bar follows visibleRow rather than menuIndex, so it stays on the cursor's row
            // within the visible window. It starts 2 pixels above the text and is 4 pixels taller
            // than the font.
            graphics.fillRect(5, itemY - 2 + rowSpacing * visibleRow, Screen.width - 10, DrawUtil.font.getHeight() + 4);

            // 绘制其它选项
            int drawRow = 0;
            // Items outside scrollOffset to scrollOffset + visibleItems - 1 are skipped. For
            // example, with visibleItems 7 and scrollOffset 3, items 3 to 9 fill rows 0 to 6.
            for (int i = scrollOffset; i < menuItems.length; i++) {
                if (i < scrollOffset + visibleItems && drawRow < visibleItems) {
                    DrawUtil.drawOutlinedString(graphics, menuItems[i], posX + itemX, posY + itemY + rowSpacing * drawRow, 6993587, 4139350, 20);
                }
                drawRow++;
            }

            // 绘制当前选中项
            DrawUtil.drawOutlinedString(graphics, menuItems[menuIndex], posX + itemX, posY + itemY + rowSpacing * visibleRow, 16235883, 5380360, 20);
            // Drawn after the selected label, so the box lies over the rows below, starting 10
            // pixels under the selected row's top.
            drawPopup(graphics, posX + 15, posY + itemY + rowSpacing * visibleRow + 10);
        }
    }

    /**
     * The tiled border relies on the images from loadImages, which are loaded only at widths of
     * 240 or more. Smaller screens get plain round-rectangle edges instead. The counter is a byte,
     * so Screen.width / 4 must stay below 128 for the loop to run.
     */
    private static void drawBorder(Graphics graphics, int y, int height) {
        if (Screen.width >= 240) {
            // The clip set here is left in place, so anything drawn after the border is limited to
            // rows y to y + height. The result text drawn after it lies inside that band.
            graphics.setClip(0, y, Screen.width, height);
            byte topCount = (byte) (Screen.width / 4);

            // 上下边框
            for (byte col = 0; col < topCount; col++) {
                // Top tiles step one pixel per column, so each corner gets topCount overlapping
                // tiles running inward. The bottom edge steps 4 pixels across the whole width, for
                // example 60 tiles at x 0, 4 ... 236 for a width of 240. Anchor 20 is TOP|LEFT, 24
                // is TOP|RIGHT and 36 is BOTTOM|LEFT, so the mirrored tiles grow inward from the
                // right edge.
                graphics.drawImage(borderTile, borderBeauty.getWidth() + col, y, 20);
                graphics.drawRegion(borderTile, 0, 0, borderTile.getWidth(), borderTile.getHeight(), Sprite.TRANS_MIRROR, Screen.width - borderBeauty.getWidth() - col, y, 24);
                graphics.drawRegion(borderTile, 0, 0, borderTile.getWidth(), borderTile.getHeight(), Sprite.TRANS_ROT180, 0 + col * 4, y + height, 36);
            }
            // sideCount is also a byte, so height must stay under 512 for the side loop to run.
            // Side pieces start below the corner image at a 4-pixel pitch.
            byte sideCount = (byte) (height / 4);

            for (byte i = 0; i < sideCount; i++) {
                graphics.drawImage(borderLv, 0, borderBeauty.getHeight() + y + i * 4, 20);
                graphics.drawRegion(borderLv, 0, 0, borderLv.getWidth(), borderLv.getHeight(), Sprite.TRANS_MIRROR, Screen.width, borderBeauty.getHeight() + y + i * 4, 24);
            }

            // Centers the dot by hand, because anchor 0 is treated as TOP|LEFT.
            graphics.drawImage(borderCenterDot, (Screen.width >> 1) - (borderCenterDot.getWidth() >> 1), y, 0);
            // The second ornament starts where the run of overlapping top tiles ends, one pixel
            // before the last tile's right edge. Its mirror sits symmetrically on the right.
            graphics.drawImage(borderBeauty2, borderBeauty.getWidth() + topCount + borderTile.getWidth() - 2, y, 20);
            graphics.drawRegion(borderBeauty2, 0, 0, borderBeauty2.getWidth(), borderBeauty2.getHeight(), Sprite.TRANS_MIRROR, Screen.width - (borderBeauty.getWidth() + topCount + borderTile.getWidth() - 2), y, 24);
            // Corners are drawn last so they cover the ends of the tile runs.
            graphics.drawImage(borderBeauty, 0, y, 20);
            graphics.drawRegion(borderBeauty, 0, 0, borderBeauty.getWidth(), borderBeauty.getHeight(), Sprite.TRANS_MIRROR, Screen.width, y, 24);
        } else {
            graphics.setColor(9179673);
            graphics.fillRoundRect(0, y, Screen.width, 4, 8, 8);
            graphics.fillRoundRect(0, y + height - 4, Screen.width, 4, 8, 8);
            graphics.fillRoundRect(0, y, 4, height, 8, 8);
            graphics.fillRoundRect(Screen.width - 4, y, 4, height, 8, 8);
        }
    }

    /**
     * First rereads the slot info so the save picker later shows current data;
     * RecordStore.listRecordStores returns null when no store exists, which the loop guard
     * handles. Types 1 and 2 then go straight to the wheel without a dialog. The other types open
     * the dialog or show a refusal and stay on the menu. Dialog codes differ from the type
     * numbers: 8 opens 10, 9 opens 11, 10 opens 3 and 11 opens 12.
     */
    private static void performAction(byte action) {
        panel.callbackType = 0;
        String[] recordStores = RecordStore.listRecordStores();

        for (int i = 0; recordStores != null && i < recordStores.length; i++) {
            if (recordStores[i].equals(Screen.saveInfoStore)) {
                Screen.saveInfoLoaded = true;
                Screen.loadSaveInfo();
            }
        }

        actionType = action;

        switch (actionType) {
            case 0:
                panel.start(1);
                state = 3; // 点击后直接进入对话框状态
                return;
            case 1:
                state = 1; // 转盘型
                return;
            case 2:
                state = 1; // 转盘型
                return;
            case 3:
                panel.start(4);
                state = 3; // 功能型
                return;
            case 4:
                // Each purchase doubles the multiplier, so starting from 1 the second purchase
                // reaches 4 and a third is refused here.
                if (Screen.expMultiplier >= 4) {
                    GameCore.canvas.gameScreen.showMessage("已到上限,不能再购买啦!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(5);
                    state = 3;
                }
                return;
            case 5:
                if (Screen.goldMultiplier >= 4) {
                    GameCore.canvas.gameScreen.showMessage("已到上限,不能再购买啦!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(6);
                    state = 3;
                }
                return;
            case 6:
                if (Screen.dropMultiplier >= 4) {
                    GameCore.canvas.gameScreen.showMessage("已到上限,不能再购买啦!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(7);
                    state = 3;
                }
                return;
            case 7:
                if (Screen.maxUpgradeReached) {
                    GameCore.canvas.gameScreen.showMessage("已经为最高上限!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(8);
                    state = 3;
                }
                return;
            case 8:
                if (Screen.heroLevelCapOpened) {
                    GameCore.canvas.gameScreen.showMessage("人物等级上限已开通!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(10);
                    state = 3;
                }
                return;
            case 9:
                if (Screen.boughtFly) {
                    GameCore.canvas.gameScreen.showMessage("你已经学会了凌波微步!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                } else {
                    panel.start(11);
                    state = 3;
                }
                return;
            case 10:
                for (int i = 0; i < Screen.partyRoles.length; i++) {
                    if (Screen.partyRoles[i].points.skillPoints < 30) {
                        canBuySkill = true;
                        break;
                    }
                    canBuySkill = false;
                }
                if (canBuySkill) {
                    panel.start(3);
                    state = 3;
                } else {
                    GameCore.canvas.gameScreen.showMessage("你的技能点,购买已到上限!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                }
                return;
            case 11:
                for (int i = 0; i < Screen.partyRoles.length; i++) {
                    if (Screen.partyRoles[i].points.talentPoints < 30) {
                        canBuyTalent = true;
                        break;
                    }
                    canBuyTalent = false;
                }
                if (canBuyTalent) {
                    panel.start(12);
                    state = 3;
                } else {
                    GameCore.canvas.gameScreen.showMessage("你的天资点,购买已到上限!!", (short) 40, Screen.width >> 1, Screen.height - 30);
                }
        }
    }

    /**
     * range must be non-zero, since % by 0 throws ArithmeticException; randomRange(5, 5) normally
     * yields 5 to 9. The generator is created on first use and then shared.
     */
    private static int randomRange(int min, int range) {
        if (random == null) {
            random = new Random();
        }
        return min + Math.abs(random.nextInt()) % range;
    }

    /**
     * On the E2 and V8 models the confirm and cancel keys are swapped. FIRE always counts as
     * confirm, and UP and DOWN move the cursor.
     */
    public static void onKey(int key) {
        // Model names are compared with equals, so phonemodel must be non-null here.
        final boolean isE2Model = GameMIDlet.self.phonemodel.equals("E2");
        final boolean isV8Model = GameMIDlet.self.phonemodel.equals("V8");
        byte ok = GameConfig.keyConfirm;
        byte cancel = GameConfig.keyCancel;

        if (isE2Model || isV8Model) {
            ok = GameConfig.keyCancel;
            cancel = GameConfig.keyConfirm;
        }

        if (key == ok || key == Canvas.FIRE) { // 确定键
            switch (state) {
                // Resets the popup before leaving the menu, so it reopens from width 0 when the
                // menu returns. If performAction only shows a refusal, state stays 0 and the popup
                // simply replays.
                case 0:
                    popupWidth = 0; // 重置动画宽度
                    popupHeight = 0;
                    animTick = 0;
                    textScrollIndex = 0;
                    scrollPixel = 0;
                    textReady = false;
                    wrappedLines = null;
                    performAction((byte) menuIndex);
                    return;
                case 1: {
                    // Drawn on every wheel confirm, though it is used only when a spin is already
                    // running.
                    final int extraSpeed = randomRange(5, 5);
                    // Three cases. A shown result is dismissed to the save picker with all spin
                    // values reset. A running spin gets faster and is marked pending. An idle
                    // wheel opens the dialog: code 2 for type 1, code 13 for type 2.
                    if (spinning) {
                        if (rewardReady) {
                            state = 2;
                            spinning = false;
                            rewardReady = false;
                            rewardY = Screen.height;
                            rewardLines = null;
                            spinVelocity = -1;
                            spinSpeed = 0;
                        } else {
                            spinPending = true;
                            // Once spinAngle passes 2000, drawLottery stops reading spinSpeed, so
                            // later presses only set spinPending. The first press takes spinSpeed
                            // from 0 to 15 to 19, which starts the wheel.
                            if (spinSpeed < 100) {
                                spinSpeed += 10 + extraSpeed;
                            }
                        }
                    } else {
                        panel.callbackType = 0;

                        if (actionType == 1) {
                            panel.start(2);
                        }
                        state = 3;
                        if (actionType == 2) {
                            panel.start(13);
                        }
                        state = 3;
                    }
                    return;
                }
                case 2: {
                    // Calls selectSlot, collectSaveData and saveToSlot in that order. The hint is
                    // shown through gameScreen.lotteryCanvas because this static method has no
                    // instance, so that field must point at the painted instance. The slot info is
                    // then reread so the boxes show the new save; the view stays on the picker
                    // until cancel.
                    final byte b = (byte) slotIndex;
                    Screen.selectSlot(b);
                    Screen.collectSaveData();
                    Screen.saveToSlot(b); // 保存存档
                    GameCore.canvas.gameScreen.lotteryCanvas.saveHintTimer = 8;
                    GameCore.canvas.gameScreen.lotteryCanvas.saveHintVisible = true;
                    final String[] recordStores = RecordStore.listRecordStores();

                    for (int j = 0; recordStores != null && j < recordStores.length; j++) {
                        if (recordStores[j].equals(Screen.saveInfoStore)) {
                            Screen.saveInfoLoaded = true;
                            Screen.loadSaveInfo();
                        }
                    }
                    return;
                }
                case 3:
                    // In the dialog both confirm and cancel go to panel.update; arrow keys are
                    // ignored in this state.
                    panel.update(key);
            }
            return;
        }

        if (key == cancel) {
            switch (state) {
                case 0:
                    // releaseResources runs before switchScreen(0) and clears
                    // gameScreen.lotteryCanvas and panel. Nothing of this view may be painted or
                    // fed keys after it.
                    releaseResources();
                    GameCore.canvas.gameScreen.switchScreen(0);
                    return;
                case 1:
                    // A started spin cannot be abandoned: cancel does nothing until the result has
                    // been confirmed, and that confirm leads to the save picker.
                    if (spinning) {
                        return; // 转盘旋转中不处理取消
                    }
                    state = 0;
                    System.gc();
                    return;
                case 2:
                    // Leaving the picker returns to the menu without saving.
                    state = 0;
                    System.gc();
                    return;
                case 3:
                    panel.update(key);
            }
            return;
        }

        // 上下方向键处理（菜单导航）
        if (key == Canvas.UP) {
            switch (state) {
                case 0:
                    // Up on row 0 scrolls the window by one instead of moving the row. Up from
                    // item 0 wraps to the last item on the bottom row; with visibleItems 10 that
                    // gives menuIndex 11, scrollOffset 2 and visibleRow 9.
                    if (menuIndex > 0) {
                        menuIndex--;
                        if (visibleRow > 0) {
                            visibleRow--;
                        } else {
                            visibleRow = 0;
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                    } else {
                        menuIndex = menuItems.length - 1;
                        scrollOffset = menuItems.length - 1 - (visibleItems - 1);
                        visibleRow = visibleItems - 1;
                    }
                    // 重置动画相关变量
                    popupWidth = 0;
                    popupHeight = 0;
                    animTick = 0;
                    textScrollIndex = 0;
                    scrollPixel = 0;
                    textReady = false;
                    wrappedLines = null;
                    return;
                case 1:
                    return; // 转盘状态下不处理上键
                case 2:
                    // The slot cursor wraps over the three save boxes, 0 to 2.
                    if (slotIndex > 0) {
                        slotIndex--;
                    } else {
                        slotIndex = 2;
                    }
                    return;
            }
            return;
        }

        if (key == Canvas.DOWN) {
            switch (state) {
                case 0:
                    // Down on the bottom row scrolls only after the cursor leaves the first page
                    // and while items remain below. With visibleItems 7, moving from item 6 to 7
                    // sets scrollOffset 1. From the last item the cursor wraps to the top with no
                    // scroll.
                    if (menuIndex < menuItems.length - 1) {
                        menuIndex++;
                        if (visibleRow < visibleItems - 1) {
                            visibleRow++;
                        } else {
                            visibleRow = visibleItems - 1;
                            if (menuIndex > visibleItems - 1 && scrollOffset < menuItems.length - visibleItems) {
                                scrollOffset++;
                            }
                        }
                    } else {
                        menuIndex = 0;
                        scrollOffset = 0;
                        visibleRow = 0;
                    }
                    // 重置动画相关变量
                    popupWidth = 0;
                    popupHeight = 0;
                    animTick = 0;
                    textScrollIndex = 0;
                    scrollPixel = 0;
                    textReady = false;
                    wrappedLines = null;
                    return;
                case 1:
                    return; // 转盘状态下不处理下键
                case 2:
                    if (slotIndex < 2) {
                        slotIndex++;
                    } else {
                        slotIndex = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the background and the full-screen border first, then the soft keys and the view for
     * the current state. At widths of 240 or more the images from init must be loaded, and state 3
     * needs panel.
     */
    public final void paint(Graphics graphics) {
        if (Screen.width >= 240) {
            graphics.drawImage(backImage, 0, 0, 0);
        } else {
            graphics.setColor(12759964);
            graphics.fillRoundRect(0, 0, Screen.width, Screen.height, 8, 8);
        }

        drawBorder(graphics, 0, Screen.height);
        Screen.drawSoftKeys(graphics, true, true);

        switch (state) {
            case 0:
                drawMenu(graphics);
                return;
            case 1:
                drawLottery(graphics);
                return;
            case 2:
                drawSaveSlots(graphics);
                return;
            case 3:
                panel.draw(graphics);
                break;
        }
    }

    /**
     * Drops the menu and border images and panel, and resets the cursor and popup. It then hands
     * control back to gameScreen in a fixed order, ending with mode 1 after a 30 ms pause. The
     * wheel images stay in their fields, and state is not reset; this method is called only from
     * the menu, where state is already 0.
     */
    private static void releaseResources() {
        ResourceManager.lotteryClosed = true;

        backImage = null;
        borderBeauty = null;
        borderTile = null;
        borderBeauty2 = null;
        borderCenterDot = null;
        borderLv = null;
        borderBeauty = null;
        panel = null;

        // 重置动画变量
        popupWidth = 0;
        popupHeight = 0;
        animTick = 0;
        textReady = false;
        wrappedLines = null;

        // 重置输入索引
        menuIndex = 0;
        slotIndex = 0;
        scrollOffset = 0;
        visibleRow = 0;

        GameCore.canvas.gameScreen.lotteryCanvas = null;
        System.gc();
        GameCore.canvas.gameScreen.resume();
        ResourceManager.reloadResources();
        GameCore.canvas.gameScreen.selection = 0;
        GameCore.canvas.gameScreen.selectionOffset = 0;
        TouchControls.setMode(1);
        System.gc();

        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        GameCore.canvas.gameScreen.mode = 1;
    }

    /**
     * Scrolls only when lines outnumber rows. It waits delay frames, then lifts the text one pixel
     * about every third frame until a full line height has passed, then advances textScrollIndex.
     * With delay 20 and a line height of 16, each line holds for 20 frames and takes about 48 to
     * move. After the last line has scrolled out, the index wraps to 0.
     */
    private static void drawScrollingText(Graphics graphics, String[] lines, int x, int y, int width, int delay, int rows, int color) {
        graphics.setClip(x, y, width, rows * DrawUtil.lineHeight);

        if (rows < lines.length) {
            scrollDelay++;
            if (!scrolling) {
                if (scrollDelay >= delay) {
                    scrolling = true;
                }
            } else {
                if (scrollDelay % 3 == 0) {
                    scrollPixel++;
                }
                if (scrollPixel >= DrawUtil.lineHeight) {
                    scrolling = false;
                    textScrollIndex++;
                    scrollPixel = 0;
                    scrollDelay = 0;
                    if (textScrollIndex == lines.length) {
                        textScrollIndex = 0;
                    }
                }
            }
        }

        graphics.setColor(color);
        // Every line from the index onward is drawn; the clip hides those past rows.
        for (int idx = textScrollIndex; idx < lines.length; idx++) {
            graphics.drawString(lines[idx], x, y + DrawUtil.lineHeight * (idx - textScrollIndex) - scrollPixel, 20);
        }

        // Restores a full-screen clip so later drawing is not confined to the text box.
        graphics.setColor(16777215);
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Grants the purchase for actionType. Every handled type except 1 and 2 ends on the save
     * picker, while those two arm the wheel instead. An actionType outside 0 to 11 changes
     * nothing.
     */
    public static void applyReward() {
        switch (actionType) {
            case 0:
                Screen.gold += 10000;
                break;

            case 4:
                // The three multipliers double each time, while performAction refuses a purchase
                // once a multiplier reaches 4. A multiplier must start above 0, or doubling leaves it
                // at 0 and the limit is never reached.
                Screen.expMultiplier *= 2;
                break;

            case 5:
                Screen.goldMultiplier *= 2;
                break;

            case 6:
                Screen.dropMultiplier *= 2;
                break;

            case 7:
                Screen.maxUpgradeReached = true;
                break;

            case 8:
                Screen.heroLevelCapOpened = true;
                break;

            case 9:
                Screen.boughtFly = true;
                break;

            case 11:
                // Each hero gains 10 talentPoints only while it is below 89, so one hero can end at up
                // to 98. performAction's check for type 11 uses a limit of 30 instead.
                for (int index = 0; index < Screen.partyRoles.length; index++) {
                    if (Screen.partyRoles[index].points.talentPoints < 89) {
                        Screen.partyRoles[index].points.talentPoints += 10;
                    }
                }
                break;

            // Each hero gains 5 skillPoints only while it is below 89, so the value can reach up to 93.
            case 10:
                for (int index = 0; index < Screen.partyRoles.length; index++) {
                    if (Screen.partyRoles[index].points.skillPoints < 89) {
                        Screen.partyRoles[index].points.skillPoints += 5;
                    }
                }
                break;

            case 1:
            case 2:
                spinning = true;
                state = 1;
                return;

            case 3:
                // Each purchase adds ten uses to the counter.
                Screen.equipLimitUses += 10;
                break;

            default:
                return;
        }

        state = 2;
    }

    /**
     * Sizes the wheel at six eighths of the width, starting one eighth in, so it is centered; at
     * width 240 it spans x 30 to 210. It also advances the spin each frame, so the wheel moves
     * only while this view is painted.
     */
    private static void drawLottery(Graphics graphics) { // 绘制转盘
        int numberOffsetY = 0;   // 数字图片Y轴偏移
        int lineSpacing = 0;   // 奖品文字行间距

        // Below a width of 176 both values stay 0, so the number image sits at the wheel top and
        // all prize lines share one row.
        if (Screen.width >= 176) {
            if (Screen.width >= 176) {
                if (Screen.width >= 240) {
                    numberOffsetY = 34;
                    lineSpacing = 20;
                } else {
                    numberOffsetY = 12;
                    lineSpacing = 15;
                }
            }
        }

        final int WHEEL_X = Screen.width >> 3;
        final int WHEEL_Y = Screen.height >> 2;
        final int DIAMETER = (Screen.width >> 3) * 6;

        // 绘制提示文本
        String tip = null;
        if (!spinning) {
            tip = "请先发送短信才能玩哦!!";
        } else {
            tip = "开始抽奖啦,祝你好运!!";
        }
        DrawUtil.drawOutlinedString(graphics, tip, (Screen.width >> 1) - (DrawUtil.font.stringWidth(tip) >> 1), 30, 16711680, 0, 20);

        String hintLine = !spinning ? "提示,按确认键发送短信." : "提示,连续按确认键转盘加速.";
        graphics.drawString(hintLine, (Screen.width >> 1) - (DrawUtil.font.stringWidth(hintLine) >> 1), (Screen.height >> 1) + (Screen.height >> 1 >> 1) + 30, 20);

        // 箭头指向
        arrowAngle = 17;

        // Below 2000 degrees the wheel turns by spinSpeed per frame. After that the velocity falls
        // by one every fourth frame until it reaches 0, when checkReward can grant the prize. For
        // example, spinSpeed 60 passes 2000 after 34 frames (at 2040) and then needs about 240
        // frames to stop.
        if (spinning) {
            if (spinAngle < 2000) {
                if (spinSpeed == 0) {
                    spinVelocity = -1;
                } else {
                    spinVelocity = spinSpeed;
                    spinAngle += spinVelocity;
                }
            } else {
                spinTick++;
                if (spinVelocity > 0 && spinTick % 4 == 0) {
                    spinVelocity--;
                }
                spinAngle += spinVelocity;
            }
        } else {
            // While idle the angle is reset, so each spin starts from 0 degrees.
            spinAngle = 0;
        }

        // The wheel is built in layers: a base disc, then five 34-degree sectors every 72 degrees
        // starting 1 degree in, then a highlighted 36-degree sector at the rotation origin. Last
        // comes a 2-degree marker at arrowAngle + spinAngle, the same sum computeReward reads.
        graphics.setColor(15460838);
        graphics.fillArc(WHEEL_X + 2, WHEEL_Y + 2, DIAMETER - 4, DIAMETER - 4, 0, 360);

        for (int slot = 0; slot < 5; slot++) {
            graphics.setColor(6641074);
            graphics.fillArc(WHEEL_X + 3, WHEEL_Y + 3, DIAMETER - 6, DIAMETER - 6, (slot * 36 * 2) + 1 + spinAngle, 34);
        }

        graphics.setColor(16235883);
        graphics.fillArc(WHEEL_X + 4, WHEEL_Y + 4, DIAMETER - 8, DIAMETER - 8, 0 + spinAngle, 36);
        graphics.setColor(0);
        graphics.fillArc(WHEEL_X + 4, WHEEL_Y + 4, DIAMETER - 8, DIAMETER - 8, arrowAngle + spinAngle, 2);

        if (Screen.width >= 240) {
            // One quarter image is drawn four times around the screen center with mirror and
            // rotate transforms to form the full frame; anchors 24 and 20 put the copies left and
            // right of the center line. giftArcImage is laid out the same way.
            graphics.drawImage(giftBackImage, Screen.width >> 1, WHEEL_Y + 1, 24);
            graphics.drawRegion(giftBackImage, 0, 0, giftBackImage.getWidth(), giftBackImage.getHeight(), Sprite.TRANS_MIRROR, Screen.width >> 1, WHEEL_Y + 1, 20);
            graphics.drawRegion(giftBackImage, 0, 0, giftBackImage.getWidth(), giftBackImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, Screen.width >> 1, WHEEL_Y + 1 + giftBackImage.getHeight(), 24);
            graphics.drawRegion(giftBackImage, 0, 0, giftBackImage.getWidth(), giftBackImage.getHeight(), Sprite.TRANS_ROT180, Screen.width >> 1, WHEEL_Y + 1 + giftBackImage.getHeight(), 20);

            graphics.drawImage(giftArcImage, Screen.width >> 1, WHEEL_Y + 1, 24);
            graphics.drawRegion(giftArcImage, 0, 0, giftArcImage.getWidth(), giftArcImage.getHeight(), Sprite.TRANS_MIRROR, Screen.width >> 1, WHEEL_Y + 1, 20);
            graphics.drawRegion(giftArcImage, 0, 0, giftArcImage.getWidth(), giftArcImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, Screen.width >> 1, WHEEL_Y + 1 + giftArcImage.getHeight(), 24);
            graphics.drawRegion(giftArcImage, 0, 0, giftArcImage.getWidth(), giftArcImage.getHeight(), Sprite.TRANS_ROT180, Screen.width >> 1, WHEEL_Y + 1 + giftArcImage.getHeight(), 20);
        }

        if (numberImage != null) graphics.drawImage(numberImage, Screen.width >> 1, WHEEL_Y + numberOffsetY, 17);

        // The result panel slides up 10 pixels per frame until it reaches a quarter of the screen
        // height; a 320-pixel screen takes 24 frames to reach y 80.
        if (rewardReady) {
            final int RESULT_Y = Screen.height >> 1 >> 1;
            rewardY -= 10;

            if (rewardY < RESULT_Y) {
                rewardY = RESULT_Y;
            }

            graphics.setColor(16511199);
            graphics.fillRect(0, rewardY + 7, Screen.width, (Screen.height >> 1) - 7);
            graphics.fillRect(15, rewardY, Screen.width - 30, 7);

            drawBorder(graphics, rewardY, (Screen.height >> 1));

            DrawUtil.drawOutlinedString(graphics, "恭喜!您得到的是 " + rewardGrade + " 等奖", (Screen.width >> 1) - (DrawUtil.font.stringWidth("恭喜!您得到的是 " + rewardGrade + " 等奖") >> 1), rewardY + 20, 65535, 0, 20);

            // Rows the prize band left null are skipped. The array is new for each spin, because
            // dismissing a result sets rewardLines to null.
            for (int i = 0; i < 5; i++) {
                if (rewardLines[i] != null) {
                    graphics.setColor(0);
                    graphics.drawString(rewardLines[i], 50, rewardY + 35 + i * lineSpacing, 20);
                }
            }
        }
    }

    /**
     * Takes (arrowAngle + spinAngle) modulo 360 and picks one of ten 36-degree bands, granting
     * that band's items and gold and filling the display lines. For example, spinAngle 2100 gives
     * 2117 % 360 = 317, the 288 to 324 band. Type 1 grants equipment, items and gold; type 2
     * grants items only.
     */
    private static void computeReward() {
        if (rewardLines == null) {
            rewardLines = new String[5];
        }

        if (actionType == 1) {
            if ((arrowAngle + spinAngle) % 360 >= 0 && (arrowAngle + spinAngle) % 360 < 36) {
                rewardGrade = "三";
                rewardLines[0] = "乾坤圈1个";
                rewardLines[1] = "空灵戒指1个";
                rewardLines[2] = "血影项链1条";
                rewardLines[3] = "麒麟内丹2份";
                rewardLines[4] = "金币2000";

                Screen.addEquipment(16, 1);
                Screen.addEquipment(40, 1);
                Screen.addEquipment(57, 1);
                Screen.addItem(12, 2);
                Screen.gold += 2000;
            } else if ((arrowAngle + spinAngle) % 360 >= 36 && (arrowAngle + spinAngle) % 360 < 72) {
                rewardGrade = "二";
                rewardLines[0] = "倚天剑1把";
                rewardLines[1] = "空灵项链1条";
                rewardLines[2] = "青冥咒装1件";
                rewardLines[3] = "麒麟内丹2份";
                rewardLines[4] = "金币2500";

                Screen.addEquipment(8, 1);
                Screen.addEquipment(58, 1);
                Screen.addEquipment(29, 1);
                Screen.addItem(12, 2);
                Screen.gold += 2500;
            } else if ((arrowAngle + spinAngle) % 360 >= 72 && (arrowAngle + spinAngle) % 360 < 108) {
                rewardGrade = "一";
                rewardLines[0] = "屠龙刀1把";
                rewardLines[1] = "火浣天衣1件";
                rewardLines[2] = "天行履1双";
                rewardLines[3] = "回阳五龙膏1份";
                rewardLines[4] = "金币2500";

                Screen.addEquipment(24, 1);
                Screen.addEquipment(34, 1);
                Screen.addEquipment(52, 1);
                Screen.addItem(13, 1);
                Screen.gold += 2500;
            } else if ((arrowAngle + spinAngle) % 360 >= 108 && (arrowAngle + spinAngle) % 360 < 144) {
                rewardGrade = "十";
                rewardLines[0] = "裂云环1个";
                rewardLines[1] = "百草丹5份";
                rewardLines[2] = "金币2000";

                Screen.addEquipment(11, 1);
                Screen.addItem(1, 5);
                Screen.gold += 2000;
            } else if ((arrowAngle + spinAngle) % 360 >= 144 && (arrowAngle + spinAngle) % 360 < 180) {
                rewardGrade = "九";
                rewardLines[0] = "玄真剑1把";
                rewardLines[1] = "墨玉军甲1件";
                rewardLines[2] = "金币1500";

                Screen.addEquipment(3, 1);
                Screen.addEquipment(27, 1);
                Screen.gold += 1500;
            } else if ((arrowAngle + spinAngle) % 360 >= 180 && (arrowAngle + spinAngle) % 360 < 216) {
                rewardGrade = "八";
                rewardLines[0] = "凤尾刀1把";
                rewardLines[1] = "火眼戒指1个";
                rewardLines[2] = "天王护心丹2份";
                rewardLines[3] = "金币1500";

                Screen.addEquipment(19, 1);
                Screen.addEquipment(37, 1);
                Screen.addItem(11, 2);
                Screen.gold += 1500;
            } else if ((arrowAngle + spinAngle) % 360 >= 216 && (arrowAngle + spinAngle) % 360 < 252) {
                rewardGrade = "七";
                rewardLines[0] = "御风履1双";
                rewardLines[1] = "紫金剑1把";
                rewardLines[2] = "天心丹1份";
                rewardLines[3] = "金币1500";

                Screen.addEquipment(51, 1);
                Screen.addEquipment(5, 1);
                Screen.addItem(7, 1);
                Screen.gold += 1500;
            } else if ((arrowAngle + spinAngle) % 360 >= 252 && (arrowAngle + spinAngle) % 360 < 288) {
                rewardGrade = "六";
                rewardLines[0] = "踏云靴1双";
                rewardLines[1] = "天罡环1个";
                rewardLines[2] = "火眼手镯1个";
                rewardLines[3] = "黑玉断续膏2份";
                rewardLines[4] = "金币1600";

                Screen.addEquipment(50, 1);
                Screen.addEquipment(14, 1);
                Screen.addEquipment(43, 1);
                Screen.addItem(8, 2);
                Screen.gold += 1600;
            } else if ((arrowAngle + spinAngle) % 360 >= 288 && (arrowAngle + spinAngle) % 360 < 324) {
                rewardGrade = "五";
                rewardLines[0] = "朝仪刀1把";
                rewardLines[1] = "玄武重铠1件";
                rewardLines[2] = "虎骨戒指1个";
                rewardLines[3] = "踏云靴1双";
                rewardLines[4] = "金币1600";

                Screen.addEquipment(22, 1);
                Screen.addEquipment(31, 1);
                Screen.addEquipment(36, 1);
                Screen.addEquipment(50, 1);
                Screen.gold += 1600;
            } else if ((arrowAngle + spinAngle) % 360 >= 324 && (arrowAngle + spinAngle) % 360 < 360) {
                rewardGrade = "四";
                rewardLines[0] = "莫邪1把";
                rewardLines[1] = "软猬甲1件";
                rewardLines[2] = "龙鳞手镯1个";
                rewardLines[3] = "御风履1双";
                rewardLines[4] = "金币1700";

                Screen.addEquipment(7, 1);
                Screen.addEquipment(32, 1);
                Screen.addEquipment(44, 1);
                Screen.addEquipment(51, 1);
                Screen.gold += 1700;
            }
        }

        // Type 2 uses the same band boundaries and grade order as type 1.
        if (actionType == 2) {
            if ((arrowAngle + spinAngle) % 360 >= 0 && (arrowAngle + spinAngle) % 360 < 36) {
                rewardGrade = "三";
                rewardLines[0] = "太极拳秘笈1本";
                rewardLines[1] = "易筋经秘笈1本";
                rewardLines[2] = "武当绵掌秘笈1本";

                Screen.addItem(25, 1);
                Screen.addItem(37, 1);
                Screen.addItem(14, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 36 && (arrowAngle + spinAngle) % 360 < 72) {
                rewardGrade = "二";
                rewardLines[0] = "乾坤大挪移秘笈1本";
                rewardLines[1] = "金刚护体神功秘笈1本";
                rewardLines[2] = "绝剑秘笈1本";

                Screen.addItem(27, 1);
                Screen.addItem(35, 1);
                Screen.addItem(20, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 72 && (arrowAngle + spinAngle) % 360 < 108) {
                rewardGrade = "一";
                rewardLines[0] = "吐纳归元秘笈1本";
                rewardLines[1] = "九阳神功秘笈1本";
                rewardLines[2] = "大力金刚指秘笈1本";

                Screen.addItem(22, 1);
                Screen.addItem(39, 1);
                Screen.addItem(24, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 108 && (arrowAngle + spinAngle) % 360 < 144) {
                rewardGrade = "十";
                rewardLines[0] = "武当绵掌秘笈1本 ";
                Screen.addItem(14, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 144 && (arrowAngle + spinAngle) % 360 < 180) {
                rewardGrade = "九";
                rewardLines[0] = "绝剑秘笈1本";
                Screen.addItem(20, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 180 && (arrowAngle + spinAngle) % 360 < 216) {
                rewardGrade = "八";
                rewardLines[0] = "玄冥神掌秘笈1本";
                Screen.addItem(26, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 216 && (arrowAngle + spinAngle) % 360 < 252) {
                rewardGrade = "七";
                rewardLines[0] = "武当绵掌秘笈1本";
                rewardLines[1] = "混元功秘笈1本";
                Screen.addItem(14, 1);
                Screen.addItem(31, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 252 && (arrowAngle + spinAngle) % 360 < 288) {
                rewardGrade = "六";
                rewardLines[0] = "大力金刚指秘笈1本";
                rewardLines[1] = "北冥神功秘笈1本";
                Screen.addItem(24, 1);
                Screen.addItem(36, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 288 && (arrowAngle + spinAngle) % 360 < 324) {
                rewardGrade = "五";
                rewardLines[0] = "绝剑秘笈1本";
                rewardLines[1] = "洗髓经秘笈1本";
                Screen.addItem(20, 1);
                Screen.addItem(38, 1);
            } else if ((arrowAngle + spinAngle) % 360 >= 324 && (arrowAngle + spinAngle) % 360 < 360) {
                rewardGrade = "四";
                rewardLines[0] = "玄冥神掌秘笈1本";
                rewardLines[1] = "小无相功秘笈1本";
                Screen.addItem(26, 1);
                Screen.addItem(34, 1);
            }
        }

        System.gc();
    }

    /**
     * Only returns the view to the menu; cursor, spin and popup values are kept.
     */
    public static void resetState() {
        state = 0;
    }

    /**
     * Fills and then outlines the same rectangle; drawRect covers one pixel more in each direction
     * than fillRect.
     */
    private static void drawFilledBox(Graphics g, int x, int y, int boxW, int contentH) {
        final int FILL_COLOR = 10253932;
        final int BORDER_COLOR = 6513507;

        g.setColor(FILL_COLOR);
        g.fillRect(x, y, boxW, contentH);
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, boxW, contentH);
    }

    /**
     * Only a screen exactly 240 wide is shifted down 60 pixels. The translate is undone before
     * drawSaveHint so the hint centers on the real screen. The boxes sit at y 40, 92 and 144, each
     * two lines plus 6 pixels tall, and slotIndex draws an outline over the chosen one.
     */
    private void drawSaveSlots(Graphics g) {
        int verticalOffset = 0;
        int hintBarOffset;

        if (Screen.width == 240) { verticalOffset = 60; hintBarOffset = 30; }
        else { hintBarOffset = 15; }

        GameCore.canvas.gameScreen.showMessage("请保存,否则会丢失", (short) 2, Screen.width >> 1, Screen.height - hintBarOffset);
        g.translate(0, verticalOffset);

        g.setColor(0);
        g.drawString("选择存档", Screen.width >> 1, 32, 33);

        final int BOX_X = 15;
        final int BOX_START_Y = 40;
        final int BOX_SPACING = 52;
        final int BOX_COUNT = 3;
        final int boxW = Screen.width - 30;

        for (int i = 0; i < BOX_COUNT; i++) {
            int boxY = BOX_START_Y + i * BOX_SPACING;

            drawFilledBox(g, BOX_X, boxY, boxW, 2 * DrawUtil.lineHeight + 6);

            g.setColor(0);

            // Name, level and time appear only after the slot info has been read and the slot is
            // marked used (1); otherwise only the slot number is shown.
            if (Screen.saveInfoLoaded) {
                if (Screen.slotUsed[i] == 1) {
                    String levelText = Screen.slotRoleNames[i] + " 等级 " + Screen.slotLevels[i];
                    String dateText = Screen.slotYears[i] + "/" + Screen.slotMonths[i] + "/" + Screen.slotDays[i]
                            + " " + Screen.slotHours[i] + ":" + Screen.slotMinutes[i] + ":" + Screen.slotSeconds[i];

                    g.drawString(levelText, Screen.width >> 1, BOX_START_Y + i * BOX_SPACING + 3, 17);
                    g.drawString(dateText, Screen.width >> 1, BOX_START_Y + i * BOX_SPACING + 3 + DrawUtil.lineHeight, 17);
                } else {
                    g.drawString("存档" + (i + 1) + ":", Screen.width >> 1, BOX_START_Y + i * BOX_SPACING + 3, 17);
                    g.drawString("", Screen.width >> 1, BOX_START_Y + i * BOX_SPACING + 3 + DrawUtil.lineHeight, 17);
                }
            } else {
                g.drawString("存档" + (i + 1) + ":", Screen.width >> 1, BOX_START_Y + i * BOX_SPACING + 3, 17);
                g.drawString("", 16, BOX_START_Y + i * BOX_SPACING + 3 + DrawUtil.lineHeight, 17);
            }
        }

        g.setColor(16776960);
        g.drawRect(15, BOX_START_Y + slotIndex * BOX_SPACING, boxW, 2 * DrawUtil.lineHeight + 6);

        g.translate(0, -verticalOffset);

        drawSaveHint(g);
    }

    /**
     * Loads the confirmation image on the first visible frame and drops it when the timer runs
     * out. Anchor 3 is HCENTER|VCENTER, so the image is centered on the screen.
     */
    private void drawSaveHint(Graphics graphics) {
        if (this.saveHintVisible) {
            if (this.saveHintImage == null) {
                this.saveHintImage = DrawUtil.loadImage("/sys/savebar_ok.ps");
            }
            if (this.saveHintImage != null) {
                graphics.drawImage(this.saveHintImage, Screen.width / 2, Screen.height / 2, 3);
            }
            this.saveHintTimer = (byte) (this.saveHintTimer - 1);
            if (this.saveHintTimer <= 0) {
                this.saveHintVisible = false;
                this.saveHintImage = null;
            }
        }
    }

    /**
     * Fires once per spin: it needs the wheel stopped (spinVelocity 0) and a confirm pressed
     * during the spin. It then clears spinPending so repeated calls do nothing, and rewardReady
     * starts the result panel sliding in.
     */
    public static void checkReward() {
        if (spinning && spinVelocity == 0 && spinPending) {
            computeReward();
            rewardReady = true;
            spinPending = false;
        }
    }
}
