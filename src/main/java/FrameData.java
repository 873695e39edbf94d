/**
 * Holds one animation frame: source rectangle, delay, mirroring, alpha and image index.
 */
public final class FrameData {
  public byte mirror;
  public short frameDelay;
  public short sourceX;
  public short sourceY;
  public short frameWidth;
  public short frameHeight;
  public byte alpha;
  public byte imageIndex;
}
