import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation: named sequences of frames cut from a set of images. The .ani text file has one
 * "img=a.png,b.png" line and one "seq=" line a sequence, its frames split by ';', each frame
 * "image,x,y,w,h,mirror,dx,dy". A frame is drawn with its bottom centre at the point plus dx, dy.
 */
public final class ImageEntry {
    public String name;
    public FrameData[][] sequences;
    public byte[] frameCounts;
    public Image[] images;
    private String[] imageNames;
    private short[][][] offsets;
    private Image[][] cutFrames;

    public final void setName(String name) {
        this.name = name;
    }

    /** The file dir + name + ".ani" and its images from dir. */
    public final void load(String dir) {
        loadAnimation(dir + name + ".ani");
        loadImages(dir);
    }

    public final void loadAnimation(String path) {
        String text = DrawUtil.readText(path);
        // Splitting on "\n" leaves "\r" on CRLF lines; the trim below removes it.
        String[] lines = DrawUtil.split(text, "\n");
        Vector seqs = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("img=")) {
                // A later img= line replaces an earlier one.
                imageNames = DrawUtil.split(line.substring(4), ",");
            } else if (line.startsWith("seq=")) {
                seqs.addElement(DrawUtil.split(line.substring(4), ";"));
            }
        }
        sequences = new FrameData[seqs.size()][];
        offsets = new short[seqs.size()][][];
        frameCounts = new byte[seqs.size()];
        for (int s = 0; s < sequences.length; s++) {
            String[] frames = (String[]) seqs.elementAt(s);
            sequences[s] = new FrameData[frames.length];
            offsets[s] = new short[frames.length][2];
            // Counts are bytes, so a sequence over 127 frames wraps.
            frameCounts[s] = (byte) frames.length;
            for (int f = 0; f < frames.length; f++) {
                // Each frame needs all eight numbers; fewer throws.
                int[] v = DrawUtil.parseCsv(frames[f]);
                FrameData fd = new FrameData();
                fd.imageIndex = (byte) v[0];
                fd.sourceX = (short) v[1];
                fd.sourceY = (short) v[2];
                fd.frameWidth = (short) v[3];
                fd.frameHeight = (short) v[4];
                fd.mirror = (byte) v[5];
                offsets[s][f][0] = (short) v[6];
                offsets[s][f][1] = (short) v[7];
                sequences[s][f] = fd;
            }
        }
    }

    public final void loadImages(String dir) {
        // imageNames comes from loadAnimation, which must run first.
        images = new Image[imageNames.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = DrawUtil.loadImage(dir + imageNames[i].trim());
        }
    }

    /** Cuts every frame into an image of its own, so drawing needs no clip. */
    public final void cutImage() {
        cutFrames = new Image[sequences.length][];
        for (int s = 0; s < sequences.length; s++) {
            cutFrames[s] = new Image[sequences[s].length];
            for (int f = 0; f < sequences[s].length; f++) {
                FrameData fd = sequences[s][f];
                cutFrames[s][f] = Image.createImage(images[fd.imageIndex], fd.sourceX, fd.sourceY, fd.frameWidth,
                        fd.frameHeight, fd.mirror == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
            }
        }
    }

    public final void draw(Graphics g, int seq, int frame, int x, int y) {
        FrameData fd = sequences[seq][frame];
        x += offsets[seq][frame][0];
        y += offsets[seq][frame][1];
        // Both paths anchor at the bottom centre, so they place a frame at the same spot.
        if (cutFrames != null) {
            g.drawImage(cutFrames[seq][frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (images[fd.imageIndex] != null) {
            g.drawRegion(images[fd.imageIndex], fd.sourceX, fd.sourceY, fd.frameWidth, fd.frameHeight,
                    fd.mirror == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** {x, y, w, h} of the frame drawn at x, y, shrunk by inset on every side. */
    public final short[] getFrameRect(int seq, int frame, int x, int y, int inset) {
        FrameData fd = sequences[seq][frame];
        x += offsets[seq][frame][0];
        y += offsets[seq][frame][1];
        // Example: frame 20×30 at (50,100) with no offset and inset 2 gives {42, 72, 16, 26}.
        return new short[] { (short) (x - fd.frameWidth / 2 + inset), (short) (y - fd.frameHeight + inset),
                (short) (fd.frameWidth - 2 * inset), (short) (fd.frameHeight - 2 * inset) };
    }
}
