import javax.microedition.lcdui.Image;

/**
 * Plain record of a label, a type code and an optional icon.
 */
public final class NamedEntry {
  public String label;
  public byte type;
  public Image icon;
}
