/*
 * Plays a character's animation, picking a sequence from its direction and group and stepping
 * through frames. Group 1 uses sequences 0 to 3 and group 2 sequences 8 to 11 for directions 0 to
 * 3; setDirection and setGroup both derive animId. The stepping methods never move animFrame past
 * the current sequence's last frame, and the body rectangle follows the current frame when
 * enabled.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerRole extends BattleRole
{
    public ImageEntry animation;
    /**
     * animId indexes the animation's sequences and animFrame the frame within it.
     */
    public byte animId;
    public short animFrame;
    public int loopsLeft;
    public byte group;
    /** 1 while flying. */
    public byte flyState;
    /** 1 once an intro has played through and holds its frame. */
    public byte playMode;

    public final void setPlayMode(int mode) {
        playMode = (byte) mode;
    }
    
      public PlayerRole()
  {
    super(0, 0);
    group = 1;
    resetState();
  }

    public final void paint(Graphics g) {
        if (animation != null) {
            animation.draw(g, animId, animFrame, posX, posY);
        }
    }
    
      public final void setBodyEnabled(boolean isEnabled)
  {
 if (isEnabled) {
      if (animation != null) {
        // The current frame's rectangle sets the body and size; without one, a 14x14 box from (-7,
        // -14), centered horizontally and ending at the position, is used. With no animation,
        // enabling changes nothing.
        short[] bbox = animation.getFrameRect(this.animId, this.animFrame, 0, 0, 0);

        if (bbox != null) {
          setBodyRect(bbox[0], bbox[1], bbox[2], bbox[3]);
          this.width = bbox[2];
          this.height = bbox[3];
        }
        else {
          setBodyRect(-7, -14, 14, 14);
          this.width = 14;
          this.height = 14;
        }
      }
    }
    else this.bodyRect = null;
  }
   public final int frameCount(int seqIndex) {
  return this.animation.frameCounts[seqIndex]; }

  private byte getSequenceCount()
  {
    return (byte)this.animation.sequences.length;
  }

 /**
  * Directions other than 0 to 3, or groups other than 1 and 2, change neither animId nor
  * direction.
  */
 public final void initFrames(int dir) {
    if (group == 1) {
      if (dir == 1) {
        this.animId = 1;
        this.direction = 1;
        return;
      }
      if (dir == 2) {
        this.animId = 2;
        this.direction = 2;
        return;
      }

      if (dir == 3) {
        this.animId = 3;
        this.direction = 3;
        return;
      }

      if (dir == 0) {
        this.animId = 0;
        this.direction = 0;
        return; }
    } else if (this.group == 2) {
      if (dir == 1) {
        this.animId = 9;
        this.direction = 1;
        return;
      }
      if (dir == 2) {
        this.animId = 10;
        this.direction = 2;
        return;
      }

      if (dir == 3) {
        this.animId = 11;
        this.direction = 3;
        return;
      }

      if (dir == 0) {
        this.animId = 8;
        this.direction = 0;
      }
    }
  }
/**
 * Re-derives animId from the current direction. Example: direction 2 in group 2 gives sequence 10.
 */
public final void setGroup(int g) {
    this.group = ((byte)g);

    if (g == 1) {
      if (this.direction == 1) {
        this.animId = 1;
        this.direction = 1;
        return;
      }
      if (this.direction == 2) {
        this.animId = 2;
        this.direction = 2;
        return;
      }

      if (this.direction == 3) {
        this.animId = 3;
        this.direction = 3;
        return;
      }

      if (this.direction == 0) {
        this.animId = 0;
        this.direction = 0;
        return; }
    } else if (this.group == 2) {
      if (this.direction == 1) {
        this.animId = 9;
        this.direction = 1;
        return;
      }
      if (this.direction == 2) {
        this.animId = 10;
        this.direction = 2;
        return;
      }

      if (this.direction == 3) {
        this.animId = 11;
        this.direction = 3;
        return;
      }

      if (this.direction == 0) {
        this.animId = 8;
        this.direction = 0;
      }
    }
  }

  public final void setDirection(int dir) {
    initFrames(dir);
  }

  /**
   * Indices past the last sequence are ignored; animFrame is not reset.
   */
  public final void setSequence(int seqIndex) {
    if (seqIndex <= getSequenceCount() - 1)
      this.animId = ((byte)seqIndex);
  }

  /**
   * Wraps to frame 0 after the last frame, while nextFrame holds on the last one.
   */
  public final void cycleFrame() {
    if (this.animFrame < frameCount(this.animId) - 1)
      this.animFrame = ((short)(this.animFrame + 1));
    else
      this.animFrame = 0;
  }

  public final void nextFrame()
  {
    if (this.animFrame < frameCount(this.animId) - 1)
      this.animFrame = ((short)(this.animFrame + 1));
  }

  /**
   * Indices past the last frame only print a message naming the animation.
   */
  public final void setFrameIndex(int frameIdx) {
    if (frameIdx <= frameCount(this.animId) - 1)
      this.animFrame = ((short)frameIdx);
    else
      System.out.println("动画" + this.animation.name + "帧越界");
  }

  public final void stepForward()
  {
    // Plays the sequence loopsLeft times. At the end of the last loop it clears animPlaying and
    // switches the in-game screen's mode to 2.
    if (this.animFrame < frameCount(this.animId) - 1) {
      nextFrame();
    }
    else if (this.loopsLeft <= 1) {
      this.animPlaying = false;
      GameCore.canvas.gameScreen.setState(2);
    }
    else {
      this.loopsLeft -= 1;
      this.animFrame = 0;
    }
  }
}
