/*
 * Generates the game's resource files: it parses a numbered text list into one binary text file,
 * renders two coloured glyph sheets with their metrics, draws single-colour images and tile and
 * wall image sets for three cell shapes, and writes minimal sound files. Each output is built in
 * memory with DataOutputStream or ImageIO, then written by write or png into OUT, replacing any
 * file of the same name. The byte layouts are read back by the game, so the order and width of
 * every field matter.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the English texts from
 * tools/en.txt, the two bitmap fonts drawn from DejaVu Sans Bold, and blank
 * placeholder images and silent sounds. Run by hand from the project's root:
 * java tools/Resources.java
 */
public class Resources {

    static final File OUT = new File("src/main/resources");
    /**
     * A fixed system path; Font.createFont throws if the file is not there, which stops the run
     * after the texts are written.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    public static void main(String[] args) throws Exception {
        // mkdirs also creates missing parents and does nothing if OUT exists; its result is
        // ignored, so a failure only shows when the first file is written.
        OUT.mkdirs();
        texts();
        font("font", Color.WHITE);
        font("font_black", Color.BLACK);
        images();
        // Sounds are numbered 0 to 9: the first four get the MIDI bytes, the other six the AMR
        // bytes.
        for (int i = 0; i < 4; i++) // MIDI header and one track holding only its end
            write(i + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        for (int i = 4; i < 10; i++) // AMR header and one frame with no data
            write(i + ".amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x7C});
    }

    static void texts() throws IOException {
        // TreeMaps order each kind by its number, so entries are written in ascending order
        // whatever their order in the file; the numbers themselves are not written, so a gap
        // shifts every later entry down one place, and a repeated number keeps only the last line.
        TreeMap<Integer, String> texts = new TreeMap<>();
        TreeMap<Integer, List<String>> pairs = new TreeMap<>(), arrays = new TreeMap<>();
        // Captures each double-quoted value; a value cannot itself contain a quote.
        Pattern quoted = Pattern.compile("\"([^\"]*)\"");
        for (String line : Files.readAllLines(new File("tools/en.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            List<String> values = new ArrayList<>();
            Matcher m = quoted.matcher(line);
            while (m.find())
                values.add(m.group(1));
            // The words before the first quote choose the kind: for pair 3 "A" "B" the head is
            // pair and 3, and pairs gets [A, B]; a bare number keeps only the first value. A line
            // without a quote makes indexOf return -1 and substring throw.
            String[] head = line.substring(0, line.indexOf('"')).trim().split(" ");
            if (head[0].equals("pair"))
                pairs.put(Integer.parseInt(head[1]), values);
            else if (head[0].equals("array"))
                arrays.put(Integer.parseInt(head[1]), values);
            else
                texts.put(Integer.parseInt(head[0]), values.get(0));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a count and the strings, a count and two strings per pair, an empty group
        // section, a count and for each array a short length and its strings, then an empty rule
        // section.
        out.writeInt(texts.size());
        for (String t : texts.values())
            out.writeUTF(t);
        out.writeInt(pairs.size());
        for (List<String> p : pairs.values()) {
            out.writeUTF(p.get(0));
            // A pair line with fewer than two quoted values makes get(1) throw here.
            out.writeUTF(p.get(1));
        }
        out.writeInt(0); // groups
        out.writeInt(arrays.size());
        for (List<String> a : arrays.values()) {
            out.writeShort(a.size());
            for (String s : a)
                out.writeUTF(s);
        }
        out.writeInt(0); // rules
        write("en.tx2", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The locale list holds a count of one, then the locale's code and its shown name.
        out.writeInt(1);
        out.writeUTF("en");
        out.writeUTF("ENGLISH");
        write("locale_names.txt", bytes.toByteArray());
    }

    /** A BitmapFont: the glyphs in rows of the line height, and their metrics in the .xfont. */
    static void font(String name, Color color) throws Exception {
        StringBuilder glyphs = new StringBuilder();
        // Printable ASCII from 32 to 126 plus six accented capitals, 101 glyphs in sheet order.
        for (char c = 32; c < 127; c++)
            glyphs.append(c);
        glyphs.append("\u00C4\u00D6\u00DC\u00C7\u00D1\u00CA");
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(11f);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        // Each glyph gets one pixel beyond its advance width; glyphs are packed left to right into
        // a sheet 256 wide, and a new row of lineHeight starts when the next glyph would pass the
        // edge, so with x at 250 a glyph 8 wide goes to x 0 on the next row.
        int lineHeight = fm.getAscent() + fm.getDescent(), width = 256, x = 0, y = 0;
        int[] widths = new int[glyphs.length()];
        int[][] places = new int[glyphs.length()][];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = fm.charWidth(glyphs.charAt(i)) + 1;
            if (x + widths[i] > width) {
                x = 0;
                y += lineHeight;
            }
            places[i] = new int[] {x, y};
            x += widths[i];
        }
        // The last row's top plus one line is just tall enough for every placed glyph.
        BufferedImage image = new BufferedImage(width, y + lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < widths.length; i++)
            g.drawString(String.valueOf(glyphs.charAt(i)), places[i][0], places[i][1] + fm.getAscent());
        ImageIO.write(image, "png", new File(OUT, name + ".png"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeByte keeps only the low 8 bits, so a line height or glyph width above 255 would be
        // stored wrongly.
        out.writeByte(lineHeight);
        out.writeUTF(glyphs.toString());
        out.writeByte(1); // one page: all glyphs are below U+0100
        out.writeByte(0);
        out.writeByte(0xDC); // highest low byte, U+00DC
        for (int w : widths)
            out.writeByte(w);
        out.writeByte(0); // spacing
        write(name + ".xfont", bytes.toByteArray());
    }

    static void images() throws IOException {
        png("softkeys.png", flat(240, 28, 0xFFD8D8C8));
        png("cursor_location.png", flat(8, 8, 0xFFE03020));
        png("cursor_direction.png", flat(8, 8, 0xFF2040E0));
        png("tafelding.png", flat(220, 48, 0xFF203828));
        png("pencil.png", flat(6, 6, 0xFFE08020));
        for (String a : new String[] {"up", "down", "left", "right"})
            png("arrow_" + a + ".png", flat(8, 8, 0xFF404040));
        png("busy1.png", flat(16, 16, 0xFFE0E0E0));
        png("busy2.png", flat(16, 16, 0xFF808080));
        png("bg.png", flat(240, 320, 0xFFF0ECD8));
        png("logo_exozet.png", flat(160, 60, 0xFF406080));
        png("title_en.png", flat(240, 320, 0xFF30506C));
        imageArray("guigfx.dat", new BufferedImage[] {flat(8, 8, 0xFFFFFFFF), flat(8, 8, 0xFFFFFFFF),
                flat(8, 8, 0xFFC0C0C0), flat(8, 8, 0xFFC0C0C0), flat(8, 8, 0xFFFFD040), flat(8, 8, 0xFFFFD040)});

        // squares: 4 wall counts, 4 players, 4 taken without colours, an inner hole;
        // the walls are the sides left, top, right, bottom (Board.getNeighbor)
        imageArray("rectiles.dat", tiles(24, 24, new int[] {0, 0, 23, 0, 23, 23, 0, 23}, 4));
        // Each wall is four numbers, x1 y1 x2 y2, in the side order given above; four sides give
        // eight images.
        imageArray("recwalls.dat", walls(24, 24, new int[] {0, 0, 0, 23, 0, 0, 23, 0, 23, 0, 23, 23, 0, 23, 23, 23}));
        // hexagons, odd rows shifted right: 6 wall counts, 4 players, 4 without colours, a hole;
        // sides left, upper left, upper right, right, lower right, lower left
        imageArray("hextiles.dat", tiles(24, 28, new int[] {0, 7, 12, 0, 23, 7, 23, 20, 12, 27, 0, 20}, 6));
        // Six hexagon sides give twelve wall images.
        imageArray("hexwalls.dat", walls(24, 28, new int[] {0, 20, 0, 7, 0, 7, 12, 0, 12, 0, 23, 7,
                23, 7, 23, 20, 23, 20, 12, 27, 12, 27, 0, 20}));
        // triangles pointing up (even cells: sides left, right, bottom) and down (odd cells:
        // sides top, right, left), each with 3 counts, 4 players, 4 without colours, a hole
        BufferedImage[] tri = new BufferedImage[24];
        // tiles returns counts + 9 images, 12 for triangles: up-pointing ones fill places 0 to 11
        // and down-pointing ones 12 to 23.
        System.arraycopy(tiles(28, 28, new int[] {13, 0, 26, 27, 0, 27}, 3), 0, tri, 0, 12);
        System.arraycopy(tiles(28, 28, new int[] {0, 0, 26, 0, 13, 27}, 3), 0, tri, 12, 12);
        imageArray("tritiles.dat", tri);
        BufferedImage[] up = walls(28, 28, new int[] {13, 0, 0, 27, 13, 0, 26, 27, 0, 27, 26, 27});
        BufferedImage[] down = walls(28, 28, new int[] {0, 0, 26, 0, 26, 0, 13, 27, 0, 0, 13, 27});
        // Reordered into the three plain walls of the up triangle, the three of the down triangle,
        // then the marked walls in the same order.
        imageArray("triwalls.dat", new BufferedImage[] {up[0], up[1], up[2], down[0], down[1], down[2],
                up[3], up[4], up[5], down[3], down[4], down[5]});
    }

    static final int[] COUNTS = {0xFFF4F0E0, 0xFFE4DCC0, 0xFFD0C4A0, 0xFFB8A880, 0xFFA09060, 0xFF887848};
    static final int[] PLAYERS = {0xFFE05050, 0xFF5070E0, 0xFF50B050, 0xFFE0C040};

    /** Wall-count shades, 4 player colours, 4 greys and a hole, each a filled polygon. */
    static BufferedImage[] tiles(int w, int h, int[] poly, int counts) {
        // counts shades, then 4 player colours, 4 greys and one dark fill: for squares 4 + 9 = 13
        // images, and image 5 takes PLAYERS[1]; COUNTS has six shades, so counts may not exceed 6.
        BufferedImage[] r = new BufferedImage[counts + 9];
        Polygon p = new Polygon();
        for (int k = 0; k < poly.length; k += 2)
            p.addPoint(poly[k], poly[k + 1]);
        for (int i = 0; i < r.length; i++) {
            int color = i < counts ? COUNTS[i] : i < counts + 4 ? PLAYERS[i - counts]
                    : i < counts + 8 ? 0xFFA0A0A0 : 0xFF606060;
            r[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = r[i].createGraphics();
            // Color(argb, true) keeps the alpha byte instead of forcing the colour opaque.
            g.setColor(new Color(color, true));
            g.fillPolygon(p);
            g.setColor(new Color(0xFFC8C0A8, true)); // a faint outline shows the cells
            g.drawPolygon(p);
        }
        return r;
    }

    /** Each side drawn as a wall, then each side marked; drawn one pixel up and left of the cell. */
    static BufferedImage[] walls(int w, int h, int[] sides) {
        // Every four numbers form one side: the first count images draw each side thin and dark,
        // the next count the same sides thicker in red, and i % count picks the side, so with four
        // sides image 5 is side 1 marked.
        int count = sides.length / 4;
        BufferedImage[] r = new BufferedImage[2 * count];
        for (int i = 0; i < r.length; i++) {
            int k = 4 * (i % count);
            // Two pixels larger, with every point moved by one, so a stroke on an edge at 0 or at
            // the far side is not cut by the image border.
            r[i] = new BufferedImage(w + 2, h + 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = r[i].createGraphics();
            g.setColor(new Color(i < count ? 0xFF202020 : 0xFFE02020, true));
            g.setStroke(new BasicStroke(i < count ? 2f : 3f));
            g.drawLine(sides[k] + 1, sides[k + 1] + 1, sides[k + 2] + 1, sides[k + 3] + 1);
        }
        return r;
    }

    static BufferedImage flat(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        return image;
    }

    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /** loadImageArray: a short count, a short length of each, then each PNG. */
    static void imageArray(String name, BufferedImage[] images) throws IOException {
        // All PNGs are encoded first because the header lists every length before any image data.
        List<byte[]> pngs = new ArrayList<>();
        for (BufferedImage image : images) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(image, "png", b);
            pngs.add(b.toByteArray());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(pngs.size());
        for (byte[] p : pngs)
            out.writeShort(p.length);
        for (byte[] p : pngs)
            out.write(p);
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when writing fails; an existing file is
        // replaced.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }
}
