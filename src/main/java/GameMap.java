/*
 * Builds one stage's map from its text file, walks the leader by the held keys, moves the NPCs,
 * and runs an NPC's talk as a script of steps. load fills the layers, the blocking rects and the
 * NPCs, and placeParty then puts the party on it. update is called once a frame: it resumes the
 * talk when the screen's mode reports a closed dialog or a played animation, and calls updateStep
 * for the step in progress. steps, step, stepRole and stepKind hold the talk's state, shared by
 * update, updateStep, nextStep and onEvent. startBattle hands control to a Battle stored as the
 * leader's moveTrack.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map the party walks on, loaded from /stage/N.txt. An NPC's talk is a list of steps run one
 * after the other: "say:" messages split by '|', "ask:" options (any but the first ends the
 * talk), "walk:r,x,y,dir", "leave:r", "anim:r,seq,times" and "battle:" enemy ids (a battle not
 * won ends the talk), where r is 0 for the leader and n for the stage's n-th NPC.
 */
public final class GameMap {
    public SpriteLayer groundLayer = new SpriteLayer();
    public SpriteLayer skyLayer = new SpriteLayer();
    public short viewX, viewY, mapWidth, mapHeight;
    public boolean freeMove, locked, active = true;
    /** 2 when random encounters happen. */
    public byte mode;
    public BattleRole leader;
    public byte stageId;
    public byte[] enemies;
    public BattleRole[] npcs;
    public int battleResult;
    /**
     * For each NPC, the name of the block in the stage text that holds its talk. talk parses that
     * block, from "name:" up to "end", each time it runs.
     */
    private String[] npcTalks;
    private String stageText;
    private Image background;
    private String backPath;
    /**
     * The running talk's steps, or null when no talk runs. step starts at -1, so the first
     * nextStep moves it to 0.
     */
    private String[] steps;
    private int step;
    private BattleRole stepRole;
    /**
     * 'q' is options, 'w' walk, 'l' leave, 'a' animation, 'b' battle, and 0 a say step or none.
     * nextStep reads the previous value before clearing it, to decide whether the talk goes on.
     */
    private byte stepKind;
    private Random random = new Random();

    /**
     * Reads /stage/N.txt once into stageText and parses every key from it; a missing numeric key
     * reads as 0 through value. It also sets Screen's static encounter rate, flying flag and next
     * stage. RectRegistry is cleared so the previous stage's rects no longer block.
     */
    public final void load(int stage) {
        stageId = (byte) stage;
        stageText = DrawUtil.readText("/stage/" + stage + ".txt");
        mapWidth = (short) value("mapWidth");
        mapHeight = (short) value("mapHeight");
        mode = (byte) value("mode");
        freeMove = value("freeMove") == 1;
        Screen.encounterRate = (byte) value("encounterRate");
        Screen.canFly = value("canFly") == 1;
        Screen.nextStage = (byte) value("nextStage");
        enemies = DrawUtil.parseCsvBytes(DrawUtil.readValue(stageText, "enemies"));
        backPath = DrawUtil.readValue(stageText, "back");
        loadImages();
        RectRegistry.clear();
        String[] rows = DrawUtil.parseStrings(stageText, "rects:", "end", "=");
        // rows is null when the stage has no such block; the loop guard then adds nothing.
        for (int i = 0; rows != null && i < rows.length; i++) {
            int[] bounds = DrawUtil.parseCsv(rows[i]);
            RectRegistry.add(new Rect(bounds[0], bounds[1], bounds[2], bounds[3]));
        }
        rows = DrawUtil.parseStrings(stageText, "objects:", "end", "=");
        for (int i = 0; rows != null && i < rows.length; i++) {
            // A row is type, image, x, y, and a fifth field for type 5. Type 5 makes a TrapRole
            // from field 4; any other type makes a sprite as large as its whole image.
            String[] fields = DrawUtil.split(rows[i], ",");
            Image img = DrawUtil.loadImage(fields[1].trim());
            BattleRole sprite;
            if (fields[0].trim().equals("5")) {
                sprite = new TrapRole(img, Integer.parseInt(fields[4].trim()));
            } else {
                sprite = new BattleRole(img, img.getWidth(), img.getHeight());
                sprite.spriteType = Byte.parseByte(fields[0].trim());
                sprite.initFrames(0);
                sprite.setBodyBounds(1, 1);
            }
            sprite.setPosition(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()));
            groundLayer.add(sprite);
        }
        rows = DrawUtil.parseStrings(stageText, "npc:", "end", "=");
        // With no npc block the array is empty, so every loop over npcs runs zero times.
        npcs = new BattleRole[rows == null ? 0 : rows.length];
        npcTalks = new String[npcs.length];
        for (int i = 0; i < npcs.length; i++) {
            // The fields are animation name, x, y, direction, wander flag, then left, top, right
            // and bottom bounds, then the talk block name.
            String[] fields = DrawUtil.split(rows[i], ",");
            PlayerRole npc = new PlayerRole();
            npc.spriteType = 1;
            npc.animation = ImageCache.loadEntry(fields[0].trim(), "/role/");
            npc.setBodyEnabled(true);
            npc.frameWidth = npc.width;
            npc.frameHeight = npc.height;
            npc.setPosition(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()));
            npc.setDirection(Integer.parseInt(fields[3].trim()));
            npc.trackEnabled = fields[4].trim().equals("1");
            npc.leftBound = Short.parseShort(fields[5].trim());
            npc.topBound = Short.parseShort(fields[6].trim());
            npc.rightBound = Short.parseShort(fields[7].trim());
            npc.bottomBound = Short.parseShort(fields[8].trim());
            npc.moveSpeed = 1;
            npcTalks[i] = fields[9].trim();
            npcs[i] = npc;
            groundLayer.add(npc);
            npc.startTrack();
        }
    }

    /** Puts the party on the map, at the stage's start when newStart is set. */
    public final void placeParty(boolean newStart) {
        leader = Screen.partyRoles[Screen.leaderIndex];
        if (newStart) {
            // start holds x, y and direction.
            int[] start = DrawUtil.parseCsv(DrawUtil.readValue(stageText, "start"));
            leader.setPosition(start[0], start[1]);
            leader.setDirection(start[2]);
        }
        for (int i = 0; i < Screen.partyRoles.length; i++) {
            BattleRole r = Screen.partyRoles[i];
            // Each member's bounds become the whole map, 0,0 to mapWidth,mapHeight, replacing
            // whatever they held before.
            r.leftBound = 0;
            r.topBound = 0;
            r.rightBound = mapWidth;
            r.bottomBound = mapHeight;
            groundLayer.add(r);
        }
        // These run after the leader's position is set; follow comes last so the view centres on
        // the final position.
        leader.recordPath();
        Screen.updateFollowers();
        follow();
    }

    public final void loadImages() {
        background = backPath == null ? null : DrawUtil.loadImage(backPath);
    }

    /**
     * A missing key gives 0; a present value that is not a number throws NumberFormatException.
     */
    private int value(String key) {
        String v = DrawUtil.readValue(stageText, key);
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** One frame: the held keys walk the leader, the NPCs wander, the talk's step goes on. */
    public final void update(int keys) {
        InGameScreen screen = GameCore.canvas.gameScreen;
        // Mode 2 (animation played) or 3 (dialog closed) is used up once here. It goes back to 1
        // and, when a talk runs, the talk moves to its next step.
        if (screen.mode == 2 || screen.mode == 3) {
            screen.mode = 1;
            if (steps != null) {
                nextStep();
            }
        }
        // The keys move the leader only while walking freely: no talk, no open message box, and no
        // battle (moveMode 4).
        if (screen.mode == 1 && steps == null && !screen.messageBox.active && leader.moveMode != 4) {
            byte dir = -1;
            // keys is a bit set indexed by Canvas game action. Only one direction is taken,
            // checked in the order up, down, left, right, and it is passed as 1 up, 0 down, 2
            // left, 3 right.
            if ((keys & (1 << Canvas.UP)) != 0) {
                dir = 1;
            } else if ((keys & (1 << Canvas.DOWN)) != 0) {
                dir = 0;
            } else if ((keys & (1 << Canvas.LEFT)) != 0) {
                dir = 2;
            } else if ((keys & (1 << Canvas.RIGHT)) != 0) {
                dir = 3;
            }
            if (dir >= 0) {
                leader.setDirection(dir);
                leader.isMoving = true;
            } else if (leader.isMoving) {
                leader.isMoving = false;
                leader.setFrameIndex(0);
            }
            leader.updateMovement();
        }
        for (int i = 0; i < npcs.length; i++) {
            // An NPC wanders only with tracking on, no pending turn and no target, and only when
            // no step is moving it, so wandering does not fight a walk or leave step.
            if (npcs[i].trackEnabled && !npcs[i].turnPending && !npcs[i].hasTarget && stepRole != npcs[i]) {
                npcs[i].updateTracking();
            }
        }
        // spriteType 5 marks the traps built in load, and the cast relies on that.
        for (int i = 0; groundLayer.sprites != null && i < groundLayer.sprites.length; i++) {
            if (groundLayer.sprites[i].spriteType == 5) {
                ((TrapRole) groundLayer.sprites[i]).update();
            }
        }
        // While the leader is the role of the running step, only updateStep handles it.
        if (stepRole != leader) {
            leader.updateMoveTo();
        }
        if (stepRole != null) {
            updateStep();
        }
        follow();
    }

    /**
     * Advances the running step by one frame. A walk turns the role and ends through onEvent. A
     * leave walks the role until it is within moveSpeed of its target on both axes, then hides it,
     * takes it off the layer and moves on. An animation steps a frame every third tick. A battle
     * waits until leader.moveTrack is null.
     */
    private void updateStep() {
        BattleRole r = stepRole;
        if (stepKind == 'w') {
            r.updateTurn();
        } else if (stepKind == 'l') {
            r.updateMoveTo();
            // With moveSpeed 1 and a target x of 40, a position of 41 passes and 42 does not.
            if (Math.abs(r.moveToX - r.posX) <= r.moveSpeed && Math.abs(r.moveToY - r.posY) <= r.moveSpeed) {
                r.hasTarget = false;
                r.stopTrack();
                r.visible = false;
                groundLayer.remove(r);
                nextStep();
            }
        } else if (stepKind == 'a' && GameCore.canvas.frameTick % 3 == 0) {
            r.stepForward();
        } else if (stepKind == 'b' && leader.moveTrack == null) {
            nextStep();
        }
    }

    /** The view follows the leader within the map. */
    private void follow() {
        // Centres the leader, then clamps to the map. With Screen.width 176 and mapWidth 400, a
        // leader x of 50 gives -38, which becomes 0; a leader x of 380 gives 292, capped at 224.
        // On a map narrower than the screen the view stays at 0, because max is applied last.
        int x = leader.posX - Screen.width / 2;
        int y = leader.posY - Screen.height / 2;
        viewX = (short) Math.max(0, Math.min(x, mapWidth - Screen.width));
        viewY = (short) Math.max(0, Math.min(y, mapHeight - Screen.height));
    }

    /** Fire while facing an NPC runs its talk. */
    public final void talk() {
        // Only the first visible NPC whose collision rect meets the rect in front of the leader
        // talks.
        Rect front = leader.getFrontRect();
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].visible && DrawUtil.intersects(front, npcs[i].getCollisionRect())) {
                leader.isMoving = false;
                leader.setFrameIndex(0);
                runEvent(DrawUtil.parseStrings(stageText, npcTalks[i] + ":", "end", "="));
                return;
            }
        }
    }

    /**
     * A null list ends at once through nextStep. Otherwise the map is locked against menu and talk
     * keys and the script starts from step 0.
     */
    public final void runEvent(String[] list) {
        steps = list;
        step = -1;
        locked = true;
        nextStep();
    }

    private BattleRole role(int n) {
        return n == 0 ? leader : npcs[n - 1];
    }

    /** Starts the next step, or ends the talk after the last one or an option other than the first. */
    public final void nextStep() {
        InGameScreen screen = GameCore.canvas.gameScreen;
        // A talk goes on past an option only after the first, and past a battle only after a win.
        boolean refused = stepKind == 'q' && screen.choice != 0 || stepKind == 'b' && leader.aiMode != 2;
        // stepKind is cleared only after refused has read it.
        stepRole = null;
        stepKind = 0;
        step++;
        // After the last step, with no steps, or when refused, the talk ends: the map is unlocked
        // and the keys walk the leader again.
        if (steps == null || step >= steps.length || refused) {
            steps = null;
            locked = false;
            screen.mode = 1;
            return;
        }
        // Mode 0 keeps the keys from walking the leader until the step ends.
        screen.mode = 0;
        String s = steps[step];
        String arg = s.substring(s.indexOf(':') + 1);
        // say and ask carry text split by '|'; every other step carries numbers. For example
        // "walk:2,80,64,1" gives v {2,80,64,1}, so npcs[1] is set to walk to 80,64 facing 1.
        int[] v = s.startsWith("say:") || s.startsWith("ask:") ? null : DrawUtil.parseCsv(arg);
        if (s.startsWith("say:")) {
            // A say step sets no kind and no role. It ends when the dialog closes and mode 3
            // brings update back to nextStep.
            screen.openDialog(DrawUtil.split(arg, "|"));
        } else if (s.startsWith("ask:")) {
            stepKind = 'q';
            screen.openOptions(DrawUtil.split(arg, "|"));
        } else if (s.startsWith("walk:")) {
            stepKind = 'w';
            stepRole = role(v[0]);
            stepRole.setTurnTarget(v[1], v[2], v[3]);
        } else if (s.startsWith("leave:")) {
            stepKind = 'l';
            stepRole = role(v[0]);
            stepRole.leftBound = 0;
            stepRole.topBound = 0;
            stepRole.rightBound = mapWidth;
            stepRole.bottomBound = mapHeight;
            // The bounds are widened to the whole map first, so the role can walk out of its
            // wander area.
            stepRole.faceHomeTarget();
        } else if (s.startsWith("anim:")) {
            stepKind = 'a';
            stepRole = role(v[0]);
            // Only a PlayerRole gets a sequence and a loop count; any other role replays its
            // frames from 0.
            if (stepRole instanceof PlayerRole) {
                PlayerRole p = (PlayerRole) stepRole;
                p.setSequence(v[1]);
                p.animFrame = 0;
                p.loopsLeft = v[2];
            } else {
                stepRole.setFrameIndex(0);
            }
            stepRole.animPlaying = true;
        } else if (s.startsWith("battle:")) {
            stepKind = 'b';
            stepRole = leader;
            // A talk's battle passes true, while startEncounter passes false. The talk goes on
            // afterwards only if leader.aiMode is 2.
            startBattle(DrawUtil.parseCsvBytes(arg), true);
        }
    }

    /** 2 an animation's last frame, 5 a walk arrived, 6 a walk blocked: each ends its step. */
    public final void onEvent(int n) {
        if (n == 2 || n == 5 || n == 6) {
            nextStep();
        }
    }

    public final void startEncounter() {
        // 1 to 3 enemies, each picked from the stage's enemies list, and repeats are allowed.
        int count = 1 + Math.abs(random.nextInt()) % 3;
        byte[] ids = new byte[count];
        for (int i = 0; i < count; i++) {
            ids[i] = enemies[Math.abs(random.nextInt()) % enemies.length];
        }
        startBattle(ids, false);
    }

    /**
     * The Battle is kept in leader.moveTrack with moveMode 4. The screen checks that mode to
     * update and draw the battle in place of the map.
     */
    public final void startBattle(byte[] enemyIds, boolean boss) {
        leader.isMoving = false;
        leader.setFrameIndex(0);
        leader.moveTrack = new Battle(enemyIds, boss);
        leader.moveMode = 4;
        active = false;
        TouchControls.setMode(0);
    }

    public final void paint(Graphics g) {
        // Drawing happens in map coordinates. The translation is undone at the end so later
        // drawing uses screen coordinates.
        g.translate(-viewX, -viewY);
        g.setColor(0x5a8a3c);
        g.fillRect(0, 0, mapWidth, mapHeight);
        if (background != null) {
            // Anchor 20 is TOP|LEFT, so the background's corner sits at the map origin.
            g.drawImage(background, 0, 0, 20);
        }
        g.setColor(0x7a5230);
        // Blocking rects are filled in one colour before the layers, so sprites show over them.
        // The sky layer is drawn last, over everything.
        for (int i = 0; i < RectRegistry.rects.size(); i++) {
            Rect r = (Rect) RectRegistry.rects.elementAt(i);
            g.fillRect(r.left, r.top, r.width, r.height);
        }
        groundLayer.paint(g);
        skyLayer.paint(g);
        g.translate(viewX, viewY);
    }
}
