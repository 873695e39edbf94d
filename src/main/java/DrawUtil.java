import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, images and the parsing of the data files. A data section runs from its start tag to the
 * next end tag and holds one "key=value" a line; the values are read in order.
 */
public final class DrawUtil {
    /**
     * Every outlined string and wrap width uses this font.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    /** How far a dialog's text lines sit below its speaker's name. */
    public static int textOffsetY = lineHeight;

    /** Null, with the path printed, when the image is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            System.out.println("图片不存在 " + path);
            return null;
        }
    }

    /** The resource as UTF-8 text, or null when it is missing. */
    public static String readText(String path) {
        // Null when the resource is missing.
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[1024];
            byte[] all = new byte[0];
            int n;
            // Grows the buffer one read at a time; stops at the end of the stream or a read of 0.
            while ((n = in.read(buf)) > 0) {
                byte[] grown = new byte[all.length + n];
                System.arraycopy(all, 0, grown, 0, all.length);
                System.arraycopy(buf, 0, grown, all.length, n);
                all = grown;
            }
            in.close();
            return new String(all, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** The text between the two tags, without the line break after the start tag. */
    public static String extractSection(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        // A missing end tag runs the section to the end of the text.
        int to = text.indexOf(end, from);
        if (to < 0) {
            to = text.length();
        }
        // Leading line breaks are dropped so the first entry starts the section.
        while (from < to && (text.charAt(from) == '\r' || text.charAt(from) == '\n')) {
            from++;
        }
        return text.substring(from, to);
    }

    /** The value of the line "key=value", or null. */
    public static String readValue(String text, String key) {
        if (text == null) {
            return null;
        }
        int at = 0;
        while ((at = text.indexOf(key + "=", at)) >= 0) {
            // The key must begin a line, so a longer key ending in it does not match.
            if (at == 0 || text.charAt(at - 1) == '\n') {
                int from = at + key.length() + 1;
                int to = text.indexOf('\n', from);
                // Trimmed, which also drops a trailing '\r'.
                return text.substring(from, to < 0 ? text.length() : to).trim();
            }
            at++;
        }
        return null;
    }

    public static String[] parseStrings(String text, String start, String end, String sep) {
        String section = extractSection(text, start, end);
        if (section == null) {
            return null;
        }
        Vector values = new Vector();
        String[] lines = split(section, "\n");
        for (int i = 0; i < lines.length; i++) {
            // Lines with no separator are skipped. The value is everything after the first
            // separator.
            String line = lines[i].trim();
            int at = line.indexOf(sep);
            if (at >= 0) {
                values.addElement(line.substring(at + sep.length()).trim());
            }
        }
        String[] out = new String[values.size()];
        values.copyInto(out);
        return out;
    }

    public static short[] parseNumbers(String text, String start, String end, String sep) {
        String[] values = parseStrings(text, start, end, sep);
        if (values == null) {
            return null;
        }
        short[] out = new short[values.length];
        for (int i = 0; i < out.length; i++) {
            // Short.parseShort throws NumberFormatException on a value that is not a number or is
            // out of short range.
            out[i] = Short.parseShort(values[i]);
        }
        return out;
    }

    public static byte[] parseBytes(String text, String start, String end, String sep) {
        short[] values = parseNumbers(text, start, end, sep);
        if (values == null) {
            return null;
        }
        ItemList list = new ItemList();
        for (int i = 0; i < values.length; i++) {
            list.addValue(values[i]);
        }
        return list.toByteArray();
    }

    /** The comma-separated numbers of a data line. */
    public static int[] parseCsv(String csv) {
        String[] parts = split(csv, ",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // An empty piece, such as one left by a trailing comma, makes Integer.parseInt throw.
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /** The same as bytes; null for a missing line. */
    public static byte[] parseCsvBytes(String csv) {
        if (csv == null) {
            return null;
        }
        int[] values = parseCsv(csv);
        ItemList list = new ItemList();
        for (int i = 0; i < values.length; i++) {
            list.addValue(values[i]);
        }
        return list.toByteArray();
    }

    public static String[] split(String text, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf(sep, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + sep.length();
        }
        // The last piece is always added, so "a,,b" gives three pieces and an empty text gives
        // one.
        parts.addElement(text.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Splits on sep, then wraps every piece to width. */
    public static String[] splitLines(String text, String sep, int width) {
        if (text == null) {
            return null;
        }
        String[] parts = split(text, sep);
        String[] out = null;
        for (int i = 0; i < parts.length; i++) {
            String[] lines = wrapText(parts[i], width);
            for (int j = 0; j < lines.length; j++) {
                out = Utils.appendString(out, lines[j]);
            }
        }
        return out;
    }

    /** Breaks the text wherever the next character would pass width; an empty text is one line. */
    public static String[] wrapText(String text, int width) {
        String[] out = null;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // Breaks before the character that would pass width, but never at a line's start, so
            // one over-wide character keeps its own line. A '\n' breaks and is dropped.
            if (text.charAt(i) == '\n' || font.substringWidth(text, start, i - start + 1) > width && i > start) {
                out = Utils.appendString(out, text.substring(start, i));
                start = text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        return Utils.appendString(out, text.substring(start));
    }

    /** False when either is null; touching edges do not count. */
    public static boolean intersects(Rect a, Rect b) {
        if (a == null || b == null) {
            return false;
        }
        // Strict comparisons: rectangles whose edges only touch do not intersect.
        return a.left < b.left + b.width && b.left < a.left + a.width && a.top < b.top + b.height
                && b.top < a.top + a.height;
    }

    public static String join(String[] list) {
        if (list == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.length; i++) {
            sb.append(i > 0 ? "," : "").append(list[i]);
        }
        return sb.toString();
    }

    public static byte[] appendByte(byte[] list, int v) {
        byte[] out = new byte[list == null ? 1 : list.length + 1];
        if (list != null) {
            System.arraycopy(list, 0, out, 0, list.length);
        }
        // The value is cut to a byte.
        out[out.length - 1] = (byte) v;
        return out;
    }

    /** The text in fill colour over a one-pixel outline on all four sides. */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fill, int outline, int anchor) {
        g.setFont(font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }
}
