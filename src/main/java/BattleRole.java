/*
 * Controls one character on the battle map. It draws one cell of a sprite sheet, picked by facing
 * and frame index. It moves the character by testing a thin strip just ahead of its collision box
 * against registered rectangles and nearby ground-layer sprites. When the character is the party
 * leader, it records a trail that followers replay and counts steps toward random encounters. Each
 * frame, one of updateTracking, updateMoveTo or updateTurn turns a target point into a direction
 * and then calls updateMovement. It also adds stat-table entries to equipment bonuses and moves
 * the leader between the ground and sky layers for flight, using the static Screen and
 * GameCore.canvas.battle state throughout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Directions are coded 0 down (+y), 1 up (-y), 2 left (-x) and 3 right (+x), as the translate
 * calls in updateMovement show. posX and posY mark the bottom centre of the drawn frame.
 */
public class BattleRole extends BaseSprite {
    /**
     * Also serves as the row index into frameMap. A value above rows - 1 makes getFrameCount fall
     * back to row 0 and makes updateCell keep the current cell.
     */
    public byte direction;
    public byte  moveMode;
    public byte  moveSpeed;
    /**
     * Movement limits that updateMovement checks unless battle.freeMove is set; startTrack also
     * builds the wander area from them. resetState zeroes only leftBound and topBound.
     */
    public short leftBound,  topBound,  rightBound,  bottomBound;
    public boolean trackEnabled;
    public boolean  trackStarted;
    /**
     * A value of -1 means startTrack leaves the MoveTracker's own delay or period unchanged;
     * resetState sets both to -1.
     */
    public long trackDelay, trackPeriod;
    /**
     * isMoving gates both updateMovement and isPathBlocked. When no step is possible, a role that
     * is blocked or stuck keeps cycling its walk frames instead of dropping back to frame 0.
     */
    public boolean blocked, isMoving;
    public Stats points;
    public Rect bodyRect;
    public boolean collided;
    /**
     * A strip moveSpeed thick that lies just beyond the collision box on the facing side, rebuilt
     * on each updateMovement call. It is null when the bounds forbid the step. isPathBlocked and
     * findFreeDirection read it, so they depend on updateMovement having just set it.
     */
    public Rect moveRect;
    public boolean  stuck;
    /**
     * When set, updateMovement skips every collision check and always steps.
     */
    public boolean flyMode;
    public byte frameDelay;
    public short bonusA = 0;
    public short bonusB = 0;
    public short bonusC = 0;
    public short bonusD = 0;
    public short bonusE = 0;
    public short bonusF = 0;
    public short bonusG = 0;
    public int tickCount;
    public int mapBottom;
    public byte rankA = 0;
    public byte rankB = 0;
    public byte rankC = 0;
    public short bonusH = 0;
    public short bonusI = 0;

    public BattleRole() {
    }

    /**
     * Loads the sheet and then applies the movement defaults; this is the only constructor that
     * calls resetState.
     */
    public BattleRole(Image image, int frameW, int frameH) {
        initSprite(image, frameW, frameH);
        resetState();
    }

    /**
     * Records only the frame size. cols and rows stay 0 until initSprite runs, so until then
     * updateCell leaves the drawn cell unchanged.
     */
    public BattleRole(int frameW, int frameH) {
        this.frameWidth = (short) frameW;
        this.frameHeight = (short) frameH;
    }

    /**
     * A moveInterval of 3 means walk frames advance only on frame ticks divisible by 3. The right
     * and bottom bounds are not touched here.
     */
    public final void resetState() {
        moveSpeed = 3;
        direction = 0;
        leftBound = 0;
        topBound = 0;
        trackPeriod=trackDelay=-1;
        moveInterval = 3;
        trackStarted = false;
    }

    /**
     * Offsets are relative to posX and posY, and each value is cut to a short. A new Rect is made
     * on every call, so anyone holding the old bodyRect keeps the old values.
     */
    public final void setBodyRect(int x, int y, int w, int h) {
        bodyRect = new Rect();
        bodyRect.left  = (short) x;
        bodyRect.top  = (short) y;
        bodyRect.width = (short) w;
        bodyRect.height = (short) h;
    }

    /**
     * There is no range check. When frameMap is set, frame must be below the length of the current
     * direction's row, or updateCell indexes past its end.
     */
    public void setFrameIndex(int frame) {
        this.frameIndex = (byte) frame;
        updateCell();
    }
    private byte frameIndex;
    public short frameHeight,  frameWidth;
    private byte cols,  rows,  curCol,  curRow;
    /**
     * For each direction row, lists sheet cell numbers in play order. initFrames fills it so that
     * with 4 columns, row 2 holds cells 8 to 11.
     */
    private byte  frameMap[][];
    /**
     * The leader's trail, with entries of {x, y, direction}. Index 0 is the newest, and
     * pushPathPoint drops the oldest entry at the end.
     */
    public short pathPoints[][];
    public String modelPath;
    public short defaultOffset;
    public byte startPos[];
    public byte itemSlot;
    public byte skillSlot;
    public byte aiMode;
    public AnimSprite animSprite;
    /**
     * isPathing and turnPending mark a scripted walk started by setTurnTarget. hasTarget marks a
     * destination set by setMoveTarget. isAutoMove lets updateMoveTo keep animating with no
     * target.
     */
    public boolean isPathing,  isAutoMove,  hasTarget,  isPaused,  turnPending, animPlaying;
    public byte  moveInterval;
    public Rect hitBox,  facePoint;
    /**
     * -1 means no step count has been rolled yet; updateMovement rolls one on the leader's next
     * counted step.
     */
    public int encounterSteps = -1;
    public Rect frontRect;
    /**
     * Reads frameMap without a null check, so initFrames must have built it first.
     */
    public final int getFrameCount() {
        if (direction <= rows - 1) {
            return  frameMap[direction].length;
        } else {
            return  frameMap[0].length;
        }
    }


    /**
     * Wraps to frame 1, not 0, so frame 0 acts as a standing pose outside the walk loop. With 4
     * frames the order is 0,1,2,3,1,2,3. With 2 frames it stays on 1 after the first step, and a
     * single frame stays on 0.
     */
    public void cycleFrame() {
        byte oldIdx = frameIndex;
        frameIndex++;
        if (frameIndex >= getFrameCount()) {
            frameIndex = (byte) ((frameIndex >= 2) ? 1 : 0);
        }
        if (oldIdx != frameIndex) {
            updateCell();
        }
    }

    /**
     * Stops on the last frame instead of wrapping; stepForward relies on this to detect the end of
     * a one-shot animation.
     */
    public void nextFrame() {
        byte oldIdx = frameIndex;
        if (frameIndex < getFrameCount() - 1) {
            frameIndex++;
        }
        if (oldIdx != frameIndex) {
            updateCell();
        }
    }

    /**
     * Turns the frame into a sheet cell through frameMap, or uses frameIndex itself as the cell
     * when there is no map for the row. It then splits the cell into column and row: cell 9 with 4
     * columns gives column 1, row 2.
     */
    private void updateCell() {
        if (direction <= rows - 1) {
            byte cell;
            if (frameMap != null && frameMap[direction] != null) {
                cell = frameMap[direction][frameIndex];
            } else {
                cell = frameIndex;
            }
            curCol = (byte) (cell % cols);
            curRow = (byte) (cell / cols);
        }
    }

    public void paint(Graphics g) {
        if (visible) {
                // Anchor 0x21 is HCENTER | BOTTOM, so the frame is centred on posX and its bottom
                // edge sits on posY. width and height are the frame size set by initSprite.
                g.drawRegion(spriteImage, curCol * width, curRow * height, width, height, Sprite.TRANS_NONE,
                        posX, posY, 0x21);
        }
    }
    public Image spriteImage;

    /**
     * Column and row counts come from integer division, so extra pixels are ignored. A 96x128
     * sheet with 32x32 frames gives 3 columns and 4 rows. Both counts are stored as bytes.
     */
    public final void initSprite(Image spriteImg, int frameWidth, int frameHeight) {
        spriteImage = spriteImg;
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
        cols = (byte) (spriteImg.getWidth() / frameWidth);
        rows = (byte) (spriteImg.getHeight() / frameHeight);
        // When the image is narrower than one frame, cols is 0 and these divisions throw
        // ArithmeticException.
        curCol = (byte) (0 % cols);
        curRow = (byte) (0 / cols);
        frameIndex = 0;
        this.width = (short) frameWidth;
        this.height = (short) frameHeight;
    }

    /**
     * Returns the same Rect object each time, so callers that hold it see it change on the next
     * call. Without a body rectangle it uses a 14x14 box centred on posX and ending at posY: posX
     * 100 and posY 80 give left 93, top 66.
     */
    public final Rect getCollisionRect() {
        if (hitBox == null) {
            hitBox = new Rect();
        }
        if (bodyRect != null) {
            hitBox.setBounds(posX + bodyRect.left, posY + bodyRect.top, bodyRect.width, bodyRect.height);
        } else {
            hitBox.setBounds(posX - 7, posY - 14, 14, 14);
        }
        return  hitBox;
    }

    /**
     * Gives a zero-size point on the edge the role faces. Directions 1 to 3 read bodyRect, so they
     * need one set. Direction 0 gives the foot point, and any other value returns null. The Rect
     * object is reused between calls.
     */
    public final Rect getFacePoint() {
        if (facePoint == null) {
            facePoint = new Rect();
        }
        switch (direction) {
                case 0:
                    facePoint.setBounds(posX, posY, 0, 0);
                return  facePoint;
                case 1:
                    facePoint.setBounds(posX, posY + bodyRect.top, 0, 0);
                return  facePoint;
                case 2:
                    facePoint.setBounds(posX + bodyRect.left, posY + bodyRect.top + bodyRect.height / 2, 0, 0);
                return  facePoint;
                case 3:
                    facePoint.setBounds(posX + bodyRect.left + bodyRect.width, posY + bodyRect.top + bodyRect.height / 2, 0, 0);
                return  facePoint;

        }
        return  null;
    }

    /**
     * Has the same effect as setBodyEnabled(w > 0 && h > 0).
     */
    public final void setBodyBounds(int w, int h) {
        if (w > 0 && h > 0) {
            // The w and h arguments only choose between on and off; the rectangle always comes
            // from the whole sprite image. It is centred horizontally, starts half the image
            // height above posY, and covers only the lower half of the image.
            setBodyRect(-spriteImage.getWidth() / 2, -spriteImage.getHeight() / 2, spriteImage.getWidth(), spriteImage.getHeight() / 2);
        } else {
            bodyRect = null;
        }
    }

    /**
     * Needs spriteImage to be set. activateFlight and enterTown call it on the leader after
     * swapping its animation.
     */
    public void setBodyEnabled(boolean enabled) {
        if (enabled) {
            setBodyRect(-spriteImage.getWidth() / 2, -spriteImage.getHeight() / 2, spriteImage.getWidth(), spriteImage.getHeight() / 2);
        } else {
            bodyRect = null;
        }
    }

    /**
     * Gives a box the same size as the collision box, placed right next to it on the facing side.
     * A box at 93,66 of size 14x14 facing right (3) gives 107,66,14,14. Other direction values
     * leave the previous bounds in place.
     */
    public final Rect getFrontRect() {
        if (frontRect == null) {
            frontRect = new Rect();
        }
        Rect r1 = getCollisionRect();
        switch (direction) {
                case 0:
                    frontRect.setBounds(r1.left, r1.top + r1.height,r1.width , r1.height + 0);
                break;
                case 1:
                    frontRect.setBounds(r1.left, r1.top - r1.height - 0, r1.width, r1.height + 0);
                break;
                case 2:
                    frontRect.setBounds(r1.left - r1.width - 0, r1.top, r1.width + 0, r1.height);
                break;
                case 3:
                    frontRect.setBounds(r1.left + r1.width, r1.top, r1.width + 0, r1.height);
                break;
        }
        return  frontRect;
    }

    /**
     * Runs once per frame while moving. It builds the probe strip and idles if the bounds forbid
     * the step. Unless flying or on a scripted walk, it tests the strip and on a hit tries a
     * sideways slide. Otherwise it steps forward. For the leader, it records the trail before each
     * step and counts down encounter steps after a forward step.
     */
    public final void updateMovement() {
        if (!isMoving) {
            return;
        }
        Rect colRect = getCollisionRect();
        moveRect = null;
        switch (direction) {
                case 0:
                    // Moving down is allowed only while posY < bottomBound - moveSpeed, so the
                    // feet stay above bottomBound. With bottomBound 200 and speed 3, steps stop
                    // once posY reaches 197.
                    if (posY < bottomBound - moveSpeed || GameCore.canvas.battle.freeMove) {
                        moveRect = new Rect(colRect.left, colRect.top + colRect.height, colRect.width, moveSpeed);
                    }
                break;
                case 1:
                    // posY is the feet, so the box height is the margin that keeps the top of the
                    // box below topBound.
                    if (posY > topBound + colRect.height || GameCore.canvas.battle.freeMove) {
                        moveRect = new Rect(colRect.left, colRect.top - moveSpeed, colRect.width, moveSpeed);
                    }
                break;
                case 2:
                    // posX is the horizontal centre, so half the sprite width is the margin to the
                    // side bounds.
                    if (posX - width / 2 > leftBound || GameCore.canvas.battle.freeMove) {
                        moveRect = new Rect(colRect.left - moveSpeed, colRect.top, moveSpeed, colRect.height);
                    }
                break;
                case 3:
                    if (posX < rightBound - width / 2 || GameCore.canvas.battle.freeMove) {
                        moveRect = new Rect(colRect.left + colRect.width, colRect.top, moveSpeed, colRect.height);
                    }
                break;
        }
        // No step is allowed here. A free role shows its standing frame, while a stuck or blocked
        // one keeps animating in place.
        if (moveRect == null) {
            if (!stuck && !blocked) {
                setFrameIndex(0);
            } else {
                if (GameCore.canvas.frameTick % moveInterval == 0) {
                    cycleFrame();
                }
            }
            return;
        }
        boolean canMove = false;
        if (!flyMode) {
            // While a scripted turn walk is pending, collision is not tested, so the role walks
            // through obstacles to reach its target.
            if(!this.turnPending){
                collided = isPathBlocked();

            }else{
                collided=false;
            }
            if (collided) {
                // try to slide sideways around the obstacle
                ShortPoint slide = findFreeDirection();
                if (slide != null) {
                    // The sideways step must keep posY strictly between topBound plus the box
                    // height and bottomBound, and posX within half a width of both side bounds,
                    // unless freeMove is set.
                    if ((((posY + (moveSpeed * slide.y) > topBound + colRect.height) && (posY + (moveSpeed * slide.y) < bottomBound))
                            && ((posX + (moveSpeed * slide.x) > leftBound + width / 2) && (posX + (moveSpeed * slide.x) < rightBound - width / 2))) || GameCore.canvas.battle.freeMove) {
                        // Only the leader records the trail, and only for a non-zero step. A
                        // moveSpeed of 0 would give a zero step.
                        if(!((moveSpeed * slide.x==0)&&(moveSpeed * slide.y==0)) && this==Screen.partyRoles[Screen.leaderIndex]){
                                pushPathPoint();
                        }
                        super.translate(moveSpeed * slide.x, moveSpeed * slide.y);
                        if (GameCore.canvas.frameTick % moveInterval == 0) {
                            cycleFrame();
                        }
                        return;
                    }
                }else{
                    if (this.turnPending){
                        turnPending=false;
                        isPathing=false;
                        GameCore.canvas.battle.onEvent(6);
                        setFrameIndex(0);
                        return;
                    }
                }
                // Blocked with no free slide: the role stays where it is.
                if (!stuck && !blocked) {
                    setFrameIndex(0);
                } else {
                    if (GameCore.canvas.frameTick % moveInterval == 0) {
                        cycleFrame();
                    }
                }
            } else {
                canMove = true;
            }
        } else {
            canMove = true;
        }
        if (canMove) {
            // The trail gets the position from before this step, so pathPoints[0] always trails
            // the leader by one step.
            if(this==Screen.partyRoles[Screen.leaderIndex]){
                pushPathPoint();
            }

            switch (direction) {
                    case 0:
                        super.translate(0, moveSpeed);
                    break;
                    case 1:
                        super.translate(0, -moveSpeed);
                    break;
                    case 2:
                        super.translate(-moveSpeed, 0);
                    break;
                    case 3:
                        super.translate(moveSpeed, 0);
                    break;
            }
            if (GameCore.canvas.frameTick % moveInterval == 0) {
                cycleFrame();
            }

            // Encounter counting applies only to the leader on a forward step. It also needs a
            // positive encounterRate, freeMove off, and no setMoveTarget destination. After a roll
            // of 120, the count runs down through 120 more steps, and the step after that triggers
            // the check.
            if(this==Screen.partyRoles[Screen.leaderIndex]){
                if (Screen.encounterRate>0 && !GameCore.canvas.battle.freeMove){
                    if(!this.hasTarget){
                        // counts down the steps until the next encounter check
                        if (encounterSteps == -1) {
                            // Each roll reseeds a new generator from the current time.
                            Random rndgen = new Random();
                            rndgen.setSeed(System.currentTimeMillis());
                            // The steps until the next encounter check range from 100 to about
                            // 150: Math.abs(nextInt())/(MAX_VALUE/50) yields 0..50.
                            // Math.abs(MIN_VALUE) stays negative and gives a count of 50.
                            encounterSteps=100 + Math.abs(rndgen.nextInt()) / (Integer.MAX_VALUE / 50);
                        }else if(encounterSteps>0){
                            encounterSteps--;
                        }else{
                            // Going back to -1 means the next counted step rolls a fresh count.
                            // The encounter itself starts only in battle mode 2 and never during a
                            // scripted walk.
                            encounterSteps=-1;
                            if(GameCore.canvas.battle.mode==2){
                                if(!GameCore.canvas.battle.freeMove && !isPathing && !turnPending){
                                    GameCore.canvas.battle.startEncounter();
                                }
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Uses moveRect as the probe only when a body rectangle is set, so it gives a useful answer
     * only after updateMovement has built the strip.
     */
    public final boolean isPathBlocked() {
        if (!isMoving) {
            return  false;
        }
        Rect probe=null;
        if(bodyRect!=null){
            probe=moveRect;
        }
        return isBlockedAt(probe);
    }

    /**
     * Tests the probe in a fixed order and returns on the first hit. First come registered
     * rectangles, then ground sprites of type 2, type 3 and solid type 5. Last come other roles
     * (type 1), tested only when role collision is switched on. Sprites of any other type never
     * block.
     */
    private boolean isBlockedAt(Rect probe) {

        if (RectRegistry.intersectsAny(probe)) {
                    return  true;
        }
        for (int i = 0;
                GameCore.canvas.battle.groundLayer != null && GameCore.canvas.battle.groundLayer.sprites != null && i < GameCore.canvas.battle.groundLayer.sprites.length;
                i++) {
            if (GameCore.canvas.battle.groundLayer.sprites[i].spriteType != 2) {
                continue;
            }
            Rect r2 = GameCore.canvas.battle.groundLayer.sprites[i].getCollisionRect();
            if (DrawUtil.intersects(r2, probe)) {
                return  true;
            }
        }
        for (int i = 0;
                GameCore.canvas.battle.groundLayer != null && GameCore.canvas.battle.groundLayer.sprites != null && i < GameCore.canvas.battle.groundLayer.sprites.length;
                i++  ) {
            if (GameCore.canvas.battle.groundLayer.sprites[i].spriteType != 3) {
                continue;
            }
            Rect r2 = GameCore.canvas.battle.groundLayer.sprites[i].getCollisionRect();
            if (DrawUtil.intersects(r2, probe)) {
                return  true;
            }
        }
        for (int i = 0;
                GameCore.canvas.battle.groundLayer != null && GameCore.canvas.battle.groundLayer.sprites != null && i < GameCore.canvas.battle.groundLayer.sprites.length;
                i++  ) {
            if (GameCore.canvas.battle.groundLayer.sprites[i].spriteType != 5) {
                continue;
            }
            // Type-5 sprites are cast to TrapRole, and they block only while in the STATE_SOLID
            // state.
            if (!(((TrapRole) GameCore.canvas.battle.groundLayer.sprites[i]).state==TrapRole.STATE_SOLID)){
                continue;
            }
            Rect r2 = GameCore.canvas.battle.groundLayer.sprites[i].getCollisionRect();
            if (DrawUtil.intersects(r2, probe)) {
                return  true;
            }
        }

        // Role-against-role blocking is a global switch on the MIDlet.
        if(GameMIDlet.self.collisionBetweenRoles){
            for (int i = 0;
                    GameCore.canvas.battle.groundLayer != null && GameCore.canvas.battle.groundLayer.sprites != null && i < GameCore.canvas.battle.groundLayer.sprites.length;
                    i++  ) { //遍历role
                // Skips itself, since its own box sits right beside the probe.
                if (GameCore.canvas.battle.groundLayer.sprites[i] == this) {
                    continue;
                }
                if (GameCore.canvas.battle.groundLayer.sprites[i].spriteType != 1) {
                    continue;
                }
                // party members pass through each other
                if(Screen.isPartyMember(this) && Screen.isPartyMember(GameCore.canvas.battle.groundLayer.sprites[i])){
                    continue;
                }

                Rect r2 = GameCore.canvas.battle.groundLayer.sprites[i].getCollisionRect();
                if (DrawUtil.intersects(r2, probe)) {
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts the blocked strip 3 pixels sideways, trying the positive side first: down for
     * horizontal moves, right for vertical ones. It returns a unit vector that the caller
     * multiplies by moveSpeed. A role moving right with the strip free 3 pixels lower gets (0,1)
     * and steps moveSpeed pixels down. It returns null when both sides are blocked.
     */
    private ShortPoint findFreeDirection() {
        if (direction == 2 || direction == 3) {
            Rect r1=moveRect;
            Rect r2=new Rect(r1.left, r1.top + 3, r1.width, r1.height);
            Rect r3=new Rect(r1.left, r1.top - 3, r1.width, r1.height);
            if (!isBlockedAt(r2)) {
                return new ShortPoint(0, 1);
            }
            if (!isBlockedAt(r3)) {
                return new ShortPoint(0, -1);
            }
        } else if (direction == 1 || direction == 0) {
            Rect r1=moveRect;
            Rect r2=new Rect(r1.left + 3, r1.top, r1.width, r1.height);
            Rect r3=new Rect(r1.left - 3, r1.top, r1.width, r1.height);
            if (!isBlockedAt(r2)) {
                return new ShortPoint(1, 0);
            }
            if (!isBlockedAt(r3)) {
                return new ShortPoint(-1, 0);
            }
        }
        return  null;
    }
    /**
     * The source of the wander target for updateTracking; startTrack stops it and makes a new one
     * each time.
     */
    public MoveTracker wanderTrack;
    /**
     * Cleared by leaveBattle.
     */
    public Battle moveTrack;

    /**
     * Does nothing unless tracking is enabled and not already marked as started. The wander area
     * spans the four bounds: left 10 and right 110 give a width of 100. Any previous tracker is
     * stopped before a new one starts at the current position.
     */
    public final void startTrack() {
        if (!this.trackEnabled || this.trackStarted) {
            return;
        }
        Rect bounds = new Rect(this.leftBound, this.topBound, this.rightBound - this.leftBound, this.bottomBound - this.topBound);
        ShortPoint current = new ShortPoint(this.posX, this.posY);
        if (wanderTrack != null) {
            wanderTrack.stop();
            wanderTrack = null;
        }
        wanderTrack = new MoveTracker(bounds, current);
        if (this.parentRole != null) {
            // Both branches set the target, so it is always this role whatever parentRole holds.
            wanderTrack.target   = this;
        }
        wanderTrack.target   = this;
        if (this.trackDelay != -1) {
            wanderTrack.delay = this.trackDelay;
        }
        if (this.trackPeriod != -1) {
            wanderTrack.period = this.trackPeriod;
        }
        wanderTrack.start();
    }

    /**
     * Clears the started flag, so a later startTrack can run again.
     */
    public final void stopTrack() {
        this.trackStarted = false;
        if (wanderTrack != null) {
            wanderTrack.stop();
        }
        wanderTrack = null;
    }

    /**
     * Skips any role whose frame box lies fully outside the current view, so off-screen wanderers
     * stay still. Otherwise it steers toward the tracker's position. x is checked before y, so a
     * target 50 pixels left and 20 below is reached by moving left until within moveSpeed pixels,
     * and only then down.
     */
    public final void updateTracking() {
        if (wanderTrack == null || this.posX + this.width / 2 <= GameCore.canvas.battle.viewX || this.posY <= GameCore.canvas.battle.viewY || this.posX - this.width / 2 >= GameCore.canvas.battle.viewX + GameCore.canvas.getWidth() || this.posY - this.height >= GameCore.canvas.battle.viewY + GameCore.canvas.getHeight()) {
            return;
        }
        ShortPoint target = wanderTrack.position;
        if (target.x - this.posX < -moveSpeed) {
            setDirection(2);
            this.isMoving = true;
        } else if (target.x - this.posX > moveSpeed) {
            setDirection(3);
            this.isMoving = true;
        } else if (target.y - this.posY < -moveSpeed) {
            setDirection(1);
            this.isMoving = true;
        } else if (target.y - this.posY > moveSpeed) {
            setDirection(0);
            this.isMoving = true;
        } else {
            this.isMoving = false;
        }
        updateMovement();
    }

    /**
     * Refreshes the cell only on a real change. frameIndex is kept, so the new row must have more
     * than frameIndex entries.
     */
    public void setDirection(int dir) {
        if (this.direction != dir) {
            this.direction = (byte) dir;
            updateCell();
        }
        this.direction = (byte) dir;
    }

    /**
     * Clamps the starting direction to the last sheet row. It then maps each row to its own cells
     * in order, so each row plays across one line of the sheet.
     */
    public void initFrames(int dir) {
        if (dir > rows - 1) {
            dir = rows - 1;
        }
        direction = (byte) dir;
        frameMap = new byte[rows][];
        for (int row = 0; row < rows; row++) {
            frameMap[row] = new byte[cols];
            for (int cell = 0; cell < cols; cell++) {
                frameMap[row][cell] = (byte) (row * cols + cell);
            }
        }
        updateCell();
    }

    /**
     * Sizes the trail as (party size - 1) * followSpacing + 1: 3 members with a spacing of 8 give
     * 17 entries. It fills the trail backwards from the leader, one moveSpeed step per entry
     * against the facing, so followers start lined up behind. Facing down at y=100 with speed 3
     * gives y = 100, 97, 94, and so on.
     */
    public final void recordPath() {
        pathPoints = null;
        Screen.updateSpacing(moveSpeed);
        pathPoints = new short[(Screen.partyRoles.length - 1) * Screen.followSpacing + 1][3];
        pathPoints[0][0] = this.posX;
        pathPoints[0][1] = this.posY;
        pathPoints[0][2] = this.direction;
        for (int index = 1; index < pathPoints.length; index++) {
            pathPoints[index][0] = pathPoints[index - 1][0];
            pathPoints[index][1] = pathPoints[index - 1][1];
            pathPoints[index][2] = pathPoints[index - 1][2];
            switch (this.direction) {
                case 0:
                    pathPoints[index][1] = (short) (pathPoints[index - 1][1] - moveSpeed);
                    break;
                case 1:
                    pathPoints[index][1] = (short) (pathPoints[index - 1][1] + moveSpeed);
                    break;
                case 2:
                    pathPoints[index][0] = (short) (pathPoints[index - 1][0] + moveSpeed);
                    break;
                case 3:
                    pathPoints[index][0] = (short) (pathPoints[index - 1][0] - moveSpeed);
            }
        }
    }

    /**
     * Resizes the trail for the current party length and spacing. It keeps only the newest entry
     * and lays out the rest in a straight line behind it. Each later entry takes posX or posY for
     * the axis it does not move along, and steps moveSpeed back from the previous entry on the
     * other axis.
     */
    public final void rebuildPath() {
        Screen.updateSpacing(moveSpeed);
        short[][] newPath = new short[(Screen.partyRoles.length - 1) * Screen.followSpacing + 1][3];
        newPath[0][0] = pathPoints[0][0];
        newPath[0][1] = pathPoints[0][1];
        newPath[0][2] = pathPoints[0][2];
        for (int i = 1; i < newPath.length; i++) {
            newPath[i][0] = this.posX;
            newPath[i][1] = this.posY;
            newPath[i][2] = this.direction;
            switch (this.direction) {
                case 0:
                    newPath[i][1] = (short) (newPath[i - 1][1] - moveSpeed);
                    break;
                case 1:
                    newPath[i][1] = (short) (newPath[i - 1][1] + moveSpeed);
                    break;
                case 2:
                    newPath[i][0] = (short) (newPath[i - 1][0] + moveSpeed);
                    break;
                case 3:
                    newPath[i][0] = (short) (newPath[i - 1][0] - moveSpeed);
            }
        }
        pathPoints = null;
        pathPoints = newPath;
    }

    /**
     * Shifts every entry one place back, dropping the oldest, and writes the current position at
     * the front. Followers are then repositioned from the updated trail. With no trail recorded,
     * it does nothing.
     */
    public final void pushPathPoint() {
        if (pathPoints != null) {
            for (int index = pathPoints.length - 1; index > 0; index--) {
                pathPoints[index][0] = pathPoints[index - 1][0];
                pathPoints[index][1] = pathPoints[index - 1][1];
                pathPoints[index][2] = pathPoints[index - 1][2];
            }
            pathPoints[0][0] = this.posX;
            pathPoints[0][1] = this.posY;
            pathPoints[0][2] = this.direction;
            Screen.updateFollowers();
        }
    }

    /**
     * A model path ending in .png, in any letter case, means a plain image, so animSprite stays
     * null. Other paths are loaded under /battle/role/.
     */
    public final void loadAnimation() {
        animSprite = null;
        if (modelPath.toLowerCase().endsWith(".png")) {
            return;
        }
        animSprite = new AnimSprite(ImageCache.loadEntry(modelPath, "/battle/role/"));
    }

    /**
     * Each equipment total reads statValues and the first 6 equipSlots entries, so both arrays
     * must be at least that long. Empty slots add nothing.
     */
    public final int getAttack() {
        int val = 0;
        val += this.statValues[19];
        val += this.statValues[22];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].getAttack()
                        ;
            }
        }
        return  val;
    }
    /**
     * Unlike the other totals, this one adds no equipment.
     */
    public final int getDodge() {
        int val = 0;
        val += this.statValues[20];
        val += this.statValues[23];
        val += 0;
        return  val;
    }
    public final int getDefense() {
        int val = 0;
        val += this.statValues[21];
        val += this.statValues[24];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].getDefense()
                        ;
            }
        }
        return  val;
    }
    /**
     * Makes sure the equipment type table is loaded before the slots are summed.
     */
    public final int getMaxHp() {
        if (Equipment.typeTable == null) {
            Equipment.loadTypeTable();
        }
        int val = 0;
        val += this.statValues[7];
        val += this.statValues[25];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].getMaxHp()
                        ;
            }
        }
        return  val;
    }
    /**
     * An item whose type-table row (typeId counting from 1) has 2 in its first column adds its
     * weight, its bonus weight and 5 per refine level. Weight 10, bonus 2 and refine level 3 give
     * 27. Other items add only their weight.
     */
    public final int getWeight() {
        if (Equipment.typeTable == null) {
            Equipment.loadTypeTable();
        }
        int val = 0;
        val += this.statValues[8];
        val += this.statValues[12];
        val += this.statValues[27];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                if ( Equipment.typeTable[this.equipSlots[index].typeId -
                           1][0] == 2) {
                    val += (((
                            ( ( this.equipSlots[index].bonusWeight +
                               this.equipSlots[index].weight) +
                             this.equipSlots[index].refineLevel * 5))));
                } else {
                    val +=

                            ( this.equipSlots[index].weight );

                }
            }
        }
        return  val;
    }
    public final int getHit() {
        int val = 0;
        val += this.statValues[9];
        val += this.statValues[15];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].hit;
            }
        }
        return  val;
    }
    public final int getAvoid() {
        int val = 0;
        val += this.statValues[10];
        val += this.statValues[16];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].avoid;
            }
        }
        return  val;
    }
    /**
     * Each point of stat 26 counts 5. Stats of 3, 2 and 1 at indexes 4, 13 and 26 give 10 before
     * equipment, which adds both its crit and its crit bonus.
     */
    public final int getCrit() {
        int val = 0;
        val += this.statValues[4];
        val += this.statValues[13];
        val += this.statValues[26] * 5;
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].crit;
                val += this.equipSlots[index].getCritBonus();
            }
        }
        return  val;
    }
    public final int getMp() {
        int val = 0;
        val += this.statValues[6];
        val += this.statValues[14];
        for (int index = 0; index < 6; index++) {
            if (this.equipSlots[index]!= null) {
                val += this.equipSlots[index].mp;
            }
        }
        return  val;
    }

    /**
     * Steers toward the scripted target the same way updateTracking does. Once within moveSpeed on
     * both axes, it stops, shows the standing frame and clears the walk flags. It then caps
     * moveSpeed at 3, faces targetDir if that is 0 to 3, and raises battle event 5. The
     * updateMovement call that follows then returns at once, because isMoving is false.
     */
    public final void updateTurn() {
        if(this.turnPending){
            if (targetX - this.posX < -moveSpeed) {
                setDirection(2);
                this.isMoving = true;
            } else if (targetX - this.posX > moveSpeed) {
                setDirection(3);
                this.isMoving = true;
            } else if (targetY - this.posY < -moveSpeed) {
                setDirection(1);
                this.isMoving = true;
            } else if (targetY - this.posY > moveSpeed) {
                setDirection(0);
                this.isMoving = true;
            } else {
                this.isMoving = false;
                setFrameIndex(0);
                turnPending=false;
                isPathing=false;
                if(moveSpeed>3){
                    moveSpeed=3;
                }
                if(targetDir>=0 && targetDir<=3){
                    setDirection(targetDir);
                    // Logs the role id and its new facing to the console.
                    System.out.println(roleId+"人物转向"+targetDir);
                }
                GameCore.canvas.battle.onEvent(5);
            }
            updateMovement();
        }

    }
    /**
     * Destination for updateTurn, set by setTurnTarget.
     */
    public short targetX,  targetY;
    public byte targetDir;
    /**
     * Starts a scripted walk; updateTurn does the stepping, and updateMovement ignores collisions
     * until it ends.
     */
    public final void setTurnTarget(int targetX,int targetY,int targetDirection) {
        this.targetX = (short) targetX;
        this.targetY = (short) targetY;
        this.targetDir=(byte)targetDirection;
        isPathing = true;
        turnPending = true;
    }
    /**
     * Sets a destination at the map edge in the facing direction. Up uses y = frameHeight and the
     * sides use half a frame width, so that the whole frame stays on the map, given that posY is
     * the feet and posX the centre.
     */
    public final void faceHomeTarget() {
        switch (this.direction) {
                case 0:
                    setMoveTarget(this.posX,GameCore.canvas.battle.mapHeight);
                break;
                case 1:
                    setMoveTarget(this.posX,this.frameHeight);
                break;
                case 2:
                    setMoveTarget(this.frameWidth/2,this.posY);
                break;
                case 3:
                    setMoveTarget(GameCore.canvas.battle.mapWidth-this.frameWidth/2,this.posY);
                break;
        }
    }
    /**
     * Destination for updateMoveTo; hasTarget stays set on arrival.
     */
    public short moveToX,  moveToY;
    public final void setMoveTarget(int destX, int destY) {
        this.moveToX = (short) destX;
        this.moveToY = (short) destY;
        hasTarget = true;
    }
    /**
     * Steps toward the destination, checking x before y, with a dead zone of moveSpeed pixels. On
     * arrival hasTarget stays true and only the frames keep cycling. Without a target, frames
     * cycle only while isAutoMove is set.
     */
    public final void updateMoveTo() {
        if (this.hasTarget) {
            if (moveToX - this.posX < -moveSpeed) {
                setDirection(2);
                this.isMoving = true;
                updateMovement();
                return;
            } else if (moveToX - this.posX > moveSpeed) {
                setDirection(3);
                this.isMoving = true;
                updateMovement();
                return;
            } else if (moveToY - this.posY < -moveSpeed) {
                setDirection(1);
                this.isMoving = true;
                updateMovement();
                return;
            } else if (moveToY - this.posY > moveSpeed) {
                setDirection(0);
                this.isMoving = true;
                updateMovement();
                return;
            } else if (GameCore.canvas.frameTick % moveInterval == 0) {
                cycleFrame();
                return;
            }
        } else {
            if (this.isAutoMove && GameCore.canvas.frameTick % moveInterval == 0) {
                cycleFrame();
            }
        }
    }

    /**
     * Acts on the party leader, whatever role it is called on. Outside debug it needs game mode 1
     * and a bought flight, and it leaves flyMode off, so collisions still apply. It hides the
     * other party members, moves the leader to the sky layer and sets speed to 2 in mode 1 or 5
     * otherwise. The closing sleep blocks the calling thread for 300 ms.
     */
    public final void activateFlight() {
        if (!Screen.canFly || GameCore.canvas.battle.locked || !GameCore.canvas.battle.active) {
            return;
        }
        if (!GameMIDlet.self.debug) {
            System.out.println("GameData.bBuyFly=" +
                               Screen.boughtFly);
            if (!(Screen.gameMode==
                    1 && Screen.boughtFly)) {
                return;
            }
        }
        ImageEntry animation = null;

        if (GameMIDlet.self.debug) {
            flyMode = true;
        } else {
            flyMode = false;
        }
        this.isAutoMove = true;
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).flyState = 1;
        Screen.arrangeParty(Screen.partyRoles);
        if (Screen.gameMode==
            1) {

            animation = ImageCache.loadEntry(Screen.flyDeliverySprite[0],
                    Screen.flyDeliverySprite[1]);
            Screen.partyRoles[Screen.leaderIndex].moveSpeed = 2;
        } else {
            animation = ImageCache.loadEntry(Screen.flyPlaySprite[0],
                    Screen.flyPlaySprite[1]);
            Screen.partyRoles[Screen.leaderIndex].moveSpeed = 5;

        }
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).setFrameIndex(0);
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).animation = animation;
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).setBodyEnabled(true);
        for (int i = 0; i < Screen.partyRoles.length; i++) {
            if (i != Screen.leaderIndex) {
                Screen.partyRoles[i].visible = false;
            }
        }

        if (GameCore.canvas.battle.groundLayer != null) {
            GameCore.canvas.battle.groundLayer.remove(Screen.partyRoles[Screen.leaderIndex]);
        }
        if (GameCore.canvas.battle.groundLayer != null) {
            GameCore.canvas.battle.skyLayer.add(Screen.partyRoles[Screen.leaderIndex]);
        }
        TouchControls.setMode(0);
        System.gc();
        try {
            Thread.sleep(300
                    );
        } catch (InterruptedException
                 ex) {
            ex.
                    printStackTrace();
        }
    }


    /**
     * Refuses to land when this role's own box is blocked where it stands. Otherwise it restores
     * the walking sprite: speed 1 in mode 1, or the role's sheet (roleSprites indexed by roleId -
     * 1) at speed 3. It moves the leader back to the ground layer and sleeps 300 ms.
     */
    public final void enterTown(){
        if (GameCore.canvas.battle.locked || !GameCore.canvas.battle.active) {
            return;
        }
        if (this.isBlockedAt(getCollisionRect())){
            return;
        }
        flyMode = false;
        this.isAutoMove =false;
        this.hasTarget=false;
        ImageEntry animation=null;
        if (Screen.gameMode==
            1) {

            animation = ImageCache.loadEntry(Screen.walkDeliverySprite[0],
                    Screen.walkDeliverySprite[1]);
            Screen.partyRoles[Screen.leaderIndex].moveSpeed = 1;
        } else {
            animation = ImageCache.loadEntry(Screen.roleSprites[roleId - 1][0],
                    Screen.roleSprites[roleId - 1][1]);
            Screen.partyRoles[Screen.leaderIndex].moveSpeed = 3;
            // Outside mode 1, followers are placed on the leader's spot and shown again, undoing
            // what activateFlight hid.
            for( int i=0;i<Screen.partyRoles.length;i++){
                if(i!=Screen.leaderIndex){
                    Screen.partyRoles[i].setPosition(Screen.partyRoles[Screen.leaderIndex].posX,Screen.partyRoles[Screen.leaderIndex].posY);
                    Screen.partyRoles[i].visible=true;
                }
            }
        }
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).setFrameIndex(0);
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).animation = animation;
        ((PlayerRole) Screen.partyRoles[Screen.leaderIndex]).setBodyEnabled(true);

        if (GameCore.canvas.battle.skyLayer != null) {
            GameCore.canvas.battle.skyLayer.remove(Screen.partyRoles[Screen.leaderIndex]);
        }
        if (GameCore.canvas.battle.groundLayer != null) {
            GameCore.canvas.battle.groundLayer.add(Screen.partyRoles[Screen.leaderIndex]);
        }
        TouchControls.setMode(1);

        System.gc();
        try {
            Thread.sleep(300
                    );
        } catch (InterruptedException
                 ex) {
            ex.
                    printStackTrace();
        }


    }

    /**
     * Plays a one-shot animation. Once on the last frame, every further call raises battle event 2
     * again.
     */
    public void stepForward() {
        if (frameIndex < getFrameCount() - 1) {
            nextFrame();
        } else {
            GameCore.canvas.battle.onEvent(2);
        }
    }

    public boolean isAlive;
    public byte byteAttr2, byteAttr3, byteAttr4, byteAttr5;
    public boolean isActive;
    /**
     * Indexes up to 27 are read by the stat totals, so the array needs at least 28 entries.
     */
    public int[] statValues;
    public byte[] actionMap;
    public byte[] specialList;
    public byte[] stateTable;
    public Skill[] effectItems;
    public byte[] extraStates;
    public Skill[] skillList;
    public Equipment[] equipSlots;
    public String shortName,    description;
    public Image faceImage, iconImage;
    public BattleRole parentRole;
    public byte spriteType;
    public byte roleId;
    /** Place in the party, counting from 1. */
    public byte teamIndex;
    public byte[] effectIds;

    /**
     * Same shared Rect as getCollisionRect.
     */
    public Rect getBounds() {
        return getCollisionRect();
    }

    /** Leaves the battle: the map takes the keys again. */
    public final void leaveBattle() {
        moveMode = 0;
        moveTrack = null;
        // activateFlight and enterTown both do nothing unless the map is active, so this
        // re-enables them.
        GameCore.battle.active = true;
        TouchControls.setMode(1);
    }

    /**
     * Kept on the map as battleResult, which nothing reads: the talk that started a battle reads
     * the leader's aiMode (2 after a won battle).
     */
    public final void setResult(int result) {
        GameCore.battle.battleResult = result;
    }

    /**
     * Passes the lines straight to the game screen's dialog.
     */
    public final void showDialog(String[] lines) {
        GameCore.canvas.gameScreen.openDialog(lines);
    }
}
