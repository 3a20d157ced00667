/*
 * Builds bank files in memory: records are collected with their type bytes, and toBytes writes a
 * header of sizes, types and the total unpacked size, then the records. Static helpers make the
 * record contents the tests store: indexed PNGs with stored deflate data, the packed PNG form,
 * sprite sheets with checksums of mirrored copies, sprite tables, string tables, delta-coded
 * animation tables and a WAV.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/** Writes resource banks in the form TiledGameCanvas.loadBank reads, and the records they hold. */
final class BankWriter {
    private final Vector records = new Vector();
    private final ByteArrayOutputStream types = new ByteArrayOutputStream();
    /**
     * Sum of all records' lengths after expansion, so packed records count at their full PNG
     * length.
     */
    private int unpackedSize;

    /** Adds a record stored as it is; returns its index. */
    int add(int type, byte[] record) {
        records.addElement(record);
        types.write(type);
        unpackedSize += record.length;
        return records.size() - 1;
    }

    /** Adds an 8-bit indexed PNG, and whatever follows its IEND chunk, as a type -10 record. */
    int addPacked(byte[] png) throws IOException {
        int index = add(-10, pack(png));
        // add counted the packed length; this adds the difference, so a 100-byte PNG packed to 60
        // bytes counts 60 + 40 = 100.
        unpackedSize += png.length - ((byte[]) records.elementAt(index)).length;
        return index;
    }

    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // record sizes in 2 bytes each
        out.write(0);
        // The count and each size are written as unsigned 16-bit values, which bounds both to
        // 65535.
        out.writeChar(records.size());
        for (int i = 0; i < records.size(); i++) {
            out.writeChar(((byte[]) records.elementAt(i)).length);
        }
        // One type byte per record, then the unpacked total as a big-endian int, then the records
        // back to back.
        out.write(types.toByteArray());
        out.writeInt(unpackedSize);
        for (int i = 0; i < records.size(); i++) {
            out.write((byte[]) records.elementAt(i));
        }
        return bytes.toByteArray();
    }

    DataInputStream stream() throws IOException {
        return new DataInputStream(new ByteArrayInputStream(toBytes()));
    }

    /**
     * Writes one PNG chunk: big-endian length, four-byte type, data, then a CRC-32 over type and
     * data but not the length.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** The PLTE chunk's data for the given RGB colours, followed by the chunk's CRC. */
    static byte[] palette(int[] rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        chunk(out, "PLTE", paletteData(rgb));
        byte[] chunk = bytes.toByteArray();
        // Drops the chunk's length and type, so four colours give 12 data bytes plus the 4-byte
        // CRC.
        byte[] palette = new byte[chunk.length - 8];
        System.arraycopy(chunk, 8, palette, 0, palette.length);
        return palette;
    }

    /**
     * Three bytes per colour, R, G, B, from the low 24 bits of each int; any alpha byte is
     * ignored.
     */
    private static byte[] paletteData(int[] rgb) {
        byte[] data = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            data[i * 3] = (byte) (rgb[i] >> 16);
            data[i * 3 + 1] = (byte) (rgb[i] >> 8);
            data[i * 3 + 2] = (byte) rgb[i];
        }
        return data;
    }

    /**
     * An 8-bit indexed PNG whose image data is one stored deflate block per scanline;
     * colour 0 is transparent when transparent is set.
     */
    static byte[] png(int width, int height, int[] rgb, byte[] pixels, boolean transparent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(width);
        header.writeInt(height);
        // Bit depth 8 and colour type 3, palette indices, then default compression and filter and
        // no interlacing.
        header.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", paletteData(rgb));
        if (transparent) {
            // A single tRNS byte of 0 makes palette entry 0 fully transparent and leaves the
            // others opaque.
            chunk(out, "tRNS", new byte[1]);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream zlib = new DataOutputStream(idat);
        Adler32 adler = new Adler32();
        // zlib header; the Adler-32 written after the blocks covers the uncompressed rows, filter
        // bytes included.
        zlib.write(new byte[] { 0x78, 0x01 });
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0, left by the new array, followed by the
            // row's indices.
            byte[] row = new byte[width + 1];
            System.arraycopy(pixels, y * width, row, 1, width);
            adler.update(row);
            // Each row is one stored block: the final-block bit only on the last row, then LEN and
            // its complement, little-endian as deflate wants, hence reverseBytes; LEN is width +
            // 1, so widths up to 65534 fit.
            zlib.write(y == height - 1 ? 1 : 0);
            zlib.writeShort(Short.reverseBytes((short) row.length));
            zlib.writeShort(Short.reverseBytes((short) ~row.length));
            zlib.write(row);
        }
        zlib.writeInt((int) adler.getValue());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * A sprite sheet: the PNG, then for each mirrored variant that variants declares
     * (1 vertical, 2 horizontal, 3 both and all three) its Adler-32 and IDAT CRC, in build order.
     */
    static byte[] sheet(int width, int height, int[] rgb, byte[] pixels, int variants) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] png = png(width, height, rgb, pixels, true);
        out.write(png);
        // With 3 the variants go vertical, both, horizontal; otherwise only the declared one, and
        // none for 0 because of the loop test.
        int[] order = variants == 3 ? new int[] { 1, 3, 2 } : new int[] { variants };
        for (int i = 0; i < order.length && variants > 0; i++) {
            byte[] flipped = new byte[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Bit 2 mirrors columns and bit 1 mirrors rows, so under variant 1 a 3x2
                    // image's row 1 becomes row 0.
                    int sx = (order[i] & 2) != 0 ? width - 1 - x : x;
                    int sy = (order[i] & 1) != 0 ? height - 1 - y : y;
                    flipped[y * width + x] = pixels[sy * width + sx];
                }
            }
            // A mirrored image has the same size and layout, so its last 20 bytes are the
            // Adler-32, the IDAT CRC and the 12-byte IEND chunk; the 8 bytes copied are the first
            // two.
            out.write(png(width, height, rgb, flipped, true), png.length - 20, 8);
        }
        return out.toByteArray();
    }

    /** The type -10 form of a PNG: its variable parts only. */
    static byte[] pack(byte[] png) throws IOException {
        // Expects exactly png()'s layout: IHDR, PLTE, an optional one-byte tRNS, one IDAT and
        // IEND, in that order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Skips the signature and IHDR's length and type.
        in.skipBytes(16);
        int width = in.readInt();
        int height = in.readInt();
        in.skipBytes(5);
        int ihdrCrc = in.readInt();
        int paletteLength = in.readInt();
        in.skipBytes(4);
        byte[] palette = new byte[paletteLength];
        in.readFully(palette);
        int paletteCrc = in.readInt();
        int length = in.readInt();
        // The type word after PLTE tells whether a tRNS chunk comes next; if not, the length just
        // read is already IDAT's and its type has been consumed.
        boolean transparent = in.readInt() == 0x74524E53;
        if (transparent) {
            // Skips tRNS's data byte and CRC, reads IDAT's length and skips its type.
            in.skipBytes(5);
            length = in.readInt();
            in.skipBytes(4);
        }
        byte[] idat = new byte[length];
        in.readFully(idat);
        int idatCrc = in.readInt();
        // IEND holds nothing variable; bytes after it, such as sheet()'s checksums, are copied
        // through at the end.
        in.skipBytes(12);
        // Packed layout: flag byte 4 if transparent, 16-bit width and height, IHDR CRC, 16-bit
        // palette length, palette, its CRC, IDAT length, data and CRC.
        out.write(transparent ? 4 : 0);
        out.writeChar(width);
        out.writeChar(height);
        out.writeInt(ihdrCrc);
        out.writeChar(paletteLength);
        out.write(palette);
        out.writeInt(paletteCrc);
        out.writeInt(length);
        out.write(idat);
        out.writeInt(idatCrc);
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        return bytes.toByteArray();
    }

    /**
     * A sprite record over the sheet at record sheetIndex: widths gives the byte width
     * (0, 1 or 2) of each of the 10 fields, zero for a whole group (fields 0-1, 2-5, 6-9)
     * to leave it out; variants as for sheet(); fields holds the 10 values of each sprite.
     */
    static byte[] sprites(int sheetIndex, int[] widths, int variants, short[][] fields) throws IOException {
        // A cleared bit marks something present: bits 0-2 the three field groups, bits 3 and 4 the
        // mirrored variants, and from bit 5 one per field of a present group that is 2 bytes wide.
        // The widths { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 } clear only bits 0 and 1, giving 0xFFFC.
        int flags = 0xFFFF;
        int bit = 5;
        for (int group = 0; group < 3; group++) {
            // Groups start at fields 0, 2 and 6, and a group counts as present when its first
            // width is nonzero.
            int first = group == 0 ? 0 : group * 4 - 2;
            if (widths[first] != 0) {
                flags &= ~(1 << group);
                // bit advances only inside present groups, so a field's bit depends on which
                // groups come before it.
                for (int f = first; f < first + (group == 0 ? 2 : 4); f++, bit++) {
                    if (widths[f] == 2) {
                        flags &= ~(1 << bit);
                    }
                }
            }
        }
        // Variant 2 clears bit 3, variant 1 clears bit 4, and 3 clears both.
        flags &= ~((variants & 2) << 2 | (variants & 1) << 4);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Field-major order: every sprite's field 0, then every field 1 and so on, the high byte
        // first for 2-byte fields.
        for (int f = 0; f < 10; f++) {
            for (int s = 0; s < fields.length; s++) {
                if (widths[f] == 2) {
                    packed.write(fields[s][f] >> 8);
                }
                if (widths[f] != 0) {
                    packed.write(fields[s][f]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(sheetIndex);
        out.write(0);
        // The size counts the 4 bytes of flags and sprite count plus the packed fields.
        out.writeShort(packed.size() + 4);
        out.writeChar(flags);
        out.writeChar(fields.length);
        packed.writeTo(out);
        return bytes.toByteArray();
    }

    /** A string table: a count, then each string's UTF-8 length and bytes. */
    static byte[] strings(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            // Real UTF-8, not writeUTF's modified form, each string preceded by its 16-bit byte
            // count.
            byte[] utf8 = strings[i].getBytes("UTF-8");
            out.writeShort(utf8.length);
            out.write(utf8);
        }
        return bytes.toByteArray();
    }

    /**
     * With deltas each value is stored as its difference from the previous one, starting from 0,
     * and a difference outside -127..127 becomes the escape byte -128 and a 16-bit value: { 10,
     * 300 } gives 10, then -128 and 290. Without deltas only each low byte is written.
     */
    private static void column(DataOutputStream out, int[] values, boolean deltas) throws IOException {
        int previous = 0;
        for (int i = 0; i < values.length; i++) {
            int delta = deltas ? values[i] - previous : values[i];
            if (deltas && (delta < -127 || delta > 127)) {
                out.write(-128);
                out.writeShort(delta);
            } else {
                out.write(delta);
            }
            previous = values[i];
        }
    }

    /**
     * An animation record. Each frame is { loop count, then per step: duration, dx, dy, flags, sequence };
     * each sequence is { per part: sprite index, x, y }.
     */
    static byte[] animation(int[][] frames, int[][] sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int steps = 0;
        int parts = 0;
        for (int i = 0; i < frames.length; i++) {
            steps += frames[i].length / 5;
        }
        for (int i = 0; i < sequences.length; i++) {
            parts += sequences[i].length / 3;
        }
        out.writeChar(frames.length);
        out.writeChar(sequences.length);
        // Value counts: 2 per frame plus 5 per step, and 1 per sequence plus 3 per part;
        // AnimationTest's data give 2 * 2 + 4 * 5 = 24 and 2 + 3 * 3 = 11.
        out.writeChar(frames.length * 2 + steps * 5);
        out.writeChar(sequences.length + parts * 3);
        out.writeChar(0);
        // Columns 0 and 1 hold loop and step counts per frame, 2-6 the step fields, 7 part counts
        // per sequence, 8-10 the part fields.
        int[][] columns = new int[11][];
        columns[0] = new int[frames.length];
        columns[1] = new int[frames.length];
        columns[7] = new int[sequences.length];
        for (int c = 2; c < 11; c++) {
            columns[c] = new int[c < 7 ? steps : c == 7 ? sequences.length : parts];
        }
        for (int i = 0, step = 0; i < frames.length; i++) {
            columns[0][i] = frames[i][0];
            columns[1][i] = frames[i].length / 5;
            for (int s = 1; s < frames[i].length; s += 5, step++) {
                for (int c = 0; c < 5; c++) {
                    columns[2 + c][step] = frames[i][s + c];
                }
            }
        }
        for (int i = 0, part = 0; i < sequences.length; i++) {
            columns[7][i] = sequences[i].length / 3;
            for (int p = 0; p < sequences[i].length; p += 3, part++) {
                for (int c = 0; c < 3; c++) {
                    columns[8 + c][part] = sequences[i][p + c];
                }
            }
        }
        for (int c = 0; c < 11; c++) {
            // Every column but 8, the sprite indices, is delta-coded, each starting again from 0.
            column(out, columns[c], c != 8);
        }
        return bytes.toByteArray();
    }

    /** A short 8-bit mono WAV at 8 kHz. */
    static byte[] wav(int samples) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream is big-endian, so the WAV's little-endian fields go through
        // reverseBytes; the RIFF size is the 36 header bytes after it plus the data.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // Unsigned samples switch between 168 and 88 every 8 samples, a square wave of 8000 /
            // 16 = 500 Hz; 800 samples last 0.1 s.
            out.write(128 + ((i / 8 & 1) == 0 ? 40 : -40));
        }
        return bytes.toByteArray();
    }
}
