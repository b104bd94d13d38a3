public class Marker {

    short x;
    short y;
    byte value;
    private final BitmapFont owner;

    public Marker(final BitmapFont owner, final int x, final int y, final int value) {
        this.owner = owner;
        this.x = (short) x;
        this.y = (short) y;
        this.value = (byte) value;
    }

}
