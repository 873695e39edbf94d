/*
 * One static list shared by every caller: each stage load clears and refills it, and intersectsAny
 * reports whether a rect meets any entry, giving false when the list is empty.
 */
import java.util.Vector;

/**
 * The map's blocking rectangles.
 */
public final class RectRegistry {
    public static Vector rects = new Vector();

    public static void clear() {
        rects.removeAllElements();
    }

    public static void add(Rect r) {
        rects.addElement(r);
    }

    public static boolean intersectsAny(Rect r) {
        for (int i = 0; i < rects.size(); i++) {
            if (DrawUtil.intersects((Rect) rects.elementAt(i), r)) {
                return true;
            }
        }
        return false;
    }
}
