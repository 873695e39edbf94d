import javax.microedition.lcdui.Graphics;

/**
 * One layer of the map's sprites, drawn from the top of the map down so nearer sprites cover
 * farther ones.
 */
public final class SpriteLayer {
    public BattleRole[] sprites;

    /**
     * Nothing stops the same sprite being added twice; it would then be painted twice.
     */
    public final void add(BaseSprite s) {
        BattleRole[] grown = new BattleRole[sprites == null ? 1 : sprites.length + 1];
        if (sprites != null) {
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
        }
        // Throws ClassCastException when s is not a BattleRole.
        grown[grown.length - 1] = (BattleRole) s;
        sprites = grown;
    }

    /** Does nothing when s is not in the layer. */
    public final void remove(BaseSprite s) {
        // Only the first match is removed.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == s) {
                BattleRole[] shrunk = new BattleRole[sprites.length - 1];
                System.arraycopy(sprites, 0, shrunk, 0, i);
                System.arraycopy(sprites, i + 1, shrunk, i, sprites.length - i - 1);
                sprites = shrunk;
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        // Insertion sort by posY on every paint. Between frames the order barely changes, so it
        // costs little. Sprites with equal posY keep their add order.
        for (int i = 1; sprites != null && i < sprites.length; i++) {
            BattleRole s = sprites[i];
            int j = i - 1;
            while (j >= 0 && sprites[j].posY > s.posY) {
                sprites[j + 1] = sprites[j];
                j--;
            }
            sprites[j + 1] = s;
        }
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i].visible) {
                sprites[i].paint(g);
            }
        }
    }
}
