/*
 * Turns one key code into changes on the shared battle state reached through
 * GameCore.battle.leader.moveTrack, which works as a state machine. In phase 1, subState walks
 * each party member through choosing a command (0), then a spot (1), a skill and its target (2
 * then 21), or an item and its target (3 then 31). Confirming a target stores the command in the
 * role's aiMode and moves index along order to the next living role, or calls end() once none is
 * left. Targets are kept in the role's startPos array, which holds role indices below 10 and
 * column numbers offset by 10. Phases 4 to 6 step through skills and loot or offer a two-entry
 * choice, and hand control back through leaveBattle, loadAnimation or rebuildPath, and setResult.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Routes one key press during a battle. Only the leader's move track in mode 4, with the track
 * enabled, reacts. Dispatch goes by phase and then by subState. FIRE is accepted as confirm
 * next to the configured confirm key in most states.
 */
public final class BattleInput {

	/**
	 * Nothing is returned, and a key that matches no branch for the current phase and subState
	 * changes nothing.
	 */
	public static void handleKey(int keyCode) {
		// 检查设备型号（兼容不同设备的按键映射）
		boolean isE2 = GameMIDlet.self.phonemodel.equals("E2");
		boolean isV8 = GameMIDlet.self.phonemodel.equals("V8");
		// Local copies let the swap below change the meaning of the two keys for this call only,
		// leaving GameConfig as it is.
		byte keyConfirm = GameConfig.keyConfirm;
		byte keyCancel = GameConfig.keyCancel;
		// E2、V8设备交换确定键和取消键
		if (isE2 || isV8) {
			keyConfirm = GameConfig.keyCancel;
			keyCancel = GameConfig.keyConfirm;
		}

		if (GameCore.battle.leader.moveMode == 4 && GameCore.battle.leader.moveTrack.enabled == 1) {
			// ===== 输入处理：根据当前阶段分发按键事件 =====
			if (GameCore.battle.leader.moveTrack.phase == 1) { // 战斗阶段
				if (GameCore.battle.leader.moveTrack.subState == 0) { // 子状态0：选择动作
					// The acting role is looked up through order: index is a position in the turn
					// order, and the number stored there picks the entry in roles.
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					// Cursor 0 opens the skill list (subState 2), 1 opens the spot choice
					// (subState 1), 2 opens the item list (subState 3), 3 selects automatic play
					// and 4 tries to escape.
					if (keyCode == keyConfirm || keyCode == Canvas.FIRE) { // 确定键：执行选择动作
						if (GameCore.battle.leader.moveTrack.cursor == 1) { // 光标1：选择移动，显示移动范围
							// startPos values of 10 and above name a column: the value minus 10
							// indexes stats. Values below 10 name a role index. A missing start,
							// or a multi-target list left by a skill or item, is reset to a single
							// role index, so it starts on the first living column below.
							if (bsActive.startPos == null || bsActive.startPos.length > 1) {
								bsActive.startPos = (new byte[] { 0 });
							}
							// A value already at 10 or above is kept, so a column chosen earlier
							// is offered again. Example: with columns 3, stats[0][0] 0 and
							// stats[1][0] 5, the value starts at 10, skips column 0 and stops at
							// 11. If every column is empty, the loop stops on the last one, 10 +
							// columns - 1, so the index stays inside stats.
							if (bsActive.startPos[0] < 10) {
								bsActive.startPos[0] = 10;
								while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
										&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
									bsActive.startPos[0]++;
								}
							}
							GameCore.battle.leader.moveTrack.subState = 1;
							// Each of the three sub-menus opened from this menu sets TouchControls
							// mode 3 before returning, so no other key handling runs for this
							// press.
							TouchControls.setMode(3);
							return;
						}
						if (GameCore.battle.leader.moveTrack.cursor == 0) { // 光标0：进入技能选择
							GameCore.battle.leader.moveTrack.skillCursor = 0;
							GameCore.battle.leader.moveTrack.subState = 2;
							TouchControls.setMode(3);
							return;
						}
						if (GameCore.battle.leader.moveTrack.cursor == 2) { // 光标2：进入物品选择
							GameCore.battle.leader.moveTrack.subState = 3;
							TouchControls.setMode(3);
							return;
						}
						// Escape is refused outright in a boss battle. Otherwise it is rolled
						// against a chance picked from the party's average hit compared with the
						// average defence of the opposing columns.
						if (GameCore.battle.leader.moveTrack.cursor == 4) { // 光标4：选择逃跑
							boolean success = false; // 逃跑结果
							String failReason = null;

							if (!GameCore.battle.leader.moveTrack.bossBattle) {
								System.out.println("非BOSS战可以逃跑");
								System.out.println("根据概率逃跑");

								// The party average uses getHit() of every role in roles, and the
								// other side uses column 6 of each stats row. Both are integer
								// divisions, so fractions are dropped.
								int totalHit = 0;
								int totalDefense = 0;

								for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) {
									totalHit += GameCore.battle.leader.moveTrack.roles[i].getHit();
								}

								int averageHit = totalHit / GameCore.battle.leader.moveTrack.roles.length;

								for (int i = 0; GameCore.battle.leader.moveTrack.stats != null
										&& i < GameCore.battle.leader.moveTrack.stats.length; i++) {
									totalDefense += GameCore.battle.leader.moveTrack.stats[i][6];
								}
								// 平均值较高时逃跑概率为66%，否则为33%
								int escapeChance;
								// A tie counts for the higher chance. Example: hits 30, 40 and 50
								// give an average of 40, while defences 30 and 60 give 90 / 2 =
								// 45; since 40 < 45, escapeChance is 33.
								if (averageHit >= totalDefense / GameCore.battle.leader.moveTrack.stats.length) {
									escapeChance = 66;
								} else {
									escapeChance = 33;
								}
								Random random = new Random();
								random.setSeed(System.currentTimeMillis());
								// Math.abs of the random int, divided by 21474836, gives 0 to 100
								// for every int except Integer.MIN_VALUE. With escapeChance 66,
								// the rolls 0 through 66 succeed.
								int roll = Math.abs(random.nextInt()) / 21474836;
								if (roll <= escapeChance && !GameCore.battle.leader.moveTrack.bossBattle) {
									success = true; // 逃跑成功
								} else {
									failReason = "逃跑失败"; // 设置逃跑失败原因
								}
							} else {
								System.out.println("逃跑无效");
								success = false;
								failReason = "逃跑无效";
							}
							// The boss case and a failed roll both take this path and differ only
							// in failReason. Every role gets aiMode 3, the reason is shown with
							// resultTimer 50, escapeFailed is set and end() closes the selection.
							if (!success) { // 逃跑失败
								System.out.println("逃跑失败");
								for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) { // 遍历所有角色
									GameCore.battle.leader.moveTrack.roles[i].aiMode = 3;
								}
								GameCore.battle.leader.moveTrack.resultMessage = failReason; // 保存失败原因
								GameCore.battle.leader.moveTrack.resultTimer = 50; // 设置结果显示时间
								GameCore.battle.leader.moveTrack.escapeFailed = true;
								GameCore.battle.leader.moveTrack.end();
								return;
							}
							// On success the leader gets aiMode 1 and leaves the battle. It then
							// reloads its animation when unloadBeforeBattle is set, or else
							// rebuilds its path. Unlike phases 4 and 5, no setResult call follows
							// here.
							System.out.println("逃跑成功");
							GameCore.battle.leader.aiMode = 1;
							GameCore.battle.leader.leaveBattle();
							if (GameMIDlet.self.unloadBeforeBattle) {
								GameCore.battle.leader.loadAnimation();
							} else {
								GameCore.battle.leader.rebuildPath();
							}
						} else if (GameCore.battle.leader.moveTrack.cursor == 3) { // 光标3：自动
							// Cursor 3 sets autoRepeat and autoChosen, sets every role to
							// aiMode 0, and closes the selection.
							GameCore.battle.leader.moveTrack.autoRepeat = true;
							GameCore.battle.leader.moveTrack.autoChosen = true;
							for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) { // 遍历所有角色
								GameCore.battle.leader.moveTrack.roles[i].aiMode = 0;
							}
							// Automatic play closes the selection for all remaining roles at once
							// through end(), without walking index forward. autoRepeat stays set
							// until a key arrives in phase 2 or 3.
							GameCore.battle.leader.moveTrack.end();
						}
					} else if (keyCode == Canvas.UP) { // 上键：移动光标
						// The five cursor values form a cross: 0, 1 and 2 sit in a row, with 3
						// above and 4 below, and both 3 and 4 join vertically to 1. Up from the
						// row goes to 3 and up from 4 returns to 1. A value with no case, here 3,
						// stays put.
						switch (GameCore.battle.leader.moveTrack.cursor) {
						case 0:
							GameCore.battle.leader.moveTrack.cursor = 3;
							break;
						case 1:
							GameCore.battle.leader.moveTrack.cursor = 3;
							break;
						case 2:
							GameCore.battle.leader.moveTrack.cursor = 3;
							break;
						case 4:
							GameCore.battle.leader.moveTrack.cursor = 1;
							break;
						}
					} else if (keyCode == Canvas.DOWN) { // 下键：移动光标
						// Down mirrors up: the row goes to 4 and 3 returns to 1, while at 4
						// nothing changes.
						switch (GameCore.battle.leader.moveTrack.cursor) {
						case 0:
							GameCore.battle.leader.moveTrack.cursor = 4;
							break;
						case 1:
							GameCore.battle.leader.moveTrack.cursor = 4;
							break;
						case 2:
							GameCore.battle.leader.moveTrack.cursor = 4;
							break;
						case 3:
							GameCore.battle.leader.moveTrack.cursor = 1;
							break;
						}
					} else if (keyCode == Canvas.LEFT) { // 左键：移动光标
						// Left from 3 or 4 lands on 0, and along the row it moves one step. At 0
						// nothing changes.
						switch (GameCore.battle.leader.moveTrack.cursor) {
						case 1:
							GameCore.battle.leader.moveTrack.cursor = 0;
							break;
						case 2:
							GameCore.battle.leader.moveTrack.cursor = 1;
							break;
						case 3:
							GameCore.battle.leader.moveTrack.cursor = 0;
							break;
						case 4:
							GameCore.battle.leader.moveTrack.cursor = 0;
							break;
						}
					} else if (keyCode == Canvas.RIGHT) { // 右键：移动光标
						// Right from 3 or 4 lands on 2, and along the row it moves one step. At 2
						// nothing changes.
						switch (GameCore.battle.leader.moveTrack.cursor) {
						case 0:
							GameCore.battle.leader.moveTrack.cursor = 1;
							break;
						case 1:
							GameCore.battle.leader.moveTrack.cursor = 2;
							break;
						case 3:
							GameCore.battle.leader.moveTrack.cursor = 2;
							break;
						case 4:
							GameCore.battle.leader.moveTrack.cursor = 2;
							break;
						}
					} else if (keyCode == keyCancel) { // 取消键：回退到上一个角色
						// Cancel steps back one position in order without checking whether that
						// role is alive, and puts its cursor on 1. TouchControls returns to mode 0
						// when the first position is reached, or when cancel is pressed while
						// already there.
						if (GameCore.battle.leader.moveTrack.index > 0) {
							GameCore.battle.leader.moveTrack.index--;
							GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
							GameCore.battle.leader.moveTrack.cursor = 1;

							if (GameCore.battle.leader.moveTrack.index == 0) {
								TouchControls.setMode(0);
							}
						} else { // 已在第一个角色，无法回退
							TouchControls.setMode(0);
						}

						// The input lock and timer are cleared as well.
						GameCore.battle.leader.moveTrack.inputLock = 0;
						GameCore.battle.leader.moveTrack.inputTimer = 0;
					}
				} else if (GameCore.battle.leader.moveTrack.subState == 1) { // 子状态1：选择移动位置
					// This state expects startPos[0] to hold a column value of 10 or more, as set
					// when cursor 1 opened it. The up and down keys index stats with that value
					// minus 10.
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					if (keyCode == keyConfirm || keyCode == Canvas.FIRE) { // 确定键：选择移动位置
						// aiMode 0 records the spot command. startPos already holds the column
						// chosen with up and down.
						bsActive.aiMode = 0;
						// The same advance follows the target confirmations for skills and items.
						// Example: with order {2, 0, 1}, roles[0] at 0 in statValues[3] and index
						// 0, index becomes 1 and role 0 fails the check. The loop then finds role
						// 1 alive, so index ends at 2. With no living role left after the current
						// one, end() closes the selection.
						if (GameCore.battle.leader.moveTrack.index >= GameCore.battle.leader.moveTrack.order.length - 1) {
							GameCore.battle.leader.moveTrack.end(); // 所有角色选择完毕
						} else { // 还有角色需要选择
							GameCore.battle.leader.moveTrack.index++;
							GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];

							if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.selected].statValues[3] <= 0) {
								boolean found = false;
								for (int i = GameCore.battle.leader.moveTrack.index + 1; i < GameCore.battle.leader.moveTrack.order.length; i++) {
									if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[i]].statValues[3] > 0) {
										GameCore.battle.leader.moveTrack.index = (byte) i;
										GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack
												.order[GameCore.battle.leader.moveTrack.index];
										found = true;
										break;
									}
								}
								if (found) {
									GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
									GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
								} else {
									GameCore.battle.leader.moveTrack.end();
								}
							} else {
								GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
								GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
							}
						}
					} else if (keyCode == Canvas.UP) {
						// Up moves to the previous column and keeps going past columns whose
						// stats[col][0] is 0 or less, but stops at column 0 even if it is empty;
						// at 10 the key does nothing. Example: with column values {5, 0, 7} and a
						// start of 12, column 1 is empty, so the value lands on 10.
						if (bsActive.startPos[0] > 10) {
							bsActive.startPos[0]--;
							while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
									&& bsActive.startPos[0] - 10 > 0) {
								bsActive.startPos[0]--;
							}
						}
					} else if (keyCode == Canvas.DOWN) {
						// Down is the mirror of up. It stops on the last column, 10 + columns - 1,
						// even when that column is empty.
						if (bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
							bsActive.startPos[0]++;
							while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
									&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
								bsActive.startPos[0]++;
							}
						}
					} else if (keyCode == keyCancel) { // 取消键：返回动作选择
						// Cancel keeps startPos, so reopening the spot choice resumes on the same
						// column.
						GameCore.battle.leader.moveTrack.subState = 0;
						GameCore.battle.leader.moveTrack.inputLock = 0;
						GameCore.battle.leader.moveTrack.inputTimer = 0;
					}
				} else if (GameCore.battle.leader.moveTrack.subState == 2) { // 子状态2：技能选择
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					if (bsActive.effectIds != null) {
						if (keyCode != keyConfirm && keyCode != Canvas.FIRE) {
							if (keyCode == Canvas.UP) {
								// Up and down jump by skillStep and clamp at the ends. Left and
								// right step by one and wrap around. skillSlot mirrors skillCursor so the
								// chosen skill is stored on the role.
								if (GameCore.battle.leader.moveTrack.skillCursor - GameCore.battle.leader.moveTrack.skillStep >= 0) {
									GameCore.battle.leader.moveTrack.skillCursor -= GameCore.battle.leader.moveTrack.skillStep;
								} else {
									GameCore.battle.leader.moveTrack.skillCursor = 0;
								}
								bsActive.skillSlot = GameCore.battle.leader.moveTrack.skillCursor;
							} else if (keyCode == Canvas.DOWN) {
								// Example: with 7 skills, skillStep 3 and cursor 5, 5 + 3 = 8
								// exceeds 6, so the cursor clamps to 6; from 2 it would move to 5.
								if (GameCore.battle.leader.moveTrack.skillCursor + GameCore.battle.leader.moveTrack.skillStep <= bsActive.effectIds.length - 1) {
									GameCore.battle.leader.moveTrack.skillCursor += GameCore.battle.leader.moveTrack.skillStep;
								} else {
									GameCore.battle.leader.moveTrack.skillCursor = (byte) (bsActive.effectIds.length - 1);
								}
								bsActive.skillSlot = GameCore.battle.leader.moveTrack.skillCursor;
							} else if (keyCode == Canvas.LEFT) {
								// Example: with 4 skills, left from 0 gives 3 and right from 3
								// gives 0.
								if (GameCore.battle.leader.moveTrack.skillCursor <= 0) {
									GameCore.battle.leader.moveTrack.skillCursor = (byte) (bsActive.effectIds.length - 1);
								} else {
									GameCore.battle.leader.moveTrack.skillCursor--;
								}
								bsActive.skillSlot = GameCore.battle.leader.moveTrack.skillCursor;
							} else if (keyCode == Canvas.RIGHT) {
								if (GameCore.battle.leader.moveTrack.skillCursor >= bsActive.effectIds.length - 1) {
									GameCore.battle.leader.moveTrack.skillCursor = 0;
								} else {
									GameCore.battle.leader.moveTrack.skillCursor++;
								}
								bsActive.skillSlot = GameCore.battle.leader.moveTrack.skillCursor;
							}
						} else { // 确定键：使用技能
							byte skillId = bsActive.effectIds[GameCore.battle.leader.moveTrack.skillCursor];
							boolean hasEnoughStat;

							// Skill 9 is paid from statValues[3] and needs strictly more than its
							// cost, so it never leaves that value at 0 or below. Every other skill
							// is paid from statValues[5] and needs at least its cost, plus a
							// positive amount even when the cost is 0. Both costs come from Utils
							// using the track's skillCosts.
							if (skillId == 9) { // 技能9消耗生命
								short hpCost = Utils.skillHpCost(bsActive, GameCore.battle.leader.moveTrack.skillCosts,
										skillId);
								hasEnoughStat = bsActive.statValues[3] > hpCost;
							} else { // 其他技能消耗内力
								short mpCost = Utils.skillMpCost(bsActive,
										GameCore.battle.leader.moveTrack.skillCosts, skillId);
								hasEnoughStat = bsActive.statValues[5] >= mpCost && bsActive.statValues[5] > 0;
							}

							if (hasEnoughStat) { // 数值足够，允许执行
								// skillSlot is set again so that subState 21 reads the same entry
								// that skillCursor points at.
								bsActive.skillSlot = GameCore.battle.leader.moveTrack.skillCursor;

								// skillKind 2 targets columns. Level 1 starts on the first
								// non-empty column; other levels take the full path from
								// livingColumns().
								if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[bsActive.skillSlot] - 1] == 2) {
									if (GameCore.battle.leader.moveTrack.skillLevel[bsActive.effectIds[bsActive.skillSlot]
											- 1] == 1) { // 从位置10开始选择
										bsActive.startPos = (new byte[] { 10 });
										while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
												&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
											bsActive.startPos[0]++;
										}
									} else {
										bsActive.startPos = GameCore.battle.leader.moveTrack.livingColumns();
									}
									GameCore.battle.leader.moveTrack.subState = 21; // 进入目标选择

								} else if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[bsActive.skillSlot]
										- 1] == 1) {
									if (GameCore.battle.leader.moveTrack.skillLevel[bsActive.effectIds[bsActive.skillSlot] - 1] == 1) {
										// skillList is read at the same slot as effectIds. A
										// level-1 kind-1 skill whose effect id is 2, 3 or 4 and
										// whose entry reports isMaxLevel() covers every role; any
										// other aims only at the acting role.
										boolean hasSkill2 = bsActive.effectIds[bsActive.skillSlot] == 2
										        && bsActive.skillList[bsActive.skillSlot].isMaxLevel();
										boolean hasSkill3 = bsActive.effectIds[bsActive.skillSlot] == 3
										        && bsActive.skillList[bsActive.skillSlot].isMaxLevel();
										boolean hasSkill4 = bsActive.effectIds[bsActive.skillSlot] == 4
										        && bsActive.skillList[bsActive.skillSlot].isMaxLevel();

										if (!hasSkill2 && !hasSkill3 && !hasSkill4) {
											bsActive.startPos = new byte[1];
											bsActive.startPos[0] = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
										} else {
											bsActive.startPos = new byte[GameCore.battle.leader.moveTrack.roles.length];
											for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) {
												bsActive.startPos[i] = (byte) i;
											}
										}
									} else {
										// At any other level, a kind-1 skill lists every role
										// index from 0 to roles.length - 1.
										bsActive.startPos = new byte[GameCore.battle.leader.moveTrack.roles.length];
										for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) {
											bsActive.startPos[i] = (byte) i;
										}
									}
									GameCore.battle.leader.moveTrack.subState = 21; // 进入目标选择

								}
							} else {
								if (skillId == 9) {
									// The warning names which stat fell short. It is passed the
									// short 20 and the screen centre, found by halving the width
									// and height with shifts.
									GameCore.canvas.gameScreen.showMessage("生命力不足", (short) 20, Screen.width >> 1,
											Screen.height >> 1);
								} else {
									GameCore.canvas.gameScreen.showMessage("内力不足", (short) 20, Screen.width >> 1,
											Screen.height >> 1);
								}
							}
						}

					}
					// Cancel sits outside the effectIds check, so it returns to the command menu
					// even for a role without skills; the skill cursor restarts at 0.
					if (keyCode == keyCancel) { // 取消键：返回动作选择
						GameCore.battle.leader.moveTrack.subState = 0;
						GameCore.battle.leader.moveTrack.skillCursor = 0;
					}

					// The input lock and timer are cleared on every key in this state, whether or
					// not the key was handled.
					GameCore.battle.leader.moveTrack.inputLock = 0;
					GameCore.battle.leader.moveTrack.inputTimer = 0;
				} else if (GameCore.battle.leader.moveTrack.subState == 21) { // 子状态21：技能目标选择
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					if (bsActive.effectIds != null) {
						if (keyCode != keyConfirm && keyCode != Canvas.FIRE) {
							if (keyCode == Canvas.UP) {
								// Target keys act only for level-1 skills. For other levels the
								// multi-target list stays fixed, and only confirm and cancel
								// matter. The level is read through skillSlot and the kind through
								// skillCursor; both hold the same index after the confirm step in
								// subState 2.
								if (GameCore.battle.leader.moveTrack.skillLevel[bsActive.effectIds[bsActive.skillSlot] - 1] == 1) {
									if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[GameCore.battle.leader.moveTrack.skillCursor] - 1] == 2) {
										if (bsActive.startPos[0] > 10) {
											bsActive.startPos[0]--;
											while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
													&& bsActive.startPos[0] - 10 > 0) {
												bsActive.startPos[0]--;
											}
										}
									} else if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[GameCore.battle.leader.moveTrack.skillCursor] - 1] == 1
											&& bsActive.startPos[0] > 0) {
										// Role targets move one index at a time between 0 and
										// roles.length - 1, with no skip over roles whose stats
										// are spent.
										bsActive.startPos[0]--;
									}
								}
							} else if (keyCode == Canvas.DOWN
									&& GameCore.battle.leader.moveTrack.skillLevel[bsActive.effectIds[bsActive.skillSlot] - 1] == 1) {
								if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[GameCore.battle.leader.moveTrack.skillCursor] - 1] == 2) {
									if (bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
										bsActive.startPos[0]++;
										while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
												&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
											bsActive.startPos[0]++;
										}
									}
								} else if (GameCore.battle.leader.moveTrack.skillKind[bsActive.effectIds[GameCore.battle.leader.moveTrack.skillCursor] - 1] == 1
										&& bsActive.startPos[0] < GameCore.battle.leader.moveTrack.roles.length - 1) {
									bsActive.startPos[0]++;
								}
							}
						} else { // 确定键：选择目标
							// aiMode 1 marks a skill command; skillSlot and startPos carry the
							// skill and its target.
							bsActive.aiMode = 1;
							if (GameCore.battle.leader.moveTrack.index >= GameCore.battle.leader.moveTrack.order.length - 1) {
								GameCore.battle.leader.moveTrack.end(); // 所有角色选择完毕
							} else {
								GameCore.battle.leader.moveTrack.index++;
								GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
								if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.selected].statValues[3] <= 0) {
									boolean found = false;
									for (int i = GameCore.battle.leader.moveTrack.index
											+ 1; i < GameCore.battle.leader.moveTrack.order.length; i++) {
										if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[i]].statValues[3] > 0) {
											GameCore.battle.leader.moveTrack.index = (byte) i;
											GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
											found = true;
											break;
										}
									}
									if (found) {
										GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
										GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
									} else {
										GameCore.battle.leader.moveTrack.end();
									}
								} else {
									GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
									GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
								}
							}
						}
					}
					if (keyCode == keyCancel) { // 取消键：返回技能选择
						// Returning to subState 2 keeps skillCursor, and confirming again rebuilds
						// startPos from scratch.
						GameCore.battle.leader.moveTrack.subState = 2;
					}
				} else if (GameCore.battle.leader.moveTrack.subState == 3) { // 子状态3：物品选择
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					// Each items row holds an item id at [0], which minus 1 indexes
					// Screen.targetKind and Screen.targetMode, and a count at [1]. The cursor
					// moves like the skill list: itemStep with clamping for up and down, and one
					// step with wrap-around for left and right.
					if (GameCore.battle.leader.moveTrack.items != null) {
						if (keyCode != keyConfirm && keyCode != Canvas.FIRE) {
							if (keyCode == Canvas.UP) {
								if (GameCore.battle.leader.moveTrack.itemCursor - GameCore.battle.leader.moveTrack.itemStep >= 0) {
									GameCore.battle.leader.moveTrack.itemCursor -= GameCore.battle.leader.moveTrack.itemStep;
								} else {
									GameCore.battle.leader.moveTrack.itemCursor = 0;
								}
							} else if (keyCode == Canvas.DOWN) {
								if (GameCore.battle.leader.moveTrack.itemCursor + GameCore.battle.leader.moveTrack.itemStep <= GameCore.battle.leader.moveTrack.items.length - 1) {
									GameCore.battle.leader.moveTrack.itemCursor += GameCore.battle.leader.moveTrack.itemStep;
								} else {
									GameCore.battle.leader.moveTrack.itemCursor = (byte) (GameCore.battle.leader.moveTrack.items.length - 1);
								}
							} else if (keyCode == Canvas.LEFT) {
								if (GameCore.battle.leader.moveTrack.itemCursor <= 0) {
									GameCore.battle.leader.moveTrack.itemCursor = (byte) (GameCore.battle.leader.moveTrack.items.length - 1);
								} else {
									GameCore.battle.leader.moveTrack.itemCursor--;
								}
							} else if (keyCode == Canvas.RIGHT) {
								if (GameCore.battle.leader.moveTrack.itemCursor >= GameCore.battle.leader.moveTrack.items.length - 1) {
									GameCore.battle.leader.moveTrack.itemCursor = 0;
								} else {
									GameCore.battle.leader.moveTrack.itemCursor++;
								}
							}
						} else if (GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][1] > 0) { // 确定键：数量大于0才可选择
							bsActive.itemSlot = GameCore.battle.leader.moveTrack.itemCursor;

							// useCount is raised as soon as the item is picked, before its target
							// is confirmed. Cancel from subState 31 returns here without lowering
							// it.
							GameCore.battle.leader.moveTrack.useCount++; // 增加使用计数

							// Target kind 1 aims at roles: mode 1 takes the acting role alone and
							// any other mode lists every role.
							if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
									- 1] == 1) { // 目标类型1
								if (Screen.targetMode[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 1) { // 单个目标：当前角色
									bsActive.startPos = new byte[1];
									bsActive.startPos[0] = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
								} else { // 全部目标
									bsActive.startPos = new byte[GameCore.battle.leader.moveTrack.roles.length]; // 所有角色
									for (int i = 0; i < GameCore.battle.leader.moveTrack.roles.length; i++) {
										bsActive.startPos[i] = (byte) i;
									}
								}
							}

							// Target kind 2 aims at columns: mode 1 starts on the first non-empty
							// column and any other mode takes livingColumns(). An item of another
							// kind keeps the role's previous startPos but still moves on to
							// subState 31.
							if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
									- 1] == 2) { // 目标类型2
								if (Screen.targetMode[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 1) {
									bsActive.startPos = new byte[] { 10 }; // 从位置10开始
									while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
											&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
										bsActive.startPos[0]++;
									}
								} else {
									bsActive.startPos = GameCore.battle.leader.moveTrack.livingColumns();
								}
							}
							GameCore.battle.leader.moveTrack.subState = 31; // 进入物品目标选择
						}
					}
					if (keyCode == keyCancel) // 取消键：返回动作选择
						GameCore.battle.leader.moveTrack.subState = 0;

					// As in the skill list, the lock and timer are cleared on every key here.
					GameCore.battle.leader.moveTrack.inputLock = 0;
					GameCore.battle.leader.moveTrack.inputTimer = 0;
				} else if (GameCore.battle.leader.moveTrack.subState == 31) { // 子状态31：物品目标选择
					BattleRole bsActive = GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index]];
					if (GameCore.battle.leader.moveTrack.items != null) {
						if (keyCode == keyConfirm || keyCode == Canvas.FIRE) { // 确定键：选择目标
							// aiMode 2 marks an item command; itemSlot and startPos carry the item
							// and its target.
							bsActive.aiMode = 2;
							if (GameCore.battle.leader.moveTrack.index >= GameCore.battle.leader.moveTrack.order.length - 1) {
								GameCore.battle.leader.moveTrack.end(); // 所有角色选择完毕
							} else {
								GameCore.battle.leader.moveTrack.index++;
								GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
								if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.selected].statValues[3] <= 0) {
									boolean found = false;
									for (int i = GameCore.battle.leader.moveTrack.index
											+ 1; i < GameCore.battle.leader.moveTrack.order.length; i++) {
										if (GameCore.battle.leader.moveTrack.roles[GameCore.battle.leader.moveTrack.order[i]].statValues[3] > 0) {
											GameCore.battle.leader.moveTrack.index = (byte) i;
											GameCore.battle.leader.moveTrack.selected = GameCore.battle.leader.moveTrack.order[GameCore.battle.leader.moveTrack.index];
											found = true;
											break;
										}
									}
									if (found) {
										GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
										GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
									} else {
										GameCore.battle.leader.moveTrack.end();
									}
								} else {
									GameCore.battle.leader.moveTrack.subState = 0; // 重新选择动作
									GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动
								}
							}
						} else if (keyCode == Canvas.UP) {
							// Target keys act only for items whose targetMode is 1. An all-target
							// list built in subState 3 stays as it is.
							if (Screen.targetMode[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
									- 1] == 1) {
								// Role targets clamp between 0 and roles.length - 1. Column
								// targets skip empty columns and stop at either end, as in the
								// spot choice.
								if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 1) {
									if (bsActive.startPos[0] > 0) {
										bsActive.startPos[0]--;
									} else {
										bsActive.startPos[0] = 0;
									}
								} else if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 2 && bsActive.startPos[0] > 10) {
									bsActive.startPos[0]--;
									while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
											&& bsActive.startPos[0] - 10 > 0) {
										bsActive.startPos[0]--;
									}
								}
							}
						} else if (keyCode == Canvas.DOWN) {
							if (Screen.targetMode[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
									- 1] == 1) {
								if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 1) {
									if (bsActive.startPos[0] < GameCore.battle.leader.moveTrack.roles.length - 1) {
										bsActive.startPos[0]++;
									} else {
										bsActive.startPos[0] = (byte) (GameCore.battle.leader.moveTrack.roles.length - 1);
									}
								} else if (Screen.targetKind[GameCore.battle.leader.moveTrack.items[GameCore.battle.leader.moveTrack.itemCursor][0]
										- 1] == 2
										&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
									bsActive.startPos[0]++;
									while (GameCore.battle.leader.moveTrack.stats[bsActive.startPos[0] - 10][0] <= 0
											&& bsActive.startPos[0] - 10 < GameCore.battle.leader.moveTrack.columns - 1) {
										bsActive.startPos[0]++;
									}
								}
							}
						} else if (keyCode == keyCancel) { // 取消键：返回物品选择
							// Returning to subState 3 keeps itemCursor on the same row.
							GameCore.battle.leader.moveTrack.subState = 3;
						}
					}
				}
			} else if (GameCore.battle.leader.moveTrack.phase == 2 || GameCore.battle.leader.moveTrack.phase == 3) {

				// Any key in phases 2 and 3 clears autoRepeat and puts the menu cursor back on attack.
				GameCore.battle.leader.moveTrack.autoRepeat = false;
				GameCore.battle.leader.moveTrack.cursor = 1; // 默认移动选项

			} else if (GameCore.battle.leader.moveTrack.phase == 4) {
				// Phase 4 has two steps. With menuState 0, left and right pick a role index
				// between 0 and roles.length - 1, and down scrolls the reward text. Only FIRE, not
				// the confirm key, moves on to menuState 1.
				if (GameCore.battle.leader.moveTrack.menuState == 0) {
					if (keyCode == Canvas.LEFT) {
						if (GameCore.battle.leader.moveTrack.selected > 0) {
							GameCore.battle.leader.moveTrack.selected--;
						}
						System.out.println("roleIndex " + GameCore.battle.leader.moveTrack.selected);
					} else if (keyCode == Canvas.RIGHT) {
						if (GameCore.battle.leader.moveTrack.selected < GameCore.battle.leader.moveTrack.roles.length
								- 1) {
							GameCore.battle.leader.moveTrack.selected++;
						}
						System.out.println("roleIndex " + GameCore.battle.leader.moveTrack.selected);
					} else if (keyCode == Canvas.DOWN) {
						// Down only counts up when there are more than five reward lines.
						if (GameCore.battle.leader.moveTrack.rewardLines.length > 5) {
							GameCore.battle.leader.moveTrack.rewardScroll++;
						}
					} else if (keyCode == Canvas.FIRE) {
						GameCore.battle.leader.moveTrack.menuState = 1;
					}
				} else if (keyCode == keyConfirm || keyCode == Canvas.FIRE) {
					// Each confirm in the second step sets aiMode 2 and shows the next entry of
					// skills by raising skillIndex. The press on the last entry, or any press when
					// skills is null, leaves the battle. Example: with 3 skills and skillIndex 0,
					// two presses reach 2 and the third leaves.
					GameCore.battle.leader.aiMode = 2;
					if (GameCore.battle.leader.moveTrack.skills == null
							|| GameCore.battle.leader.moveTrack.skillIndex >= GameCore.battle.leader.moveTrack.skills.length - 1) {
						// Leaving either reloads the leader's animation, when unloadBeforeBattle
						// is set, or rebuilds its path; then it reports result 0.
						GameCore.battle.leader.leaveBattle();
						if (GameMIDlet.self.unloadBeforeBattle) {
							GameCore.battle.leader.loadAnimation();
						} else {
							GameCore.battle.leader.rebuildPath();
						}
						GameCore.battle.leader.setResult(0);
					} else {
						GameCore.battle.leader.moveTrack.skillIndex++;
					}
				}
			} else if (GameCore.battle.leader.moveTrack.phase == 6) {
				// While the dialog is active, it receives only the confirm and cancel keys as
				// swapped for the model. FIRE and the arrow keys are ignored.
				if (GameCore.battle.leader.moveTrack.resultDialog != null
						&& GameCore.battle.leader.moveTrack.resultDialog.active) {
					if (keyCode == keyConfirm || keyCode == keyCancel) {
						GameCore.battle.leader.moveTrack.resultDialog.update(keyCode);
					}
				} else if (keyCode != keyConfirm && keyCode != Canvas.FIRE) {
					// Up and down choose between the two entries, tabIndex 0 and 1.
					if (keyCode == Canvas.UP) {
						GameCore.battle.leader.moveTrack.tabIndex = 0;
					} else if (keyCode == Canvas.DOWN) {
						GameCore.battle.leader.moveTrack.tabIndex = 1;
					}
				} else if (GameCore.battle.leader.moveTrack.tabIndex == 0) {
					// Entry 0 opens a new ResultDialog with callbackType 1 and start(9). From then
					// on, its keys go through the active-dialog branch above.
					GameCore.battle.leader.moveTrack.resultDialog = new ResultDialog();
					GameCore.battle.leader.moveTrack.resultDialog.callbackType = 1;
					GameCore.battle.leader.moveTrack.resultDialog.start(9);
				} else if (GameCore.battle.leader.moveTrack.tabIndex == 1) {
					// Entry 1 sets gaveUp before end() closes the track.
					GameCore.battle.leader.moveTrack.gaveUp = true;
					GameCore.battle.leader.moveTrack.end();
				}
			} else if (GameCore.battle.leader.moveTrack.phase == 5) {
				if (keyCode == keyConfirm || keyCode == Canvas.FIRE) {
					// The confirm press holds the lock on GameCore.battle while it changes the
					// leader, so other code that synchronizes on the same object does not run in
					// between.
					synchronized (GameCore.battle) {

						GameCore.battle.leader.aiMode = 0;
						// Each confirm advances lootIndex through loot. The press on the last
						// entry, or any press when loot is null, finishes the battle.
						if (!(GameCore.battle.leader.moveTrack.loot == null
								|| GameCore.battle.leader.moveTrack.lootIndex >= GameCore.battle.leader.moveTrack.loot.length - 1)) {
							GameCore.battle.leader.moveTrack.lootIndex++;
						} else {
							// 不是boss战，执行结算
							if (!GameCore.battle.leader.moveTrack.bossBattle) {
								// Outside a boss battle, the screen state is reset,
								// ResourceManager.stage takes Screen.nextStage, and the leader
								// shows Screen.defeatMessages. A boss battle only reloads the
								// animation when unloadBeforeBattle is set and never calls
								// rebuildPath.
								GameCore.battle.leader.leaveBattle();
								Screen.reset();
								ResourceManager.stage = Screen.nextStage;
								// 显示战斗结算框
								GameCore.battle.leader.showDialog(Screen.defeatMessages);
							} else {
								GameCore.battle.leader.leaveBattle();
								if (GameMIDlet.self.unloadBeforeBattle) {
									GameCore.battle.leader.loadAnimation();
								}
							}
							// Both endings report result 0 through setResult.
							GameCore.battle.leader.setResult(0);
						}
					}
				}
			}
		}
	}
}
