/**
 * Stores a rectangle as short left, top, width and height; the four-argument constructor and
 * setBounds both truncate int arguments to short.
 */
public final class Rect {
  public short top;
  public short width;
  public short left;
  public short height;

  public Rect(int l, int t, int w, int h)
  {
    left = ((short)l);
    top = ((short)t);
    width = ((short)w);
    height = ((short)h);
  }

  public Rect() {
  }

   public final void setBounds(int l, int t, int w, int h)
   {
     left = ((short)l);
     top = ((short)t);
     width = ((short)w);
     height = ((short)h);
   }
}
