/*
 * Draws an image as a wave: it is cut into thin strips, and each strip is shifted sideways by a
 * value from a table of integer sines scaled by 1024. The table is static but only built by the
 * constructor, so a RotatedDrawer must exist before drawRotated is called. Each call leaves the
 * Graphics clip set to the last strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedDrawer {

    private static short tableSize = 360;
    private static short halfSize = 0;
    private static short quarterSize = 0;
    private static short[] sinTable = null;

    public RotatedDrawer() {
        initSinTable();
    }

    private static short sinLookup(int angle) {
        // The remainder keeps the sign of angle, so angles must not be negative; 370 reads entry
        // 10.
        int i = angle % 360;
        return sinTable[i];
    }

    // Builds a sine table with one entry per degree, scaled by 1024.
    private static void initSinTable() {
        halfSize = (short) (tableSize >> 1);
        quarterSize = (short) (halfSize >> 1);
        sinTable = new short[tableSize];

        // scale works out to 1800000 / 31415 = 57. sinValue and cosValue carry 1024 times scale,
        // so sinValue / scale gives the entries, 0 and then 17 for the first two.
        int scale = (tableSize * 10000 / 2) / 31415;
        int cosValue = (scale << 10);
        short count = tableSize;
        int sinValue = 0;

        for (int angle = 0; angle < count; angle++) {
            int value = sinValue / scale;

            sinTable[angle] = (short) value;
            cosValue -= value;
            sinValue += cosValue / scale;
        }

        sinTable[180] = 0;
        sinTable[270] = (short) (-1024);
    }

    // Draws the image in strips, each strip shifted along a sine wave.
    public static void drawRotated(Graphics g, int currentAngle, int maxAngle, int orientation, Image imgRotated, int x, int y,
            int waves, int widthPerSegment, int shift, int swap) {
        if (widthPerSegment == 0) {
            widthPerSegment = 1;
        }

        if (shift == 0) {
            shift = 10;
        }

        if (swap == 0) {
            swap = 0;
        }

        int width;
        int height;
        if (orientation == 0) {
            width = imgRotated.getWidth();
            height = imgRotated.getHeight();
        } else {
            width = imgRotated.getHeight();
            height = imgRotated.getWidth();
        }

        int centerx = width / 2;
        int numSegments = height / widthPerSegment;
        System.out.println("numSegments  " + numSegments);
        int clipLength = width;
        // maxAngle cancels, so amplitude is width / 4, 16 for a 64-wide image, and it shrinks by
        // one per strip; maxAngle must be nonzero.
        int amplitude = width * maxAngle / (maxAngle * 4);

        int angle = 360 * currentAngle / maxAngle;

        int step = 360 * waves / numSegments;

        for (int segmentIdx = 0; segmentIdx < numSegments; segmentIdx++) {
            // The default shift of 10 divides out the 1024 scale: amplitude 16 at 90 degrees gives
            // 16*1024>>10 = 16 pixels.
            int segOffsetX = (amplitude-- * sinLookup(angle++)) >> shift;

            // When orientation equals swap the strips are rows shifted in x, otherwise columns
            // shifted in y; anchor 20 is TOP|LEFT.
            if (orientation == swap) {
                g.setClip(x + centerx - clipLength / 2 + segOffsetX, y + segmentIdx * widthPerSegment,
                        clipLength, widthPerSegment);
                g.drawImage(imgRotated, x + segOffsetX, y, 20);
            } else {
                g.setClip(x + segmentIdx * widthPerSegment,
                        y + centerx - clipLength / 2 + segOffsetX, widthPerSegment, clipLength);
                g.drawImage(imgRotated, x, y + segOffsetX, 20);
            }

            angle += step;
        }
    }
}
