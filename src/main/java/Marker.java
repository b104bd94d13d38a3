/**
 * Stores x, y and width narrowed to short and byte, together with the BitmapFont that owns them.
 */
public class Marker {

    short x;
    short y;
    byte width;
    private final BitmapFont owner;

    public Marker(final BitmapFont owner, final int x, final int y, final int width) {
        this.owner = owner;
        this.x = (short) x;
        this.y = (short) y;
        this.width = (byte) width;
    }

}
