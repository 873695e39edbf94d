/*
 * Draws the purchase prompt and handles its keys: confirm tries SmsBilling.send and cancel closes
 * the dialog. A successful send closes it and then applies the shop reward or the battle revive,
 * chosen by callbackType. A failed send keeps the dialog open with the failure text, and the next
 * key closes it like cancel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The purchase dialog: shows what a purchase of the type gives and pays for it by SMS. Callback 0
 * grants the shop's reward, 1 the battle's revive; a refused payment grants nothing.
 */
public final class ResultDialog {
    public boolean active;
    public byte callbackType;
    private byte type;
    private boolean refused;
    /**
     * Indexed by type minus 1, so type runs from 1 to 13.
     */
    private static final String[] names = { "兑换金币", "星禾礼包大转盘", "购买技能点", "释放装备限制", "双倍经验", "双倍金钱",
            "双倍掉宝概率", "增加装备等级上限", "原地复活", "释放人物等级上限", "凌波微步", "购买天资点", "星禾秘笈大转盘" };

    public final void start(int type) {
        this.type = (byte) type;
        refused = false;
        active = true;
    }

    public final void update(int key) {
        // Closing without payment resets the shop's state for callback 0; callback 1 does nothing
        // more.
        if (refused || key == GameConfig.keyCancel) {
            active = false;
            if (callbackType == 0) {
                LotteryCanvas.resetState();
            }
        } else if (key == GameConfig.keyConfirm || key == Canvas.FIRE) {
            if (!SmsBilling.send(type)) {
                refused = true;
                return;
            }
            active = false;
            if (callbackType == 0) {
                LotteryCanvas.applyReward();
            } else {
                GameCore.battle.leader.moveTrack.revive();
            }
        }
    }

    public final void draw(Graphics g) {
        int w = Screen.width - 20;
        String text = refused ? "短信发送失败,购买未成功" : "购买" + names[type - 1] + "需发送一条短信,是否发送?";
        String[] lines = DrawUtil.wrapText(text, w - 10);
        // The box is one line taller than the text, plus 10 pixels, and centred vertically. For
        // example, 3 lines at a lineHeight of 16 give 74.
        int h = DrawUtil.lineHeight * (lines.length + 1) + 10;
        int y = (Screen.height - h) / 2;
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(16511199);
        g.fillRoundRect(10, y, w, h, 8, 8);
        g.setColor(0);
        g.drawRoundRect(10, y, w, h, 8, 8);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 15, y + 5 + DrawUtil.lineHeight * i, 20);
        }
        Screen.drawSoftKeys(g, !refused, true);
    }
}
