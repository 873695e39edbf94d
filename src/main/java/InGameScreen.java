/*
 * Each frame, update draws one of four things: the shop's LotteryCanvas when one is open, the
 * in-game menu, the skill screen, or the map with its battle, dialog and touch controls. The
 * floating message is then drawn over whichever one shows. onKey routes each key the same way and
 * in the same order. Past those screens, a battle takes keys before the message box, and the
 * message box takes them before free walking. The map is read from GameCore.battle on every call,
 * since loadStage can replace it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen while the game runs: the map with the dialog box and the floating message, the
 * battle, the in-game menu, the skill screen and the shop. mode is 1 while the player walks, 0
 * while a talk's step runs; a closed dialog sets 3 and a played animation 2, which the map turns
 * back into 1 after moving the talk on.
 */
public final class InGameScreen {
    public byte mode = 1;
    /** 0 the map, 1 the in-game menu, 2 the skill screen. */
    public byte screen;
    /**
     * The picked row in the menu or the skill list; switchScreen resets it to 0.
     */
    public int selection;
    /**
     * The first menu row drawn; rows before it are not drawn.
     */
    public int selectionOffset;
    public LotteryCanvas lotteryCanvas;
    public MessageBox messageBox = new MessageBox();
    /** The option picked in the last options box. */
    public byte choice;
    /**
     * The party member shown on the skill screen; entering from the menu sets it to 0.
     */
    private byte heroIndex;
    private String message;
    private short messageTicks;
    /**
     * The point where the message's bottom centre is drawn.
     */
    private int messageX, messageY;
    private static final String[] menuItems = { "武功", "商城", "返回游戏" };

    public final void setState(int state) {
        mode = (byte) state;
    }

    public final void switchScreen(int s) {
        screen = (byte) s;
        selection = 0;
    }

    /** Back to the map after the shop: keys held before it are dropped. */
    public final void resume() {
        GameCore.canvas.pressedKeys = 0;
        GameCore.battle.active = true;
    }

    public final void showMessage(String text, short ticks, int x, int y) {
        message = text;
        messageTicks = ticks;
        messageX = x;
        messageY = y;
    }

    /**
     * The box starts at the first message and opens at once.
     */
    public final void openDialog(String[] lines) {
        messageBox.messages = lines;
        messageBox.messageIndex = 0;
        messageBox.active = true;
        messageBox.showMessage();
    }

    /**
     * Options reuse the same box in options mode, with the first option selected. choice changes
     * only when an option is confirmed.
     */
    public final void openOptions(String[] options) {
        messageBox.options = options;
        messageBox.selectedOption = 0;
        messageBox.mode = MessageBox.MODE_OPTIONS;
        messageBox.active = true;
    }

    public final void update(Graphics g, int keys) {
        GameMap map = GameCore.battle;
        if (lotteryCanvas != null) {
            LotteryCanvas.checkReward();
            lotteryCanvas.paint(g);
        } else if (screen == 1) {
            drawMenu(g);
        } else if (screen == 2) {
            drawSkills(g);
        } else {
            // When ResourceManager.stage no longer matches this map, a new stage is loaded. map is
            // read again because loadStage replaces GameCore.battle.
            if (ResourceManager.stage != map.stageId) {
                ResourceManager.loadStage(true);
                map = GameCore.battle;
            }
            map.update(keys);
            // moveMode 4 means a battle. Its Battle is updated and drawn in place of the map,
            // though the map still updates first.
            if (map.leader.moveMode == 4) {
                map.leader.moveTrack.update();
                map.leader.moveTrack.paint(g);
            } else {
                map.paint(g);
            }
            messageBox.paint(g);
            TouchControls.draw(g);
        }
        // The message counts down once a frame on whichever screen shows, so 30 ticks last 30
        // frames. The clip is set to the whole screen so the message is not cut by any clip left
        // earlier in the frame.
        if (messageTicks > 0) {
            messageTicks--;
            g.setClip(0, 0, Screen.width, Screen.height);
            DrawUtil.drawOutlinedString(g, message, messageX, messageY, 16776960, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void onKey(int key) {
        GameMap map = GameCore.battle;
        if (lotteryCanvas != null) {
            LotteryCanvas.onKey(key);
        } else if (screen == 1) {
            // Up and down stay within the three items, cancel goes back to the map, and confirm or
            // fire picks an item.
            if (key == Canvas.UP && selection > 0) {
                selection--;
            } else if (key == Canvas.DOWN && selection < menuItems.length - 1) {
                selection++;
            } else if (key == GameConfig.keyCancel) {
                switchScreen(0);
            } else if (key == GameConfig.keyConfirm || key == Canvas.FIRE) {
                if (selection == 0) {
                    heroIndex = 0;
                    Skill.loadSkillIcons();
                    switchScreen(2);
                } else if (selection == 1) {
                    map.active = false;
                    lotteryCanvas = new LotteryCanvas();
                    lotteryCanvas.init();
                    TouchControls.setMode(3);
                } else {
                    switchScreen(0);
                }
            }
        } else if (screen == 2) {
            BattleRole h = Screen.partyRoles[heroIndex];
            if (key == Canvas.UP && selection > 0) {
                selection--;
            } else if (key == Canvas.DOWN && selection < h.skillList.length - 1) {
                selection++;
            } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                // Left and right cycle through the heroes with wrap-around; adding length-1 steps
                // back modulo length. With 2 heroes at index 0, either key gives (0+1)%2 = 1.
                heroIndex = (byte) ((heroIndex + (key == Canvas.RIGHT ? 1 : Screen.partyRoles.length - 1)) % Screen.partyRoles.length);
                selection = 0;
            } else if ((key == GameConfig.keyConfirm || key == Canvas.FIRE) && h.skillList[selection].skillId < 21) {
                showMessage("招式在战斗中使用升级", (short) 30, Screen.width >> 1, Screen.height - 20);
            } else if (key == GameConfig.keyConfirm || key == Canvas.FIRE) {
                Skill.levelUpSkill(h, h.skillList[selection]);
            } else if (key == GameConfig.keyCancel) {
                switchScreen(1);
            }
        } else if (map.leader.moveMode == 4) {
            BattleInput.handleKey(key);
        } else if (messageBox.active) {
            if (messageBox.mode == MessageBox.MODE_OPTIONS) {
                if (key == Canvas.UP && messageBox.selectedOption > 0) {
                    messageBox.selectedOption--;
                } else if (key == Canvas.DOWN && messageBox.selectedOption < messageBox.options.length - 1) {
                    messageBox.selectedOption++;
                } else if (key == GameConfig.keyConfirm || key == Canvas.FIRE) {
                    // The picked option is stored before the box is reset, so nextStep can read
                    // it.
                    choice = messageBox.selectedOption;
                    messageBox.reset();
                }
            } else if (key == GameConfig.keyConfirm || key == Canvas.FIRE) {
                // Confirm pages through the current message first, then moves to the next message,
                // and closes the box after the last one.
                if (!messageBox.isAtEnd()) {
                    messageBox.pageDown();
                } else if (messageBox.messageIndex < messageBox.messages.length - 1) {
                    messageBox.nextMessage();
                } else {
                    messageBox.reset();
                }
            }
        } else if (mode == 1 && !map.locked) {
            if (key == Canvas.FIRE) {
                map.talk();
            } else if (key == GameConfig.keyConfirm) {
                switchScreen(1);
            } else if (key == GameConfig.keyFly) {
                // At flyState 1 the leader lands through enterTown and drops to 0 only when no
                // auto move follows. Otherwise flight is tried, and a message shows if flyState is
                // still not 1 afterwards.
                PlayerRole leader = (PlayerRole) map.leader;
                if (leader.flyState == 1) {
                    leader.enterTown();
                    if (!leader.isAutoMove) {
                        leader.flyState = 0;
                    }
                } else {
                    leader.activateFlight();
                    if (leader.flyState != 1) {
                        showMessage("需要购买凌波微步", (short) 30, Screen.width >> 1, Screen.height - 20);
                    }
                }
            }
        }
    }

    private void drawMenu(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(12759964);
        g.fillRect(0, 0, Screen.width, Screen.height);
        // Rows start at y 40 and are one line plus 6 pixels apart, and the selected row gets other
        // colours. Anchor 17 is TOP|HCENTER.
        for (int i = selectionOffset; i < menuItems.length; i++) {
            int y = 40 + (i - selectionOffset) * (DrawUtil.lineHeight + 6);
            if (i == selection) {
                DrawUtil.drawOutlinedString(g, menuItems[i], Screen.width / 2, y, 16235883, 5380360, 17);
            } else {
                DrawUtil.drawOutlinedString(g, menuItems[i], Screen.width / 2, y, 6993587, 4139350, 17);
            }
        }
        Screen.drawSoftKeys(g, true, true);
    }

    /** The hero's points and totals, the skills with icons, the picked skill's description. */
    private void drawSkills(Graphics g) {
        BattleRole h = Screen.partyRoles[heroIndex];
        int lh = DrawUtil.lineHeight;
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(12759964);
        g.fillRect(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.drawString("< " + h.shortName + " >  技能点 " + h.points.skillPoints, Screen.width / 2, 4, 17);
        g.drawString("生命 " + h.getMaxHp() + " 内力 " + h.getMp() + " 攻 " + h.getAttack() + " 防 " + h.getDefense(), 4, 4 + lh, 20);
        for (int i = 0; i < h.skillList.length; i++) {
            Skill s = h.skillList[i];
            int y = 8 + lh * (2 + i);
            // skillId counts from 1, so id n uses slot n-1 of the icon and name tables. A missing
            // icon still leaves the name drawn.
            if (Skill.skillImages[s.skillId - 1] != null) {
                g.drawImage(Skill.skillImages[s.skillId - 1], 4, y, 20);
            }
            g.setColor(i == selection ? 16711680 : 0);
            g.drawString(Skill.skillNames[s.skillId - 1] + " " + s.level + "/" + s.maxLevel, 24, y, 20);
        }
        // The picked skill's description is wrapped to the screen width less 8 and drawn below the
        // last skill row.
        String[] desc = Skill.getSkillDescription(h.skillList[selection]);
        String[] lines = DrawUtil.wrapText(desc[0] + ":" + desc[1], Screen.width - 8);
        g.setColor(0x202080);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 4, 12 + lh * (2 + h.skillList.length + i), 20);
        }
        Screen.drawSoftKeys(g, true, true);
    }
}
