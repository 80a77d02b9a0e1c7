/*
 * Writes the game's resource packs from the readable description in packs.txt (the format is
 * described at the top of that file). Run by the build: java Packs.java <description dir> <out dir>.
 * Packs are the format GameUtils.loadResources reads: a short entry count N, then per entry a short
 * length and the bytes, each stored as (plain + 2N + 1) mod 256. Art is blank flat-colour PNG,
 * sounds are silent WAV. The output is deterministic: fixed deflate level, no timestamps.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Reads packs.txt once into memory, then walks it with one shared cursor. run dispatches on each
 * section head, and the reader it calls consumes that section's lines up to and including its
 * 'end'. This leaves the cursor on the next section head. Entry counts of image packs are
 * remembered so that a later gameconfig section can write them.
 */
public class Packs {
    /**
     * Each kept line as {trimmed, raw}: readers match keywords on the trimmed form, while text
     * needs the raw form to keep indentation.
     */
    private final List<String[]> lines = new ArrayList<>();
    /**
     * Index in lines of the next line to read. Every reader advances it, so readers are called in
     * the order the file lists its lines.
     */
    private int at;
    /**
     * Entry counts of img0.pak, img1.pak and so on; run's check makes index i hold the count of
     * img i.pak.
     */
    private final List<Integer> imageCounts = new ArrayList<>();
    private final File out;

    Packs(File description, File out) throws IOException {
        this.out = out;
        for (String line : Files.readAllLines(description.toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            // Blank lines and lines whose trimmed form starts with '#' are dropped here, so no
            // reader, text included, ever sees them.
            if (!t.isEmpty() && !t.startsWith("#")) {
                lines.add(new String[] {t, line});
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the directory holding packs.txt and args[1] the output directory, which is
        // created if needed.
        File out = new File(args[1]);
        out.mkdirs();
        new Packs(new File(args[0], "packs.txt"), out).run();
    }

    private String[] words() {
        return lines.get(at)[0].split("\\s+");
    }

    private static int num(String s) {
        // Hex with a 0x prefix, else decimal with optional sign: "0x1F" gives 31, "-3" gives -3.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("packs.txt: " + what);
        }
    }

    void run() throws IOException {
        while (at < lines.size()) {
            String[] w = words();
            at++;
            if (w[0].equals("pack")) {
                List<byte[]> entries = readEntries();
                if (w[1].matches("img\\d+\\.pak")) {
                    // An image pack's number must equal the count of image packs before it:
                    // img0.pak first, then img1.pak; img2.pak right after img0.pak fails.
                    check(num(w[1].replaceAll("\\D", "")) == imageCounts.size(), "image packs in order");
                    imageCounts.add(entries.size());
                }
                // The section word after 'pack' is the output file name.
                write(w[1], pack(entries));
            } else if (w[0].equals("gameconfig")) {
                // gameConfig writes imageCounts, so this section must come after the image packs,
                // and after at least one.
                write("gameconfig", gameConfig());
            } else {
                check(false, "unknown section " + w[0]);
            }
        }
    }

    /** Entries of one pack, up to the line 'end'. */
    private List<byte[]> readEntries() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        while (true) {
            String[] w = words();
            at++;
            switch (w[0]) {
                case "end":
                    return entries;
                case "at":
                    // Writes nothing; it only asserts that the next entry gets index N. After
                    // 'empty 3' at a pack's start, only 'at 3' passes.
                    check(entries.size() == num(w[1]), "entry " + entries.size() + " found where 'at " + w[1] + "' stands");
                    break;
                case "empty":
                    // Adds N zero-length entries; 0 or a negative count adds none.
                    for (int i = num(w[1]); i > 0; i--) {
                        entries.add(new byte[0]);
                    }
                    break;
                case "png":
                    // The colour word is hex without a prefix: "ff0000" gives rgb 0xFF0000.
                    entries.add(png(num(w[1]), num(w[2]), Integer.parseInt(w[3], 16)));
                    break;
                case "wav":
                    entries.add(wav());
                    break;
                case "bytes":
                    entries.add(bytes(w, 1));
                    break;
                case "text":
                    entries.add(text().getBytes(StandardCharsets.UTF_8));
                    break;
                case "script":
                    entries.add(script(num(w[1])));
                    break;
                case "level":
                    entries.add(level(w));
                    break;
                case "sprite":
                    entries.add(sprite(w));
                    break;
                case "tileset":
                    entries.add(tileSet(w));
                    break;
                case "anims":
                    entries.add(anims(w));
                    break;
                case "table":
                    entries.add(table(false));
                    break;
                case "table3":
                    entries.add(table(true));
                    break;
                default:
                    check(false, "unknown entry " + w[0]);
            }
        }
    }

    private static byte[] bytes(String[] w, int from) {
        // from is the count of leading words to skip, such as the keyword.
        byte[] b = new byte[w.length - from];
        for (int i = from; i < w.length; i++) {
            int v = num(w[i]);
            // Both signed and unsigned spellings of a byte are accepted: 255 and -1 both store
            // 0xFF.
            check(v >= -128 && v <= 255, "byte out of range: " + v);
            b[i - from] = (byte) v;
        }
        return b;
    }

    /** Raw lines up to 'end', joined with newlines; the indentation of the first line is dropped. */
    private String text() {
        StringBuilder sb = new StringBuilder();
        String raw = lines.get(at)[1];
        // Indent is the number of leading whitespace characters of the first raw line, and every
        // line is cut by that same count.
        int indent = raw.length() - raw.replaceAll("^\\s+", "").length();
        while (!lines.get(at)[0].equals("end")) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // Trailing whitespace is removed from each line.
            sb.append(lines.get(at)[1].substring(indent).replaceAll("\\s+$", ""));
            at++;
        }
        // Steps past the 'end' line itself. Blank and '#' lines were dropped when loading, so the
        // text can hold neither.
        at++;
        check(sb.indexOf("`") < 0, "no backtick in placeholder text");
        return sb.toString();
    }

    /** Script: 'string TEXT' sets strings[2][i] (opcode 69), 'play N' plays sound N (49); ends with 21. */
    private byte[] script(int id) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int strings = 0;
        while (true) {
            String t = lines.get(at)[0];
            at++;
            if (t.equals("end")) {
                break;
            }
            if (t.startsWith("string ")) {
                byte[] s = t.substring(7).getBytes(StandardCharsets.UTF_8);
                // The index must fit in the six bits under the 0x80 marker, and the length in the
                // fourteen bits under 0xC0.
                check(strings < 64 && s.length < 1 << 14, "script string");
                b.write(69);
                // String 3 of 300 bytes, for example, writes 69, 0x83, 0xC1, 0x2C and then its
                // bytes.
                b.write(0x80 | strings++);
                b.write(0xC0 | s.length >> 8);
                b.write(s.length & 0xFF);
                b.write(s, 0, s.length);
            } else if (t.startsWith("play ")) {
                b.write(49);
                b.write(0xC0);
                // The sound number is written as one byte.
                b.write(num(t.substring(5)));
            } else {
                check(false, "script line " + t);
            }
        }
        // The trailer is 21, the id, 0, then the string count raised to at least 29: 2 strings
        // give 29, 40 give 40.
        b.write(21);
        b.write(id);
        b.write(0);
        b.write(Math.max(strings, 29));
        return b.toByteArray();
    }

    /** Rows of numbers up to 'end'; with 3D, a line 'block' starts each block. */
    private byte[] table(boolean threeD) {
        List<List<byte[]>> blocks = new ArrayList<>();
        // A plain table has one implicit block. A 3D table opens a block only at each 'block'
        // line, so its first number row must follow one.
        if (!threeD) {
            blocks.add(new ArrayList<>());
        }
        while (true) {
            String[] w = words();
            at++;
            if (w[0].equals("end")) {
                break;
            } else if (w[0].equals("block")) {
                blocks.add(new ArrayList<>());
            } else {
                blocks.get(blocks.size() - 1).add(bytes(w, 0));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (threeD) {
            // Only a 3D table writes the block count in front.
            b.write(blocks.size());
        }
        for (List<byte[]> rows : blocks) {
            check(rows.size() <= 127, "table rows");
            // Per block, a row-count byte; per row, a length byte and its values. Rows "1 2" and
            // "3" give 2, 2, 1, 2, 1, 3.
            b.write(rows.size());
            for (byte[] row : rows) {
                b.write(row.length);
                b.write(row, 0, row.length);
            }
        }
        return b.toByteArray();
    }

    /** tileset T: then 'run GROUP FIRST N' lines and 'shapes s s s ...' (one 4-bit shape per tile). */
    private byte[] tileSet(String[] head) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int tiles = num(head[1]);
        b.write(tiles);
        int[] shapes = new int[0];
        while (true) {
            String[] w = words();
            at++;
            if (w[0].equals("end")) {
                break;
            } else if (w[0].equals("run")) {
                // Takes exactly the first three numbers, GROUP FIRST N. Lines other than run,
                // shapes and end are skipped without error.
                b.write(bytes(w, 1), 0, 3);
            } else if (w[0].equals("shapes")) {
                shapes = new int[w.length - 1];
                for (int i = 1; i < w.length; i++) {
                    shapes[i - 1] = num(w[i]);
                }
            }
        }
        check(shapes.length == tiles, "one shape per tile");
        for (int i = 0; i < tiles; i += 2) {
            // Two shapes per byte, with the even tile in the high nibble; an odd count leaves the
            // last low nibble 0. Shapes 1 2 3 give 0x12, 0x30.
            b.write(shapes[i] << 4 | (i + 1 < tiles ? shapes[i + 1] : 0));
        }
        return b.toByteArray();
    }

    /** anims: lines 'anim GROUP IMAGE W H LIFT LAYER SHAPE', packed into one word each. */
    private byte[] anims(String[] head) {
        List<Integer> words = new ArrayList<>();
        while (true) {
            String[] w = words();
            at++;
            if (w[0].equals("end")) {
                break;
            }
            // Fields are ORed in unmasked from bits 27, 19, 16, 13, 7, 5 and 0, so each must fit
            // its slot of 5, 8, 3, 3, 6, 2 and 5 bits. GROUP 1 and IMAGE 2 with the rest 0 give
            // 0x08100000.
            words.add(num(w[1]) << 27 | num(w[2]) << 19 | num(w[3]) << 16 | num(w[4]) << 13 | num(w[5]) << 7 | num(w[6]) << 5 | num(w[7]));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A count byte, then each word big-endian: 0x08100000 is written 08 10 00 00.
        b.write(words.size());
        for (int v : words) {
            b.write(v >>> 24);
            b.write(v >>> 16);
            b.write(v >>> 8);
            b.write(v);
        }
        return b.toByteArray();
    }

    /**
     * level CELLW CELLH LAYER SET [ANIMROWS ANIMCOLS]: 'tiles CHARS' maps map characters to tile
     * indices; 'map ROW' lines; 'event FLAGS X Y'; 'trail B...' (one byte per anim of the set);
     * 'place PROTO COL ROW [KIND] [left]'; 'list ID...'. No cell is flipped.
     */
    private byte[] level(String[] head) throws IOException {
        String tiles = "";
        List<String> map = new ArrayList<>();
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        List<int[]> places = new ArrayList<>();
        byte[] trail = new byte[0];
        byte[] list = new byte[0];
        int eventCount = 0;
        while (true) {
            String[] w = words();
            at++;
            switch (w[0]) {
                case "end":
                    // Lines may come in any order; the level is only assembled when 'end' is
                    // reached.
                    return levelBytes(head, tiles, map, eventCount, events, places, trail, list);
                case "tiles":
                    tiles = w[1];
                    break;
                case "map":
                    map.add(w[1]);
                    break;
                case "event":
                    eventCount++;
                    events.write(num(w[1]));
                    events.write(num(w[2]));
                    events.write(num(w[3]));
                    break;
                case "trail":
                    trail = bytes(w, 1);
                    break;
                case "list":
                    list = bytes(w, 1);
                    break;
                case "place":
                    // KIND is the fourth argument only when it is not the word "left"; 'place 4 10
                    // 2 left' has kind 0.
                    int kind = w.length > 4 && !w[4].equals("left") ? num(w[4]) : 0;
                    boolean left = w[w.length - 1].equals("left");
                    check(kind >= -32 && kind < 32, "kind in -32..31");
                    // Stored as {PROTO, COL, ROW, KIND << 2 | 3 if left}: kind 5 with left gives
                    // 23, and kind -1 with left gives -1, written as 0xFF.
                    places.add(new int[] {num(w[1]), num(w[2]), num(w[3]), kind << 2 | (left ? 3 : 0)});
                    break;
                default:
                    check(false, "level line " + w[0]);
            }
        }
    }

    private static byte[] levelBytes(String[] head, String tiles, List<String> map, int eventCount, ByteArrayOutputStream events, List<int[]> places, byte[] trail, byte[] list) {
        // The width comes from the first 'map' row, so a level needs at least one; every row must
        // match it.
        int cols = map.get(0).length();
        int rows = map.size();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (String row : map) {
            check(row.length() == cols, "map rows of equal length");
            for (int i = 0; i < cols; i++) {
                // A cell is the position of its map character in the tiles string, in row-major
                // order. With tiles ".#", row "#.." gives 1, 0, 0.
                int tile = tiles.indexOf(row.charAt(i));
                check(tile >= 0 && tile < 128, "map character " + row.charAt(i));
                cells.write(tile);
            }
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(places.size());
        // Places are grouped into runs of consecutive equal PROTO. Each run is written as proto,
        // count, then three bytes per place. Protos 4, 4, 7 give two runs; a proto that reappears
        // after another starts a new run.
        for (int i = 0; i < places.size();) {
            int j = i;
            while (j < places.size() && places.get(j)[0] == places.get(i)[0]) {
                j++;
            }
            block.write(places.get(i)[0]);
            block.write(j - i);
            for (; i < j; i++) {
                block.write(places.get(i)[1]);
                block.write(places.get(i)[2]);
                block.write(places.get(i)[3]);
            }
        }
        // Layout: a 20-byte header, cells, a 2-byte flags word, an event count plus 3 bytes per
        // event, the place block, trail, then the list length and ids. A 10x4 map with 2 events
        // gives offsets 60, 62 and 70.
        int flagsOffset = 20 + cols * rows;
        int eventsOffset = flagsOffset + 2;
        int dataStart = eventsOffset + 2 + events.size();
        int dataEnd = dataStart + block.size();
        int listOffset = dataEnd + trail.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeShort(flagsOffset);
            d.writeShort(eventsOffset);
            d.writeShort(dataStart);
            d.writeShort(dataEnd);
            d.writeShort(listOffset);
            d.writeByte(num(head[3]));
            d.writeByte(num(head[4]));
            // ANIMROWS and ANIMCOLS default to 0 when left out.
            d.writeByte(head.length > 5 ? num(head[5]) : 0);
            d.writeByte(head.length > 6 ? num(head[6]) : 0);
            // Header bytes 14 and 15 are always zero.
            d.writeShort(0);
            d.writeByte(cols);
            d.writeByte(rows);
            d.writeByte(num(head[1]));
            d.writeByte(num(head[2]));
            cells.writeTo(d);
            d.writeShort(0);
            d.writeShort(eventCount);
            events.writeTo(d);
            block.writeTo(d);
            d.write(trail);
            d.writeByte(list.length);
            d.write(list);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Checked after building: SET -1 is allowed only with no events and no trail.
        check(num(head[4]) != -1 || eventCount == 0 && trail.length == 0, "events need an anim set");
        return b.toByteArray();
    }

    /**
     * sprite GROUP: 'images FIRST N [FIRST N ...]'; 'part IMG X Y TRANS'; 'frame BOXSET PART...';
     * 'seq FRAME...'; 'boxset' then 'box MASK X Y W H' lines; 'setmask M'; 'layer GROUP ORDER';
     * 'type T'; 'extras BYTES SHORTS INTS'.
     */
    private byte[] sprite(String[] head) throws IOException {
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ByteArrayOutputStream seqs = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> sets = new ArrayList<>();
        int runs = 0;
        int partCount = 0;
        int frameCount = 0;
        int seqCount = 0;
        int setMask = 0;
        int layer = 0;
        int type = 0;
        byte[] extras = {0, 0, 0};
        while (true) {
            String[] w = words();
            at++;
            switch (w[0]) {
                case "end":
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(num(head[1]));
                    b.write(runs);
                    images.writeTo(b);
                    b.write(partCount);
                    parts.writeTo(b);
                    b.write(frameCount);
                    frames.writeTo(b);
                    b.write(seqCount);
                    seqs.writeTo(b);
                    b.write(sets.size());
                    for (ByteArrayOutputStream set : sets) {
                        b.write(set.size() / 5);
                        set.writeTo(b);
                    }
                    b.write(setMask);
                    b.write(layer);
                    b.write(type);
                    b.write(extras, 0, 3);
                    // Checked after building: at least one 'seq' line is needed.
                    check(seqCount > 0, "sprite needs sequence 0");
                    return b.toByteArray();
                case "images":
                    // Arguments are read as FIRST N pairs, and runs counts the pairs.
                    for (int i = 1; i < w.length; i += 2, runs++) {
                        images.write(num(w[i]));
                        images.write(num(w[i + 1]));
                    }
                    break;
                case "part":
                    partCount++;
                    // Exactly four values, IMG X Y TRANS.
                    parts.write(bytes(w, 1), 0, 4);
                    break;
                case "frame":
                    check(w.length > 2, "frame needs a part");
                    frameCount++;
                    // Written as the part count, the parts, then BOXSET last, although BOXSET
                    // comes first on the line: 'frame 2 0 1' gives 2, 0, 1, 2.
                    frames.write(w.length - 2);
                    byte[] f = bytes(w, 1);
                    frames.write(f, 1, f.length - 1);
                    frames.write(f[0]);
                    break;
                case "seq":
                    check(w.length > 1, "sequence needs a frame");
                    seqCount++;
                    seqs.write(w.length - 1);
                    seqs.write(bytes(w, 1), 0, w.length - 1);
                    break;
                case "boxset":
                    sets.add(new ByteArrayOutputStream());
                    break;
                case "box":
                    // A box joins the latest boxset, so a box before any 'boxset' fails. The
                    // output gives each set its box count (size / 5), then 5 bytes per box.
                    sets.get(sets.size() - 1).write(bytes(w, 1), 0, 5);
                    break;
                case "setmask":
                    setMask = num(w[1]);
                    break;
                case "layer":
                    // GROUP in the high nibble, ORDER in the low one.
                    layer = num(w[1]) << 4 | num(w[2]);
                    break;
                case "type":
                    type = num(w[1]);
                    break;
                case "extras":
                    // The line needs at least three values, since three are written.
                    extras = bytes(w, 1);
                    break;
                default:
                    check(false, "sprite line " + w[0]);
            }
        }
    }

    /** gameconfig: 'shape MASK X Y W H' lines, 'offsets G...'; the image counts come from the img packs. */
    private byte[] gameConfig() throws IOException {
        ByteArrayOutputStream shapes = new ByteArrayOutputStream();
        byte[] offsets = new byte[0];
        int n = 0;
        while (true) {
            String[] w = words();
            at++;
            if (w[0].equals("end")) {
                break;
            } else if (w[0].equals("shape")) {
                n++;
                int mask = num(w[1]);
                // Each shape takes nine bytes: a zero byte, MASK big-endian in four bytes, then X
                // Y W H.
                shapes.write(0);
                shapes.write(mask >>> 24);
                shapes.write(mask >>> 16);
                shapes.write(mask >>> 8);
                shapes.write(mask);
                shapes.write(bytes(w, 2), 0, 4);
            } else if (w[0].equals("offsets")) {
                offsets = bytes(w, 1);
            }
        }
        // At most 16 shapes, at least four offsets, and at least one image pack already read.
        check(n <= 16 && offsets.length >= 4 && !imageCounts.isEmpty(), "gameconfig");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(n);
        shapes.writeTo(b);
        b.write(offsets.length);
        b.write(offsets, 0, offsets.length);
        b.write(imageCounts.size());
        for (int c : imageCounts) {
            // Each image count is written as one byte.
            b.write(c);
        }
        return b.toByteArray();
    }

    private static byte[] pack(List<byte[]> entries) {
        // Key is 2N + 1. With 3 entries it is 7, so plain 0xFE is stored as 0x05, since writeByte
        // keeps the low 8 bits.
        int key = entries.size() * 2 + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeShort(entries.size());
            for (byte[] e : entries) {
                check(e.length <= 32767, "entry longer than 32767 bytes");
                d.writeShort(e.length);
                for (byte x : e) {
                    d.writeByte(x + key);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /** A blank PNG of one opaque colour (8-bit RGB, no filter). */
    static byte[] png(int w, int h, int rgb) {
        // Each scanline is a filter-type byte 0 followed by w RGB triples, so a 2x1 image needs 7
        // bytes.
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, k = 0; y < h; y++) {
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        // A fixed level 9 keeps the compressed output the same on every run.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Drains the compressed data in 4096-byte pieces until the deflater is finished.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        // Width and height are four big-endian bytes with the top two zero, then bit depth 8,
        // colour type 2 (RGB), and compression, filter and interlace 0.
        chunk(b, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        DataOutputStream d = new DataOutputStream(b);
        // The CRC covers the type and data but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        try {
            d.writeInt(data.length);
            d.write(t);
            d.write(data);
            d.writeInt((int) crc.getValue());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A silent WAV: PCM, mono, 8000 Hz, 8 bit, 800 samples of 0x80. */
    static byte[] wav() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int samples = 800;
        b.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        // The RIFF size is the file length minus 8: 4 for WAVE, 24 for the fmt chunk, 8 for the
        // data header, plus the samples.
        le(b, 36 + samples, 4);
        b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        le(b, 16, 4);
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 (rate times 1 byte), block align 1, 8
        // bits.
        le(b, 1, 2);
        le(b, 1, 2);
        le(b, 8000, 4);
        le(b, 8000, 4);
        le(b, 1, 2);
        le(b, 8, 2);
        b.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        le(b, samples, 4);
        for (int i = 0; i < samples; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, that is, silence; 800 samples at 8000 Hz
            // last 0.1 s.
            b.write(0x80);
        }
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) {
            // Low byte first, each write keeping the low 8 bits: 8000 in 2 bytes gives 0x40, 0x1F.
            b.write(v >> 8 * i);
        }
    }

    private void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name in the output directory.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
