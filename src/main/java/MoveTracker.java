/*
 * Moves a point to a random spot inside a rectangle on a background timer. start schedules a task
 * on one Timer shared by every tracker, first after delay (3000 ms) and then every period (10000
 * ms); each run rewrites position and sets the target's trackStarted. stop cancels the task so
 * start can schedule a new one.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class MoveTracker
{
    private TimerTask task;
    private Rect area;
    public static Timer timer;
    public boolean running;
    public long period;
    public long delay;
    public ShortPoint position;
    public BattleRole target;
    
      // picks a random point inside the area by scaling random ints down to its size
      private void pickRandomPosition()
  {
    short left = this.area.left;
    short top = this.area.top;
    short right = (short)(this.area.left + this.area.width);
    short bottom = (short)(this.area.top + this.area.height);
    Random random = new Random();
    random.setSeed(System.currentTimeMillis());
    // Scales a random 0 to 32766 down to the edge length. Example: height 100 gives divisor 327,
    // so offsets run 0 to 100. A zero-width or zero-height area divides by zero.
    int divisor = Short.MAX_VALUE / (bottom - top);
    short ry = (short)(top + (short)(Math.abs(random.nextInt() % Short.MAX_VALUE) / divisor));
    this.position.y = ry;
    divisor = Short.MAX_VALUE / (right - left);
    short rx = (short)(left + (short)(Math.abs(random.nextInt() % Short.MAX_VALUE) / divisor));
    this.position.x = rx;
  }
   public final void start() {
    if (!this.running) {
      if (timer == null) {
        timer = new Timer();
      }
      this.task = new TimerTask()
      {
        public final void run() {
          MoveTracker.this.pickRandomPosition();
          if (MoveTracker.this.target != null)
            MoveTracker.this.target.trackStarted = true;
        }
      };
      timer.schedule(this.task, this.delay, this.period);
      this.running = true;
    }
  }

  public final void stop() {
    if (this.task != null) {
      this.task.cancel();
      this.task = null;
    }
    this.running = false;
  }
  public MoveTracker(Rect bounds, ShortPoint pos)  {
    this.area = bounds;
    this.position = new ShortPoint(pos.x, pos.y);
    this.delay = 3000L;
    this.period = 10000L;
  }
}
