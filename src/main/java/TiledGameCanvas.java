/*
 * Provides a MIDP game framework on top of GameCanvas: a thread started on the first show runs
 * updateGame, an optional frameTask and renderFrame in a timed loop, while key callbacks feed bit
 * masks that latchKeys snapshots once per update. Resources come from bank files whose records are
 * addressed by id, the bits above the low ten choosing the bank and the low ten the record;
 * selectBank swaps the shared recordSizes, recordTypes and bankData before record reads. Sprites,
 * images, strings, glyph fonts and packed animations are built from those records. A tile map with
 * sorted sprites is drawn into a wrap-around backbuffer that paintScrolled refreshes only where
 * scrolling exposed new area.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class TiledGameCanvas extends GameCanvas implements Runnable {
    /**
     * Start time of the previous frame as read from System.currentTimeMillis; run subtracts it
     * from the next frame's time to get the elapsed milliseconds.
     */
    private long lastFrameTime;

    // reference to the MIDlet application object
    public MIDlet midlet;
    /**
     * Optional task run on the game thread right after each updateGame call; null skips it.
     */
    public Runnable frameTask;

    // have the settings been read with persistSettings(false)?
    private boolean settingsLoaded;

    // persistent user settings
    public boolean soundEnabled;
    private boolean vibrateEnabled;
    /**
     * Like soundEnabled, both are loaded and saved by persistSettings as one byte each, any
     * nonzero byte reading as true.
     */
    private boolean lightEnabled;

    // which bank file is currently loaded
    private int loadedBank;

    // for each record of the selected bank datafile, its uncompressed size
    private int[] recordSizes;
    // resource types
    public byte[] recordTypes;
    // record data for the selected bank datafile
    private byte[] bankData;
    // order in which the flipped sprite variants are built
    private static final byte[] variantOrder = { 1, 3, 2, 0 };

    // cached versions of the previous fields, keyed by bank number
    private Hashtable sizesCache = new Hashtable(); // Hashtable< Integer, int[   ] > recordSizes cache
    private Hashtable dataCache = new Hashtable(); // Hashtable< Integer, byte[  ] > bankData cache
    private Hashtable typesCache = new Hashtable(); // Hashtable< Integer, byte[  ] > recordTypes cache

    // byte array that holds all string data
    private byte[] stringBytes;
    // offsets for each string
    private short[] stringOffsets;

    // TileSprite objects that comprise a custom typeface
    private TileSprite[] charGlyphs;
    // convenient character buffer
    private char[] charBuffer;
    // the default font to use when a custom one is not defined
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // Graphics object of the backbuffer
    private Graphics bufferGraphics;
    // the backbuffer dimensions
    private int bufferWidth;
    private int bufferHeight;

    // how much the backbuffer is scrolled by
    private int offsetX;
    /**
     * Together these hold the world coordinate of the view's top-left corner: setScroll stores the
     * negated arguments and paintScrolled clamps them into the map while drawing.
     */
    private int offsetY;

    // how many sprites are being drawn on the backbuffer
    private int spriteCount;
    // the TileSprite objects that the sprites were created from
    private TileSprite[] spriteImages;
    // x, y coordinates for each sprite
    private short[] spriteX;
    /**
     * spriteX, spriteY and spriteFrame are indexed in the order sprites were added, the same index
     * that sits in the low 16 bits of each sort key; positions are narrowed to short and frames to
     * byte.
     */
    private short[] spriteY;
    // current frame being drawn for each sprite
    private byte[] spriteFrame;
    // array of sort keys used for sorting and clipping
    private int[] spriteSortKeys;
    // dimension of the largest sprite along the sort axis
    private int maxSpriteSize;
    // indicates if the sprites must be resorted
    private boolean sortDirty;
    /**
     * Chosen by resetSprites: true when the map is taller than it is wide in pixels, so sprites
     * are keyed on spriteBottom, otherwise on spriteRight.
     */
    private boolean sortByY;
    // during rendering, sprites visible within the redrawn rectangle
    // are collected into this array and sorted into the correct draw order
    private int[] visibleSprites;

    // tile map data
    private Image tileImage;
    private int[] tileSrcX;
    private int[] tileSrcY;
    /**
     * tileSrcX and tileSrcY give each tile's pixel origin inside tileImage; tileMap holds one
     * entry per map cell in row-major order, where 0 draws nothing and a value t draws tile t - 1.
     */
    private short[] tileMap;

    // dimension of one map tile
    public int tileWidth;
    public int tileHeight;

    // dimensions of the map
    public int mapColumns;
    public int mapRows;

    // how much the backbuffer was scrolled by the last time
    // paintScrolled() was called
    private int scrollAnchorX;
    /**
     * World coordinates that the backbuffer contents currently match; updateScroll compares them
     * with offsetX and offsetY to find newly exposed strips, and moves them a whole buffer away to
     * force a full redraw.
     */
    private int scrollAnchorY;

    // dedicated screen backbuffer used for fast tile rendering
    private Image backBuffer;

    // indicates if the whole backbuffer must be redrawn
    private boolean tilesDirty;

    // how much the current animation moved on the X and Y axis during the last step
    public int deltaX;
    /**
     * Set by advanceAnimation to how far the animation's offset moved in that call, and zeroed
     * when the animation has no loops left.
     */
    public int deltaY;

    // pack of attribute arrays for each active animation instance
    //
    // layout (8 short elements per active animation)
    //  i+0 = time
    //  i+1 = current step index
    //  i+2 = remaining loops
    //  i+3 = current dx
    //  i+4 = current dy
    //  i+5 = current sequence
    //  i+6 = pointer to the frame in frameData[]
    //  i+7 = index of animation in animIds[] array
    public short[] animState;

    // IDs (resource numbers) of each loaded animation
    public short[] animIds;

    // for each loaded animation, the index of its first frame in frameOffsets[]
    public short[] animRecordBase;

    // for each loaded animation, the index of its first sequence in seqOffsets[]
    public short[] animSeqBase;

    // number of loaded animations
    public int animCount;

    // offsets of every loaded frame inside frameData[]
    public short[] frameOffsets;
    public int frameCount;

    // offsets of every loaded sequence inside seqData[]
    public short[] seqOffsets;
    public int seqCount;

    // packed frames: loop count, step count, then 5 bytes per step
    // (duration index, dx, dy, flags, sequence index)
    public byte[] frameData;
    /**
     * Used lengths of frameData and seqData; the arrays are grown with spare capacity, so these
     * lengths, not the array lengths, mark where the next loadAnimation appends.
     */
    public int frameDataLength;

    // packed sequences: part count, then 3 bytes per part
    // (sprite index, x offset, y offset)
    public byte[] seqData;
    public int seqDataLength;

    // distinct step durations, referenced by index from frameData[]
    public short[] uniqueValues;
    /**
     * Number of used entries in uniqueValues, which all loaded animations share so equal durations
     * map to the same index.
     */
    public int uniqueCount;

    /**
     * Maps bit positions in the key masks to key codes: recordKey sets bit k when a key code
     * equals keyMap[k]. Entry 0 is never matched and unset entries stay 0.
     */
    private static final byte[] keyMap;

    static {
        keyMap = new byte[32];

        // The indices UP, LEFT, RIGHT, DOWN and FIRE are the Canvas game action constants, so
        // those actions get the bit numbered by their game action value; the other slots use
        // literal indices.
        keyMap[UP] = -1;
        keyMap[LEFT] = -3;
        keyMap[3] = KEY_POUND;
        keyMap[4] = -8;
        keyMap[RIGHT] = -4;
        keyMap[DOWN] = -2;
        keyMap[FIRE] = -5;
        keyMap[9] = -10;
        keyMap[10] = KEY_STAR;

        // Bits 16 to 25 hold the character codes '0' to '9', which are also the Canvas KEY_NUM0 to
        // KEY_NUM9 key codes, so bit 16 + n stands for number key n.
        for (int i = 0; i < 10; i++) {
            keyMap[16 + i] = (byte) ('0' + i);
        }

        keyMap[27] = -6;
        keyMap[29] = -7;
    }

    // keys pressed during the last update or still held
    public volatile int keyState;
    // keys pressed since the previous update
    public volatile int pressedKeys;
    // key presses being collected
    private volatile int pressedMask;
    // keys being held down
    private volatile int heldMask;
    // key releases being collected
    private volatile int releasedMask;

    // milliseconds of game time for the current update
    public int frameTime = 10;
    // minimum time per frame
    public int targetFrameTime = 10;
    // upper bound of frameTime
    public int maxFrameTime = 100;

    // set after the canvas was hidden, so the next frame does not
    // account for the time spent in the background
    private boolean resumed;

    // the screen size where the game scene takes place
    private int screenWidth;
    /**
     * Size of the scene area, limited by setScreenSize to at most 176 by 208; paintFrame clips to
     * it after translating.
     */
    private int screenHeight;
    // the pixel offset that centers the scene on the 176x208 canvas
    private int letterboxX;
    /**
     * Left and top margins, rounded down, so an odd amount of spare space puts the extra pixel in
     * the right or bottom bar.
     */
    private int letterboxY;
    // true during a frame that follows a repaint request
    public boolean letterboxDirty;

    // indicates that the whole screen, letterbox included, should be redrawn
    private boolean repaintRequested;
    // indicates whether the thread has been created or not
    private boolean threadStarted;
    // indicates whether the game is running or not
    private boolean running;
    // when this is set to true, the game loop ends and the MIDlet terminates
    private boolean exitRequested;

    /**
     * performs the game logic. This is called before renderFrame().
     */
    public abstract void updateGame();

    /**
     * draws the contents of the game screen.
     * 
     * @param graphics Graphics object.
     */
    public abstract void renderFrame(Graphics graphics);

    /**
     * read bytes from a RecordStore
     * 
     * @param storeId store ID number.
     * @return byte array if the store was successfully read, null otherwise.
     */
    public static byte[] readStore(int storeId) {
        // The store name is the decimal form of storeId; records 1..n are concatenated in order,
        // which matches how writeStore splits data. Any failure, a missing store included, yields
        // null.
        RecordStore rs = null;
        byte[] bytes = null;

        try {
            rs = RecordStore.openRecordStore(String.valueOf(storeId), false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int recordCount = rs.getNumRecords();
            for (int i = 1; i <= recordCount; i++) {
                baos.write(rs.getRecord(i));
            }

            rs.closeRecordStore();
            // Clearing rs marks the store as closed so the cleanup below skips it; after an
            // exception rs stays set and is closed there.
            rs = null;

            bytes = baos.toByteArray();
        } catch (Throwable t) {
            bytes = null;
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        return bytes;
    }

    /**
     * write bytes to a RecordStore
     * 
     * @param storeId store ID number.
     * @param bytes the data to be written.
     * @return true if successful, false otherwise.
     */
    public static boolean writeStore(int storeId, byte[] bytes) {
        // The old store is deleted first, a failure such as a missing store being ignored, so a
        // null array only removes the store and still returns true.
        boolean success = true;
        String storeName = String.valueOf(storeId);

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Throwable t) {
        }

        if (bytes != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);

                final int maxRecordSize = 768 * 1024;
                int offset = 0;
                int bytesLeft = bytes.length;
                // Ceiling division: 1,000,000 bytes with 786,432-byte chunks gives two records of
                // 786,432 and 213,568 bytes. An empty array creates a store with no records, which
                // readStore reads back as an empty array.
                int recordCount = (bytesLeft + maxRecordSize - 1) / maxRecordSize;

                for (int i = 1; i <= recordCount; i++) {
                    int chunkLen = bytesLeft > maxRecordSize ? maxRecordSize : bytesLeft;
                    rs.addRecord(bytes, offset, chunkLen);
                    offset += chunkLen;
                    bytesLeft -= chunkLen;
                }
            } catch (Throwable t) {
                success = false;
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Throwable t) {
                }
            }
        }
        return success;
    }

    /**
     * With save true, writes the three flags as one byte each to store -9; otherwise loads them,
     * but only on the first load call for this canvas. Synchronized so a save and a load cannot
     * run at the same time.
     */
    public synchronized final void persistSettings(boolean save) {
        if (save) {
            byte[] settings = new byte[3];

            settings[0] = soundEnabled ? (byte) 1 : (byte) 0;
            settings[1] = vibrateEnabled ? (byte) 1 : (byte) 0;
            settings[2] = lightEnabled ? (byte) 1 : (byte) 0;

            writeStore(-9, settings);
        } else if (!settingsLoaded) {
            settingsLoaded = true;

            byte[] settings = readStore(-9);

            // A missing or malformed store is replaced by three -1 bytes, which are nonzero, so
            // every flag defaults to true and those defaults are saved.
            if (settings == null || settings.length != 3) {
                settings = new byte[] { (byte) -1, (byte) -1, (byte) -1 };
                writeStore(-9, settings);
            }

            soundEnabled = settings[0] != 0;
            vibrateEnabled = settings[1] != 0;
            lightEnabled = settings[2] != 0;
        }
    }

    public final TileSprite[] loadSprites(int spriteId) {
        return loadSpritesWithPalette(spriteId, null);
    }

    /**
     * Reads a sprite set record: the index of a PNG record, a skipped byte, a size, option flags,
     * the sprite count and packed per-sprite fields. Builds one Image from the PNG record,
     * recolored by palette if given, plus up to three flipped variants, then one TileSprite per
     * sprite sharing those images. Any failure returns null.
     */
    public final TileSprite[] loadSpritesWithPalette(int spriteId, byte[] palette) {
        try {
            TileSprite[] sprites;

            DataInputStream src = openStream(spriteId);

            char imageRecord = src.readChar();
            src.readByte();
            int dataSize = src.readShort();
            // dataSize also counts the two chars packFlags and spriteCount read next, hence the 4
            // subtracted to get the number of packed field bytes.
            int packedDataLength = dataSize - 4;
            char packFlags = src.readChar();
            char spriteCount = src.readChar();

            byte[] packedSpriteData = new byte[packedDataLength];
            src.readFully(packedSpriteData);

            // a cleared bit in packFlags marks the option as set
            boolean[] options = new boolean[16];
            int widthOption = 5;

            for (int k = 0; k < 16; k++) {
                options[k] = 0 == ((packFlags >> k) & 1);
            }

            // byte width (0, 1 or 2) of each of the 10 sprite fields
            byte[] fieldWidths = new byte[10];

            // Options 0 to 2 each enable a group of fields (2, 4 and 4 of the 10); every field of
            // an enabled group takes the next option from 5 upward, set meaning 2 bytes and clear
            // 1 byte. Example: options 0, 5 and 6 set give fields 0 and 1 two bytes each and the
            // other eight width 0.
            int widthIdx = 0;
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < (k == 0 ? 2 : 4); l++) {
                    fieldWidths[widthIdx++] = options[k] ? (byte) (options[widthOption++] ? 2 : 1) : 0;
                }
            }

            // imageRecord indexes the bank that openStream selected for spriteId, so the sprite
            // record and its PNG record must be in the same bank.
            byte[] data = bankData;
            int offset = recordOffset(imageRecord);
            int size = recordSizes[imageRecord];

            // swapRange is its own inverse: this call puts the palette bytes into the PNG, and the
            // call after the images are built puts the original bytes back into both bankData and
            // palette.
            swapRange(data, offset, palette);

            // A variant's value-2 bit reverses the bytes inside every scanline and its value-1 bit
            // reverses the order of scanlines; options 3 and 4 enable them. Each variant image has
            // 8 bytes stored after the PNG, so 0, 8, 8 or 24 bytes are cut from the size for
            // variants values 0 to 3.
            int variants = (options[3] ? 2 : 0) + (options[4] ? 1 : 0);

            // each flipped variant keeps 8 bytes past the end of the image
            size -= (variants == 2 ? 1 : variants) << 3;

            Image image = Image.createImage(data, offset, size);
            Image[] frames = {
                    image,
                    image,
                    image
            };

            if (variants > 0) {
                // Walks the PNG layout: 16 bytes of signature, IHDR length and type, then width
                // and height, then the other 5 IHDR bytes and the 4-byte CRC, then the length of
                // the following chunk.
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(data, offset, recordSizes[imageRecord]));
                header.skip(16);

                int width = header.readInt();
                int height = header.readInt();

                header.skip(9);

                // offset + 37 is the type field of the chunk after IHDR; adding its data length
                // and 12 (its type, its CRC and the next length field) lands on the type field of
                // the chunk after it.
                int j = offset + 37 + header.readInt();

                j += 12;

                // skip a one-byte tRNS chunk if present
                if (data[j] == 't') {
                    // 13 bytes cover the tRNS type, one data byte, its CRC and the next chunk's
                    // length, so j again points at a chunk type.
                    j += 13;
                }

                // pixel data starts past the IDAT type and the zlib header
                int pixelStart = j + 6;
                byte flipped = 0;
                int storedOffset = 0;
                // Rows are handled as width bytes, one byte per pixel, each preceded by a filter
                // byte; the flips below treat a row as contiguous, so each row must lie inside one
                // stored deflate block.
                byte[] scanBuffer = new byte[width];
                byte[] savedBytes = new byte[8];

                // flipped tracks the orientation the pixel data currently has, so each step
                // applies only the flips whose bit differs. With variants 3 the order 1, 3, 2, 0
                // needs one operation per step: reverse rows, reverse bytes, reverse rows back,
                // reverse bytes back, ending unflipped.
                for (int k = 0; k < 4; k++) {
                    byte variant = variantOrder[k];

                    // A variant is built only when all its bits are enabled; variant 0 always
                    // runs, last, to undo the flips.
                    if (variant <= variants && (variant & variants) != 0 || variant == 0) {
                        // reverse the bytes of each scanline
                        if ((flipped & 2) != (variant & 2)) {
                            for (int y = 0; y < height; y++) {
                                int pa = scanlineOffset(data, pixelStart, y, width);
                                int pb = pa + width - 1;

                                for (int x = 0; x < width >>> 1; x++) {
                                    byte tmp = data[pa + x];
                                    data[pa + x] = data[pb - x];
                                    data[pb - x] = tmp;
                                }
                            }
                        }

                        // reverse the order of the scanlines
                        if ((flipped & 1) != (variant & 1)) {
                            for (int x = 0; x < height >>> 1; x++) {
                                int pa = scanlineOffset(data, pixelStart, x, width);
                                int pb = scanlineOffset(data, pixelStart, height - 1 - x, width);

                                System.arraycopy(data, pa, scanBuffer, 0, width);
                                System.arraycopy(data, pb, data, pa, width);
                                System.arraycopy(scanBuffer, 0, data, pb, width);
                            }
                        }

                        // Leaves before any checksum bytes are touched, the pixels being back in
                        // their stored orientation.
                        if (variant == 0) {
                            break;
                        }

                        // the 8 bytes before the IEND chunk are replaced with the variant's stored values
                        if (storedOffset == 0) {
                            System.arraycopy(data, offset + size - 20, savedBytes, 0, 8);
                        }

                        // Each variant's replacement bytes follow the PNG in the order variants
                        // are built, at size + 0, 8 and 16.
                        System.arraycopy(data, offset + size + storedOffset, data, offset + size - 20, 8);

                        // frames[0..2] hold variants 1..3; slots of disabled variants keep the
                        // unflipped image.
                        frames[variant - 1] = Image.createImage(data, offset, size);

                        flipped = variant;
                        storedOffset += 8;
                    }
                }

                System.arraycopy(savedBytes, 0, data, offset + size - 20, 8);
            }

            swapRange(data, offset, palette);

            // Packed fields are stored column by column: for each field, every sprite's value in
            // turn, 1 or 2 bytes each, and width-0 fields take no bytes and read as 0. Sprite k
            // reads at packOffs + k * width, then packOffs moves to the next column; with 3
            // sprites and 2-byte fields, sprite 1 reads bytes 2 and 3 and the next column starts
            // at 6.
            short[] fields = new short[10];
            sprites = new TileSprite[spriteCount];

            for (int k = 0; k < sprites.length; k++) {
                sprites[k] = new TileSprite(image);

                // Every sprite of the set shares this frames array and its images.
                sprites[k].frames = frames;

                int packOffs = 0;

                for (int field = 0; field < fields.length; field++) {
                    int value = 0;
                    int shift = fieldWidths[field] - 1;

                    if (shift >= 0) {
                        int dataOffset = packOffs + (k << shift);

                        if (shift == 0) {
                            value = packedSpriteData[dataOffset];

                            // One-byte values of fields 0, 1, 6 and 7 keep their sign; other
                            // one-byte values are unsigned, and two-byte values are read
                            // big-endian and unsigned before being narrowed to short.
                            if (field > 1 && field != 6 && field != 7) {
                                value &= 0xFF;
                            }
                        } else {
                            value = ((packedSpriteData[dataOffset] & 0xFF) << 8) | (packedSpriteData[dataOffset + 1] & 0xFF);
                        }

                        packOffs = dataOffset + ((sprites.length - k) << shift);
                    }

                    fields[field] = (short) value;
                }

                sprites[k].setData(fields);
            }
            return sprites;
        } catch (Throwable t) {
            return null;
        }
    }

    // offset of the first pixel byte of a scanline inside stored (uncompressed)
    // deflate blocks, each scanline being preceded by its filter byte
    private static int scanlineOffset(byte[] data, int pos, int row, int rowLength) {
        // Finds a row's first pixel byte in a zlib stream made of stored deflate blocks, each with
        // a 5-byte header whose bytes 1 and 2 hold the little-endian block length. Row r starts r
        // * (rowLength + 1) bytes into the uncompressed data; whole blocks are skipped until the
        // remainder falls inside one, and 1 more skips the filter byte. Example: rowLength 10, row
        // 3 and a first block of 100 bytes give pos + 5 + 34.
        int remaining = row * (rowLength + 1);
        int blockLength = 0;

        do {
            remaining -= blockLength;
            pos += blockLength + 5;
            blockLength = ((data[pos - 3] & 0xFF) << 8) + (data[pos - 4] & 0xFF);
        } while (remaining >= blockLength);

        return pos + (remaining + 1);
    }

    public final Image loadImage(int imageId) {
        return loadImageWithPalette(imageId, null);
    }

    public final Image loadImageWithPalette(int imageId, byte[] palette) {
        // The upper bits of imageId choose the bank; a non-null palette is swapped in only while
        // the record is decoded, leaving bankData and the caller's palette array as they were.
        selectBank(imageId);

        imageId &= 0x3FF;

        byte[] data = bankData;
        int offset = recordOffset(imageId);

        swapRange(data, offset, palette);

        Image image = Image.createImage(data, offset, recordSizes[imageId]);

        swapRange(data, offset, palette);

        return image;
    }

    // exchanges the given bytes with the palette entries of the PNG record at offset
    private static void swapRange(byte[] data, int offset, byte[] palette) {
        // Exchanges palette.length bytes starting 41 bytes into the record, which is where the
        // palette entries sit when the chunk after IHDR is PLTE. Running it twice with the same
        // array restores both arrays; a null palette does nothing.
        if (palette != null) {
            int srcIdx = palette.length - 1;
            int dstIdx = offset + srcIdx + 41;

            while (srcIdx >= 0) {
                byte tmp = data[dstIdx];
                data[dstIdx--] = palette[srcIdx];
                palette[srcIdx--] = tmp;
            }
        }
    }

    public final byte[] readBytes(int recordId) {
        selectBank(recordId);

        recordId &= 0x3FF;

        // Returns a fresh copy of the record, so the caller may change it without touching the
        // bank.
        byte[] uncompressed = new byte[recordSizes[recordId]];
        System.arraycopy(bankData, recordOffset(recordId), uncompressed, 0, uncompressed.length);

        return uncompressed;
    }

    public final DataInputStream openStream(int recordId) {
        selectBank(recordId);

        recordId &= 0x3FF;

        return new DataInputStream(new ByteArrayInputStream(bankData, recordOffset(recordId), recordSizes[recordId]));
    }

    /**
     * Records lie back to back after loadBank, so a record starts at the sum of all earlier sizes:
     * record 3 starts after sizes 0, 1 and 2. The cost grows with the record index.
     */
    private int recordOffset(int recordId) {
        int offset = 0;

        while (--recordId >= 0) {
            offset += recordSizes[recordId];
        }

        return offset;
    }

    /**
     * Bank 0 (ids below 1024) keeps whatever bank is loaded. A positive bank is taken from the
     * caches or read from the resource named "/" plus its number and then cached; a negative one
     * clears the bank. Load failures are swallowed and whatever arrays loadBank left are cached
     * under that bank.
     */
    private void selectBank(int recordId) {
        int bankId = recordId >> 10;

        if (bankId != 0 && bankId != loadedBank) {
            if (bankId > 0) {
                Integer id = new Integer(bankId);

                if (sizesCache.containsKey(id)) {
                    recordSizes = (int[]) sizesCache.get(id);
                    bankData = (byte[]) dataCache.get(id);
                    recordTypes = (byte[]) typesCache.get(id);
                } else {
                    try {
                        DataInputStream src = new DataInputStream("".getClass().getResourceAsStream("/" + bankId));
                        loadBank(src);

                        src.close();
                    } catch (Throwable t) {
                    }

                    sizesCache.put(id, recordSizes);
                    dataCache.put(id, bankData);
                    typesCache.put(id, recordTypes);
                }
            } else {
                loadBank((DataInputStream) null);
            }

            // Written after loadBank, which itself sets 0 or -1, so the requested bank number is
            // what remains.
            loadedBank = bankId;
        }
    }

    /**
     * Bank layout: a flag byte whose bit 0 selects 4-byte instead of 2-byte sizes, a record count,
     * big-endian record sizes, one type byte per record, the total unpacked length, then the
     * packed records. These are read into the tail of bankData and unpacked forwards from index 0.
     * Returns false for a null stream or any read failure, leaving the fields cleared or partly
     * filled.
     */
    public final boolean loadBank(DataInputStream src) {
        try {
            recordSizes = null;
            recordTypes = null;
            bankData = null;

            if (src == null) {
                loadedBank = -1;

                return false;
            }

            loadedBank = 0;

            int wideSizes = src.read() & 1;

            int sizeUnit = (1 + wideSizes) << 1;
            char recordCount = src.readChar();

            // load sizes of each record (each size takes 2 or 4 bytes)
            byte[] bytes = new byte[sizeUnit * recordCount];
            src.readFully(bytes);

            recordSizes = new int[recordCount];

            int bsIdx = 0;
            int totalRecordSize = 0;

            for (int k = 0; k < recordSizes.length; k++) {
                for (int l = sizeUnit - 1; l >= 0; l--) {
                    recordSizes[k] |= (0xFF & bytes[bsIdx++]) << (l << 3);
                }

                totalRecordSize += recordSizes[k];
            }

            recordTypes = new byte[recordCount];

            src.readFully(recordTypes);

            // load the whole byte mass at the end of the buffer
            bankData = new byte[src.readInt()];
            // When no record needs expanding, the total length equals the packed size,
            // unpackOffset is 0 and the loop below ends at once.
            int unpackOffset = bankData.length - totalRecordSize;
            int index = 0;

            src.readFully(bankData, unpackOffset, totalRecordSize);

            // unpack bank records towards the start of the buffer
            int k = 0;
            int recordSize;

            // Stops once the write position has caught up with the read position, since the
            // remaining records then already sit in place.
            for (; k < recordCount && unpackOffset != index; unpackOffset += recordSize, k++) {
                recordSize = recordSizes[k];

                // Type -10 records are rebuilt by a fixed program of 19 three-bit opcodes read
                // from the 64-bit constant, from shift 54 down to 0, each appending bytes from the
                // record, from the length-prefixed runs of the pngPieces table, or from a loaded
                // value. The record is then marked -3 and its size set to the rebuilt length, so
                // recordOffset sees the expanded record.
                if (recordTypes[k] == -10) {
                    String pngPieces = "\20\212QOH\16\13\33\13\1\1\1\16JIES\5\11\4\1\1\1\4QMUF\r\1\1\1\2uSOT\1A\347\331g\4JEBU\14\1\1\1\1JFOE\257Ca\203";

                    DataInputStream packed = new DataInputStream(new ByteArrayInputStream(bankData, unpackOffset, recordSize));

                    int start = index;
                    int flags = packed.read();
                    int piece = 0;
                    int value = 0;

                    for (int shift = 54; shift >= 0; shift -= 3) {
                        int op = 7 & (int) (95316300146269725L >> shift);

                        // Opcodes 0 and 1 load a 4-byte value without writing; 2 loads a char and
                        // falls into 3, which writes the value as 4 big-endian bytes; 4 skips the
                        // next 14 table chars unless the record's first byte has bit value 4 set,
                        // when it falls into 5, which copies one table run with each char minus 1;
                        // 6 and 7 copy value bytes straight from the record.
                        switch (op) {
                            case 0:
                            case 1:
                                value = packed.readInt();

                                break;

                            case 2:
                                value = packed.readChar();
                            case 3:
                                for (int unpackShift = 24; unpackShift >= 0; unpackShift -= 8) {
                                    bankData[index++] = (byte) (value >> unpackShift);
                                }

                                break;

                            case 4:
                                if ((flags & 4) == 0) {
                                    piece += 14;
                                    break;
                                }

                            case 5:
                                for (int j = pngPieces.charAt(piece++); j > 0; j--) {
                                    bankData[index++] = (byte) (pngPieces.charAt(piece++) - 1);
                                }

                                break;

                            default:
                                packed.read(bankData, index, value);

                                index += value;

                                break;
                        }
                    }

                    // Record bytes left after the program are appended unchanged.
                    int extra = packed.available();

                    if (extra > 0) {
                        index += packed.read(bankData, index, extra);
                    }

                    recordSizes[k] = index - start;
                    recordTypes[k] = -3;
                } else {
                    // Other records just move down to the write position; System.arraycopy handles
                    // the overlapping ranges.
                    System.arraycopy(bankData, unpackOffset, bankData, index, recordSize);
                    index += recordSize;
                }
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public final String getString(int stringIndex) {
        short stringOffset = stringOffsets[stringIndex];

        try {
            // String i spans stringOffsets[i] up to stringOffsets[i + 1] in stringBytes and is
            // decoded as UTF-8; a decoding failure returns null.
            return new String(stringBytes, stringOffset, stringOffsets[stringIndex + 1] - stringOffset, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    public final void loadStrings(int stringRes) {
        // Record layout: a short string count, then each string as a short byte length followed by
        // its bytes. stringBytes is the record size minus the count and length fields, two bytes
        // each: 3 strings in a 40-byte record leave 32 bytes. Passing -1 drops the strings; read
        // failures are swallowed and keep what was read so far.
        if (stringRes == -1) {
            stringBytes = null;
            stringOffsets = null;

            return;
        }

        try {
            DataInputStream src = openStream(stringRes);

            stringOffsets = new short[src.readShort() + 1];
            stringBytes = new byte[recordSizes[stringRes & 0x3FF] - (stringOffsets.length << 1)];

            short position = 0;

            int s;

            for (s = 0; s < stringOffsets.length - 1; s++) {
                stringOffsets[s] = position;

                short strLength = src.readShort();

                if (strLength > 0) {
                    src.readFully(stringBytes, position, strLength);
                }

                position += strLength;
            }

            // The closing offset gives the last string its end, so there are count + 1 offsets.
            stringOffsets[s] = position;
        } catch (Throwable t) {
        }
    }

    public final void setGlyphs(TileSprite[] glyphs) {
        // Glyphs 0, 1 and 2 also carry font-wide values in metric: the font height, the baseline
        // distance used for BASELINE anchors, and the advance used for characters with no glyph.
        charGlyphs = glyphs;

        // a 255 marker in glyph 3 means the character codes are still stored as deltas
        // in the offset fields; decode them once and move the real offsets into place
        if (charGlyphs != null && glyphs[3].metric == 255) {
            // Clearing the marker makes the decoding below run only once per glyph array.
            glyphs[3].metric = 0;

            short charCode = 0;

            for (int k = 0; k < glyphs.length; k++) {
                TileSprite glyph = glyphs[k];

                // Codes are running sums of 16-bit deltas, the high byte in offsetX and the low
                // byte in offsetY: deltas 65 and 1 give codes 65 and 66. Positive deltas keep
                // originX ascending, which the binary search in findGlyph needs.
                charCode += (glyph.offsetX << 8) + (glyph.offsetY & 0xFF);

                glyph.offsetX = glyph.originX;
                glyph.offsetY = glyph.originY;
                glyph.originX = charCode;
            }
        }
    }

    private void ensureCharBuffer(int sz) {
        // The buffer only grows and is shared by the measure and draw methods, each filling it
        // before use.
        if (charBuffer == null || charBuffer.length < sz) {
            charBuffer = new char[sz];
        }
    }

    public final int measureString(String str) {
        return measureSubstring(str, 0, str.length());
    }

    public final int measureSubstring(String str, int offset, int limit) {
        ensureCharBuffer(limit);

        for (int i = 0; i < limit; i++) {
            charBuffer[i] = str.charAt(offset + i);
        }

        return measureChars(charBuffer, 0, limit);
    }

    public final int measureChar(char ch) {
        ensureCharBuffer(1);

        charBuffer[0] = ch;

        return measureChars(charBuffer, 0, 1);
    }

    public final int measureChars(char[] ch, int offset, int limit) {
        // With a glyph font, sums each glyph's extentX and uses glyph 2's metric for characters
        // without a glyph; otherwise asks the system font. Zero characters give 0 in both cases.
        if (charGlyphs != null) {
            int r = offset + limit;
            int w = 0;

            while (offset < r) {
                TileSprite glyph = findGlyph(ch[offset++]);

                w += glyph != null ? glyph.extentX : charGlyphs[2].metric;
            }

            return w;
        } else if (limit == 0) {
            return 0;
        }

        return font.charsWidth(ch, offset, limit);
    }

    private TileSprite findGlyph(char ch) {
        // Binary search on originX, which setGlyphs turns into the character code, so glyphs must
        // be in ascending code order. Returns null when no glyph has that code.
        int lmin = 0;
        int lmax = charGlyphs.length - 1;

        while (lmin <= lmax) {
            int lmid = (lmin + lmax) >> 1;
            short code;

            if ((code = charGlyphs[lmid].originX) < ch) {
                lmin = lmid + 1;
            } else if (code <= ch) {
                return charGlyphs[lmid];
            } else {
                lmax = lmid - 1;
            }
        }

        return null;
    }

    public final int getFontHeight() {
        if (charGlyphs != null) {
            return charGlyphs[0].metric;
        }

        return font.getHeight();
    }

    public final void drawString(Graphics g, String str, int x, int y, int flags) {
        drawSubstring(g, str, 0, str.length(), x, y, flags);
    }

    public final void drawSubstring(Graphics g, String str, int offset, int limit, int x, int y, int flags) {
        ensureCharBuffer(limit);

        for (int i = 0; i < limit; i++) {
            charBuffer[i] = str.charAt(offset + i);
        }

        drawChars(g, charBuffer, 0, limit, x, y, flags);
    }

    public final void drawChars(Graphics g, char[] ch, int offset, int limit, int x, int y, int flags) {
        if (charGlyphs != null) {
            // Only BASELINE and BOTTOM adjust y and only HCENTER and RIGHT adjust x; other anchor
            // bits have no effect with a glyph font.
            if (flags != 0) {
                if ((flags & Graphics.BASELINE) != 0) {
                    y -= charGlyphs[1].metric;
                } else if ((flags & Graphics.BOTTOM) != 0) {
                    y -= charGlyphs[0].metric;
                }

                if ((flags & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                    // HCENTER is 1 and RIGHT is 8 in Graphics, so flags & HCENTER shifts the width
                    // right by 1 when centering and by 0 for right alignment: a 40-pixel string
                    // moves left by 20 or by 40.
                    x -= measureChars(ch, offset, limit) >> (flags & Graphics.HCENTER);
                }
            }

            int end = offset + limit;

            while (offset < end) {
                TileSprite img;

                if ((img = findGlyph(ch[offset++])) != null) {
                    // Glyphs are drawn with frame 0 and advance by their extentX; missing
                    // characters only advance by glyph 2's metric.
                    img.draw(g, x, y, 0);

                    x += img.extentX;
                } else {
                    x += charGlyphs[2].metric;
                }
            }
        } else if (limit != 0) {
            // Without a glyph font the anchor flags go unchanged to Graphics.drawChars.
            g.setFont(font);

            g.drawChars(ch, offset, limit, x, y, flags);
        }
    }

    public static void drawImageRegion(Image img, int x_src, int y_src, int width, int height, Graphics g, int x_dest,
            int y_dest) {
        g.drawRegion(img, x_src, y_src, width, height, Sprite.TRANS_NONE, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    public final void resetSprites(int maxSprites) {
        // Drops all sprites and, for a positive maxSprites, allocates room for exactly that many;
        // adding more throws. The sort axis comes from the current map size, so the map should be
        // set up first. sortDirty is set only here, so renderSprites sorts the keys once after
        // each reset.
        spriteCount = 0;
        spriteImages = null;
        spriteX = null;
        spriteY = null;
        spriteFrame = null;
        spriteSortKeys = null;

        maxSpriteSize = 0;
        sortDirty = true;
        visibleSprites = null;

        if (maxSprites > 0) {
            // Example: 20 by 30 tiles of 16 pixels make a map 320 wide and 480 tall, so sprites
            // are keyed on spriteBottom.
            sortByY = (mapRows * tileHeight) > (mapColumns * tileWidth);
            spriteImages = new TileSprite[maxSprites];

            spriteX = new short[maxSprites];
            spriteY = new short[maxSprites];
            spriteFrame = new byte[maxSprites];

            spriteSortKeys = new int[maxSprites];
            visibleSprites = new int[maxSprites];
        }
    }

    public final void addSprite(TileSprite sprite, int x, int y, int frame) {
        spriteImages[spriteCount] = sprite;

        spriteX[spriteCount] = (short) x;
        spriteY[spriteCount] = (short) y;
        spriteFrame[spriteCount] = (byte) frame;

        // The key puts the position on the sort axis in the upper 16 bits and the sprite index in
        // the lower 16, so sorting keys orders sprites by position and & 0xFFFF recovers the
        // index. maxSpriteSize tracks the largest extent on that axis for the search margin in
        // renderSprites.
        int sortPos = sortByY ? spriteBottom(spriteCount) : spriteRight(spriteCount);

        spriteSortKeys[spriteCount] = (sortPos << 16) | spriteCount;

        maxSpriteSize = Math.max(maxSpriteSize, sortByY ? spriteImages[spriteCount].height : spriteImages[spriteCount].width);

        spriteCount++;
    }

    private int spriteRight(int index) {
        // x plus the frame's x offset; renderSprites uses it as the left edge of the sprite's box.
        return spriteX[index] + spriteImages[index].getOffsetX(spriteFrame[index]);
    }

    private int spriteBottom(int index) {
        return spriteY[index] + spriteImages[index].getOffsetY(spriteFrame[index]);
    }

    private static int searchSorted(int[] k, int kMax, int key) {
        // Binary search over k[0..kMax]: returns the index of key when present, otherwise the
        // index of the first larger element, which is kMax + 1 when none is larger.
        int kMin = 0;

        while (kMin <= kMax) {
            int kMid = (kMin + kMax) >> 1;
            int kValue;

            if ((kValue = k[kMid]) < key) {
                kMin = kMid + 1;
            } else if (kValue <= key) {
                return kMid;
            } else {
                kMax = kMid - 1;
            }
        }

        return kMax + 1;
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive, so rectangles that only touch do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    private void renderSprites(int x, int y, int offsetX, int offsetY, int width, int height) {
        // x and y give the region's world position, offsetX and offsetY where it lies in the
        // backbuffer. Candidates come from the sorted keys, starting maxSpriteSize before the
        // region on the sort axis, since a sprite keyed that far back can still reach into it, and
        // ending at the region's far edge; each is then tested against the region.
        if (sortDirty) {
            sortKeys(spriteSortKeys, spriteCount);

            sortDirty = false;
        }

        int relYMax = sortByY ? y + height : x + width;
        int spr = 0;

        // Example: sorting by y with region y 100, height 50 and maxSpriteSize 32, keys from
        // position 68 up to just below 150 are tested.
        for (int sprY = searchSorted(spriteSortKeys, spriteCount - 1, ((sortByY ? y : x) - maxSpriteSize) << 16);
                sprY < spriteCount && (spriteSortKeys[sprY] >> 16) < relYMax; sprY++) {
            int sprIdx = spriteSortKeys[sprY] & 0xFFFF;

            if (rectsOverlap(spriteRight(sprIdx), spriteBottom(sprIdx), spriteImages[sprIdx].width, spriteImages[sprIdx].height, x, y, width, height)) {
                visibleSprites[spr++] = sprIdx;
            }
        }

        // Subtracting these turns a sprite's world position into backbuffer coordinates.
        int gameOffsX = x - offsetX;
        int gameOffsY = y - offsetY;

        // The visible list holds bare indices, so sorting it restores the order sprites were
        // added, and later additions are drawn over earlier ones.
        sortKeys(visibleSprites, spr);

        int ox = bufferGraphics.getClipX();
        int oy = bufferGraphics.getClipY();
        int ow = bufferGraphics.getClipWidth();
        int oh = bufferGraphics.getClipHeight();
        // Clipping to the region keeps sprites from drawing over backbuffer pixels outside it; the
        // previous clip is restored afterwards.
        bufferGraphics.setClip(offsetX, offsetY, width, height);

        for (int s = 0; s < spr; s++) {
            int index = visibleSprites[s];

            spriteImages[index].draw(bufferGraphics, spriteX[index] - gameOffsX, spriteY[index] - gameOffsY,
                    spriteFrame[index]);
        }

        bufferGraphics.setClip(ox, oy, ow, oh);
    }

    // comb sort
    private static void sortKeys(int[] k, int kMax) {
        // Comb sort over k[0..kMax-1] with a gap that shrinks by 197/256 each pass down to 1: from
        // 10 the gaps are 7, 5, 3, 2, 1. Passes repeat at gap 1 until one makes no swap; counts of
        // 0 and 1 exit after one empty pass.
        int sortStep = kMax;

        kMax--;

        boolean swap;
        do {
            if (sortStep != 1) {
                sortStep = sortStep * 197 >> 8;
            }

            swap = false;

            int kMin = kMax - sortStep;

            // Compares pairs a gap apart, walking down from the top end.
            for (int sprY = kMax; kMin >= 0; sprY--) {
                if (k[kMin] > k[sprY]) {
                    int kValue = k[kMin];

                    k[kMin] = k[sprY];
                    k[sprY] = kValue;

                    swap = true;
                }

                kMin--;
            }
        } while (swap || sortStep > 1);
    }

    private void initTiles(int mapWidth, int mapHeight, Image tileImage, int tileWidth, int tileHeight) {
        // Allocates an all-empty map and resets the scroll; clearing tileSrcX makes setTileImage
        // see no old tiles, so the new map is not cleared again.
        offsetX = offsetY = 0;

        mapColumns = mapWidth;
        mapRows = mapHeight;
        tileMap = new short[mapRows * mapColumns];

        tileSrcX = null;

        setupTileMap(tileImage, tileWidth, tileHeight);
    }

    private boolean setTileImage(Image tileImage, int tileWidth, int tileHeight) {
        // Cuts tileImage into a row-major grid of tiles: a 64 by 32 image with 16-pixel tiles
        // gives 8 tiles, tile 5 at (16, 16). The image size must be a multiple of the tile size,
        // as partial tiles still get an index but no array slot. If the new image has fewer tiles
        // than the old one the whole map is emptied first, so no cell points past the new tables;
        // the return value reports that.
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        int imwth = tileImage.getWidth();
        int imhgt = tileImage.getHeight();
        int oldtiles = tileSrcX == null ? 0 : tileSrcX.length;
        int newTiles = (imwth / this.tileWidth) * (imhgt / this.tileHeight);

        if (oldtiles > newTiles) {
            fillTiles(0, 0, mapColumns, mapRows, 0);
        }

        this.tileImage = tileImage;
        tileSrcX = new int[newTiles];
        tileSrcY = new int[newTiles];

        int tileIndex = 0;

        for (int y = 0; y < imhgt; y += this.tileHeight) {
            for (int x = 0; x < imwth; x += this.tileWidth) {
                tileSrcX[tileIndex] = x;
                tileSrcY[tileIndex] = y;

                tileIndex++;
            }
        }

        return oldtiles > newTiles;
    }

    private boolean setViewSize(int width, int height) {
        // Stores the size clamped at 0; a negative dimension also discards the tile image, tables
        // and map and returns true.
        bufferWidth = Math.max(0, width);
        bufferHeight = Math.max(0, height);

        if (!(width < 0 || height < 0)) {
            return false;
        }

        tileImage = null;
        tileSrcX = null;
        tileSrcY = null;
        tileMap = null;

        return true;
    }

    public final void setScroll(int x, int y) {
        // Stores the negated arguments as the view's world position: setScroll(-100, 0) shows the
        // map from world x 100.
        this.offsetX = -x;
        this.offsetY = -y;
    }

    private void paintTileRegion(int x, int y, int offsetX, int offsetY, int width, int height) {
        // Tiles first, then sprites over the same region so they land on top.
        blitTileRegion(x, y, offsetX, offsetY, width, height);

        renderSprites(x, y, offsetX, offsetY, width, height);
    }

    private void blitTileRegion(int x, int y, int offsetX, int offsetY, int width, int height) {
        // Draws the tiles covering world rectangle (x, y, width, height) into the backbuffer at
        // (offsetX, offsetY), walking from the bottom-right tile to the top-left and trimming the
        // outer tiles: itXE and itYE are cut from the left and top tiles, itXI and itYI from the
        // right and bottom ones. Example with 16-pixel tiles, x 20, width 30: columns 1 to 3 keep
        // 12 + 16 + 2 = 30 pixels.
        int tileXMax = (x + width - 1) / tileWidth;
        int tileXi = x / tileWidth;
        int tileXNum = tileXMax - tileXi;
        int tileYMax = (y + height - 1) / tileHeight;
        int tileYi = y / tileHeight;
        int tileYNum = tileYMax - tileYi;
        int tile = tileXMax + tileYMax * mapColumns;
        int plotX = x % tileWidth;
        int plotY = y % tileHeight;
        int itXE = plotX;
        int itYE = plotY;
        int itXI = -(plotX + width) % tileWidth;

        if (itXI < 0) {
            itXI += tileWidth;
        }

        int itYI = -(plotY + height) % tileHeight;

        if (itYI < 0) {
            itYI += tileHeight;
        }

        // ox and oy start at the backbuffer position of the bottom-right tile's top-left corner.
        int ox = offsetX - plotX + tileWidth * tileXNum;
        int oy = offsetY - plotY + tileHeight * tileYNum;

        for (int ty = tileYNum; ty >= 0; ty--) {
            for (int tx = tileXNum; tx >= 0; tx--) {
                int idxIt = 0;
                int idyIt = 0;
                int idxEnd = 0;
                int idyEnd = 0;
                int t;

                // Cell value 0 is empty and t - 1 selects the tile; cell indices are not
                // range-checked here, so the region must lie inside the map.
                if ((t = tileMap[tile--]) > 0) {
                    t--;

                    if (tx == 0) {
                        idxIt = itXE;
                    }

                    // A single-column region meets both conditions and is trimmed on both sides.
                    if (tx == tileXNum) {
                        idxEnd = itXI;
                    }

                    if (ty == 0) {
                        idyIt = itYE;
                    }

                    if (ty == tileYNum) {
                        idyEnd = itYI;
                    }

                    drawImageRegion(tileImage, tileSrcX[t] + idxIt, tileSrcY[t] + idyIt, tileWidth - idxIt - idxEnd, tileHeight - idyIt - idyEnd, bufferGraphics,
                            ox + idxIt, oy + idyIt);
                }

                ox -= tileWidth;
            }

            // Moves from the leftmost cell of this row to the rightmost cell of the row above, and
            // ox back to the right column.
            tile += 1 + tileXNum - mapColumns;

            ox += tileWidth * (tileXNum + 1);
            oy -= tileHeight;
        }
    }

    public final void setTileImageWithSize(int tilesHorizontally, int tilesVertically, Image tileImage, int tileWidth,
            int tileHeight) {
        // Creates a new empty map of tilesHorizontally by tilesVertically cells using the given
        // tile image and size, and marks it for a full redraw.
        initTiles(tilesHorizontally, tilesVertically, tileImage, tileWidth, tileHeight);
    }

    public final void setupTileMap(Image tileImage, int tileWidth, int tileHeight) {
        // Replaces the tile image but keeps the map, emptying it only when the new image has fewer
        // tiles; the next paintScrolled redraws everything.
        setTileImage(tileImage, tileWidth, tileHeight);

        tilesDirty = true;
    }

    public final void fillTiles(int x, int y, int width, int height, int tile) {
        // Sets a row-major rectangle of cells; tilesDirty is set only if at least one cell is
        // written, and the rectangle must lie inside the map.
        int tileIdx = x + y * mapColumns;

        for (int i = y; i < y + height; i++) {
            for (int l = tileIdx, j = x; j < x + width; l++, j++) {
                tileMap[l] = (short) tile;

                tilesDirty = true;
            }

            tileIdx += mapColumns;
        }
    }

    public final void createBackBuffer(int width, int height) {
        // Replaces the backbuffer with one exactly the view size, reused as a wrap-around cache.
        // With a zero dimension no buffer is made and paintScrolled draws nothing; a negative one
        // also discards the tile data.
        bufferGraphics = null;
        backBuffer = null;

        setViewSize(width, height);

        if (width > 0 && height > 0) {
            backBuffer = Image.createImage(width, height);
            bufferGraphics = backBuffer.getGraphics();

            tilesDirty = true;
        }
    }

    public final void setTile(int x, int y, int tile) {
        tileMap[x + y * mapColumns] = (short) tile;

        // Any cell change makes paintScrolled redraw the whole buffer, not just that cell.
        tilesDirty = true;
    }

    public final void paintScrolled(Graphics g) {
        // Draws the scrolled map to g. A view reaching past the map's edges is rendered from the
        // nearest position inside the map and g is translated by the excess, so content keeps its
        // requested screen position and the area beyond the map is left undrawn. Example: map 320
        // wide, buffer 176, offsetX 200 gives tx 56; world 144 onward is drawn from screen x -56,
        // putting world 200 at 0. Offsets and translation are restored afterwards.
        if (backBuffer == null) {
            return;
        }

        int tx = 0;

        if (offsetX < 0) {
            tx = offsetX;
        } else if ((tx = offsetX + bufferWidth - mapColumns * tileWidth) < 0) {
            tx = 0;
        }

        int ty = 0;

        if (offsetY < 0) {
            ty = offsetY;
        } else if ((ty = offsetY + bufferHeight - mapRows * tileHeight) < 0) {
            ty = 0;
        }

        if (tx != 0 || ty != 0) {
            offsetX -= tx;
            offsetY -= ty;

            g.translate(-tx, -ty);
        }

        updateScroll();
        paintBuffer(g);

        if (tx != 0 || ty != 0) {
            offsetX += tx;
            offsetY += ty;

            g.translate(tx, ty);
        }
    }

    private void paintBuffer(Graphics g) {
        // World point (wx, wy) is cached at (wx mod bufferWidth, wy mod bufferHeight), so the view
        // is drawn in up to four pieces split at the wrap point. Example: width 176 and offsetX
        // 200 put buffer columns 24 to 175 at screen 0 to 151 and columns 0 to 23 after them. The
        // offsets must be non-negative, as the modulo of a negative one is negative.
        int buffX = offsetX % bufferWidth;
        int buffY = offsetY % bufferHeight;
        int h;
        int v;

        if (buffX != 0) {
            if (buffY != 0) {
                // corner
                h = bufferWidth - buffX;
                v = bufferHeight - buffY;

                drawImageRegion(backBuffer, buffX, buffY, h, v, g, 0, 0);
                drawImageRegion(backBuffer, 0, buffY, buffX, v, g, h, 0);
                drawImageRegion(backBuffer, buffX, 0, h, buffY, g, 0, v);
                drawImageRegion(backBuffer, 0, 0, buffX, buffY, g, h, v);
            } else {
                // side
                h = bufferWidth - buffX;

                drawImageRegion(backBuffer, buffX, 0, h, bufferHeight, g, 0, 0);
                drawImageRegion(backBuffer, 0, 0, buffX, bufferHeight, g, h, 0);
            }
        } else if (buffY != 0) {
            // top-bottom
            v = bufferHeight - buffY;

            drawImageRegion(backBuffer, 0, buffY, bufferWidth, v, g, 0, 0);
            drawImageRegion(backBuffer, 0, 0, bufferWidth, buffY, g, 0, v);
        } else {
            // full
            drawImageRegion(backBuffer, 0, 0, bufferWidth, bufferHeight, g, 0, 0);
        }
    }

    private void updateScroll() {
        if (tilesDirty) {
            // redraw the whole screen
            tilesDirty = false;

            // A whole buffer's distance on both axes makes the code below repaint the entire view.
            scrollAnchorX = offsetX - bufferWidth;
            scrollAnchorY = offsetY - bufferHeight;
        }

        if (scrollAnchorX != offsetX || scrollAnchorY != offsetY) {
            // update the region that is being scrolled
            int minX = offsetX;
            int difX = Math.min(bufferWidth, Math.abs(scrollAnchorX - offsetX));

            if (scrollAnchorX < offsetX) {
                minX += bufferWidth - difX;
            }

            scrollAnchorX = offsetX;

            int minY = offsetY;
            int difY = Math.min(bufferHeight, Math.abs(scrollAnchorY - offsetY));

            if (scrollAnchorY < offsetY) {
                minY += bufferHeight - difY;
            }

            scrollAnchorY = offsetY;

            // Both full: one repaint of the view; otherwise a full-height strip and a full-width
            // strip, their shared corner painted twice.
            if (difX == bufferWidth && difY == bufferHeight) {
                repaintRegion(offsetX, offsetY, difX, difY);
            } else {
                if (difX > 0) {
                    repaintRegion(minX, offsetY, difX, bufferHeight);
                }

                if (difY > 0) {
                    repaintRegion(offsetX, minY, bufferWidth, difY);
                }
            }
        }
    }

    private void repaintRegion(int x, int y, int width, int height) {
        // Maps a world rectangle to its place in the wrap-around buffer and splits it where it
        // crosses the buffer's right or bottom edge. Example: width 176, x 340, width 20: bx 164,
        // so 12 columns go to buffer x 164 and the next 8, from world x 352, to buffer x 0. width
        // and height must not exceed the buffer size.
        int bx = x % bufferWidth;
        int by = y % bufferHeight;
        int w;
        int h;

        if ((w = bx + width - bufferWidth) > 0) {
            if ((h = by + height - bufferHeight) > 0) {
                // corner
                width -= w;
                height -= h;

                paintTileRegion(x, y, bx, by, width, height);
                paintTileRegion(x + width, y, 0, by, w, height);
                paintTileRegion(x, y + height, bx, 0, width, h);
                paintTileRegion(x + width, y + height, 0, 0, w, h);
            } else {
                // side
                width -= w;

                paintTileRegion(x, y, bx, by, width, height);
                paintTileRegion(x + width, y, 0, by, w, height);
            }
        } else if ((h = by + height - bufferHeight) > 0) {
            // top-bottom
            height -= h;

            paintTileRegion(x, y, bx, by, width, height);
            paintTileRegion(x, y + height, bx, 0, width, h);
        } else {
            // full
            paintTileRegion(x, y, bx, by, width, height);
        }
    }

    public final void resetAnimations() {
        // Forgets all loaded animations and running slots, so later loads start from empty tables.
        animState = null;

        animIds = null;
        animRecordBase = null;
        animSeqBase = null;
        animCount = 0;

        frameOffsets = null;
        frameCount = 0;
        frameData = null;
        frameDataLength = 0;

        seqOffsets = null;
        seqCount = 0;
        seqData = null;
        seqDataLength = 0;

        uniqueValues = null;
        uniqueCount = 0;
    }

    public final void loadAnimation(int animRes) {
        // Appends one animation resource to the shared tables, recording where its frames and
        // sequences begin so selectAnimFrame can address them relative to this resource. The local
        // frameCount and seqCount shadow the fields and hold this resource's counts, while
        // this.frameCount and this.seqCount are the running totals. Read failures are swallowed.
        try {
            // read in animation resource
            DataInputStream src = openStream(animRes);

            animIds = growShortArray(animIds, animCount + 1);
            animRecordBase = growShortArray(animRecordBase, animCount + 1);
            animSeqBase = growShortArray(animSeqBase, animCount + 1);

            animIds[animCount] = (short) animRes;
            animRecordBase[animCount] = (short) frameCount;
            animSeqBase[animCount++] = (short) seqCount;

            // The top bit of the frame count is masked off; after the counts come the byte sizes
            // of frame and sequence data, and one more char is skipped.
            int frameCount = src.readChar() & 0x7FFF;
            int seqCount = src.readChar();

            frameData = growByteArray(frameData, frameDataLength + src.readChar());
            seqData = growByteArray(seqData, seqDataLength + src.readChar());
            frameOffsets = growShortArray(frameOffsets, this.frameCount + frameCount);
            seqOffsets = growShortArray(seqOffsets, this.seqCount + seqCount);

            src.readChar();

            // read the 11 packed columns
            int stepCount = 0;
            int nxyoffsets = 0;

            byte[][] unpack = new byte[11][];
            boolean deltaCoded;
            int len;
            short delta;

            int animIdx;
            int seqIdx;

            // Columns: 0 loop count and 1 step count per frame; 2 to 6 the five step bytes; 7 part
            // count per sequence; 8 to 10 the three part bytes. Step and part columns take their
            // lengths from the sums of columns 1 and 7, so the columns must be read in this order.
            for (int column = 0; column < unpack.length; column++) {
                // all columns but column 8 are delta coded
                deltaCoded = column != 8;
                len = column > 1 ? stepCount : frameCount;
                len = column > 6 ? seqCount : len;
                len = column > 7 ? nxyoffsets : len;
                byte[] columnData = new byte[len];
                int s16n = 0;

                for (animIdx = 0; animIdx < len; animIdx++) {
                    delta = src.readByte();
                    // Values are running sums of byte deltas, -128 escaping a 16-bit delta: deltas
                    // 5, 2, -128 300 give 5, 7, 307 before narrowing to a byte. Column 8 holds
                    // plain bytes with no escape.
                    if (delta == -128 && deltaCoded) {
                        delta = src.readShort();
                    }

                    int r = s16n + delta;

                    if (deltaCoded) {
                        s16n = r;
                    }

                    if (column == 1) {
                        stepCount += r;
                    }

                    if (column == 7) {
                        nxyoffsets += r;
                    }

                    if (column == 2) {
                        // store durations as indices into uniqueValues[]
                        for (seqIdx = 0; seqIdx < uniqueCount && uniqueValues[seqIdx] != r; seqIdx++) {
                        }

                        if (seqIdx == uniqueCount) {
                            uniqueValues = growShortArray(uniqueValues, uniqueCount + 1);
                            uniqueValues[uniqueCount++] = (short) r;
                        }

                        r = seqIdx;
                    }

                    columnData[animIdx] = (byte) r;
                }

                unpack[column] = columnData;
            }

            // finally, interleave the columns into frameData and seqData
            int offsYN = 0;
            int xydataN = 0;

            // Each frame becomes: loop count, step count, then 5 bytes per step gathered across
            // columns 2 to 6 at the shared step cursor offsYN.
            for (int s16n = 0; s16n < frameCount; s16n++) {
                frameOffsets[this.frameCount++] = (short) frameDataLength;

                // number of steps
                animIdx = unpack[1][s16n] & 0xFF;

                frameData[frameDataLength++] = unpack[0][s16n]; // loop count
                frameData[frameDataLength++] = (byte) animIdx; // #steps

                for (seqIdx = animIdx; seqIdx > 0; seqIdx--) {
                    for (int column = 2; column < 7; column++) {
                        frameData[frameDataLength++] = unpack[column][offsYN];
                    }

                    offsYN++;
                }
            }

            // Each sequence becomes: part count, then 3 bytes per part from columns 8 to 10.
            for (int s16n = 0; s16n < seqCount; s16n++) {
                seqOffsets[this.seqCount++] = (short) seqDataLength;

                animIdx = unpack[7][s16n] & 0xFF;

                seqData[seqDataLength++] = (byte) animIdx; // #parts

                for (seqIdx = animIdx; seqIdx > 0; seqIdx--) {
                    for (int column = 8; column < 11; column++) {
                        seqData[seqDataLength++] = unpack[column][xydataN];
                    }

                    xydataN++;
                }
            }
        } catch (Exception e) {
        }
    }

    public final void selectAnimFrame(int slot, int animId, int anim) {
        short j;

        // Linear search for the loaded resource with this id. The slot's 8 state shorts then get
        // time 0, step 0, the frame's loop count, zero offsets, the first step's sequence, the
        // frame pointer and the resource index; animState grows as needed, so slots can be started
        // in any order.
        for (j = 0; j < animCount && animId != animIds[j]; j++) {
        }

        // now find the frame of this animation
        int animIdx = animRecordBase[j] + anim;
        // get anim state
        int animPtr = slot * 8;

        this.animState = growShortArray(this.animState, animPtr + 8);

        // read frame properties
        int strOffs = (int) frameOffsets[animIdx];

        this.animState[animPtr + 0] = (short) 0; // time = 0
        this.animState[animPtr + 1] = (short) 0; // 1st step
        this.animState[animPtr + 2] = (short) frameData[strOffs + 0]; // #loops
        this.animState[animPtr + 3] = (short) 0; // dx = 0
        this.animState[animPtr + 4] = (short) 0; // dy = 0
        // strOffs + 2 is step 0, and its fifth byte is the sequence index.
        this.animState[animPtr + 5] = (short) ((int) frameData[strOffs + 2 + 4] & 0xFF); // sequence of the 1st step
        this.animState[animPtr + 6] = (short) strOffs; // frame pointer
        this.animState[animPtr + 7] = (short) j; // anim index
    }

    public final boolean advanceAnimation(int n, int dt) {
        // Advances slot n by dt milliseconds and sets deltaX and deltaY to how far its offset
        // moved. Returns false when no loops remain, either on entry or because the last loop just
        // ended; a negative loop count is never decremented and repeats forever.
        int animPtr = n * 8;
        int r = animState[animPtr + 2];

        // if #loops == 0, update dx = 0, dy = 0 and exit
        if (r == 0) {
            deltaX = 0;
            deltaY = 0;

            return false;
        }

        int t = (animState[animPtr + 0] & 0xFFFF) + dt; // read time
        int u = animState[animPtr + 1]; // read current step index
        int ox = animState[animPtr + 3]; // read current dx
        int oy = animState[animPtr + 4]; // read current dy
        int strOffs = (int) animState[animPtr + 6]; // read frame offset
        int nfs = (int) frameData[strOffs + 1] & 0xFF; // #steps
        int v = strOffs + 2;
        int hval = 0;
        int hi = u;

        int sd;

        // Consumes whole step durations while the time exceeds the current one; time and durations
        // are both read as unsigned 16-bit values.
        while (t > (sd = (int) uniqueValues[frameData[v + u * 5 + 0]] & 0xFFFF)) {
            t -= sd;
            u++;

            if (u == nfs) {
                // wrapped past the last step
                if (r > 0) {
                    // On the last loop the animation stops on its final step with its time full.
                    r--;

                    if (r == 0) {
                        u--;
                        t = sd;

                        break;
                    }
                }

                u = 0;

                // Offsets are cumulative within a loop, so a wrap subtracts the last step's offset
                // from the baseline; deltaX then continues the motion into the next loop instead
                // of jumping back.
                int strsOffs = v + 5 * (nfs - 1);
                int i = strsOffs + 1;

                ox -= frameData[i++];
                oy -= frameData[i];
            }

            int hcrit;

            // the passed step with the highest priority selects the sequence
            if ((hcrit = (int) frameData[v + u * 5 + 3] & 0x3F) >= hval) {
                hi = u;
                hval = hcrit;
            }
        }

        int rflags = (int) frameData[v + hi * 5 + 4] & 0xFF;

        int strOffs1 = v + u * 5;
        short dx = frameData[strOffs1 + 1];
        short dy = frameData[strOffs1 + 2];

        // The flags byte shifted right 6, sign kept, is positive only when its top bits are 01,
        // which marks a linear step.
        short ln = (short) (frameData[strOffs1 + 3] >> 6);

        if (ln > 0) {
            // if linear segment, interpolate from the previous step
            strOffs1 -= 5;

            short xp = 0;
            short yp = 0;

            if (u != 0) {
                xp = frameData[strOffs1 + 1];
                yp = frameData[strOffs1 + 2];
            }

            // 12-bit fixed-point fraction of the step elapsed: previous offset 0, target 10, t 30
            // of 60 give tpr 2048 and dx 5. Step 0 interpolates from a zero offset, and a duration
            // of 0 is treated as 1.
            int tpr = (t << 12) / Math.max(1, sd);

            dx = (short) ((int) xp + (((int) dx - (int) xp) * tpr >> 12));
            dy = (short) ((int) yp + (((int) dy - (int) yp) * tpr >> 12));
        }

        animState[animPtr + 0] = (short) t; // update time
        animState[animPtr + 1] = (short) u; // update current step index
        animState[animPtr + 2] = (short) r; // update #loops
        animState[animPtr + 3] = (short) dx; // update x off
        animState[animPtr + 4] = (short) dy; // update y off
        animState[animPtr + 5] = (short) rflags; // update sequence

        // compute deltaX and deltaY for this step
        deltaX = (short) dx - ox;
        deltaY = (short) dy - oy;

        return r != 0;
    }

    public final void getAnimBounds(TileSprite[] sprites, int n, int x, int y, int txform, int[] buff) {
        // Writes into buff the x, y, width and height enclosing every part of slot n's current
        // sequence at position (x, y). txform's value-2 bit mirrors each part's box horizontally
        // about x and its value-1 bit vertically about y: a part at 3 and 10 wide spans -13 to -3
        // when mirrored.
        int lminX = Integer.MAX_VALUE;
        int lminY = Integer.MAX_VALUE;
        int lmaxX = Integer.MIN_VALUE;
        int lmaxY = Integer.MIN_VALUE;

        int seqOffs = (int) seqOffsets[animSeqBase[animState[n * 8 + 7]] + animState[n * 8 + 5]];
        int j = (int) seqData[seqOffs++] & 0xFF;

        while (j-- > 0) {
            int nsprite = (int) seqData[seqOffs++] & 0xFF;
            int px = (int) seqData[seqOffs++];
            int py = (int) seqData[seqOffs++];

            TileSprite sprite = sprites[nsprite];

            int txc = sprite.offsetX + px;

            txc = (txform & 2) != 0 ? -txc - sprite.width : txc;

            int tyc = sprite.offsetY + py;

            tyc = (txform & 1) != 0 ? -tyc - sprite.height : tyc;

            lminX = Math.min(lminX, txc);
            lminY = Math.min(lminY, tyc);
            lmaxX = Math.max(lmaxX, txc + sprite.width);
            lmaxY = Math.max(lmaxY, tyc + sprite.height);
        }

        // bounding box to return
        buff[0] = x + lminX;
        buff[1] = y + lminY;
        buff[2] = lmaxX - lminX;
        buff[3] = lmaxY - lminY;
    }

    public final int fillAnimQuads(short[] quadbuff, int n, int txform) {
        // Writes four shorts per part of slot n's current sequence: sprite index, x and y offsets
        // negated by txform's mirror bits, and txform itself. Output stops when quadbuff is full,
        // but the return value is the sequence's full part count.
        int seqOffs = (int) seqOffsets[animSeqBase[animState[n * 8 + 7]] + animState[n * 8 + 5]];

        int j;
        int limQuadIdx;
        int buffIndex = 0;
        int cx = ( txform & 2 ) != 0 ? -1 : 1;
        int cy = ( txform & 1 ) != 0 ? -1 : 1;

        limQuadIdx = Math.min( ( j = (int) seqData[ seqOffs++ ] & 0xFF ) << 2, quadbuff.length );

        while ( buffIndex < limQuadIdx ) {
            quadbuff[ buffIndex++ ] = (short) ( seqData[ seqOffs++ ] & 0xFF );
            quadbuff[ buffIndex++ ] = (short) ( cx * seqData[ seqOffs++ ] );
            quadbuff[ buffIndex++ ] = (short) ( cy * seqData[ seqOffs++ ] );
            quadbuff[ buffIndex++ ] = (short) ( txform );
        }

        return j;
    }
    
    public final void drawAnim(Graphics g, TileSprite[] sprites, int n, int x, int y, int flags) {
        // Draws each part of slot n's current sequence at (x, y) by adding the part offset to the
        // shared sprite's offsetX and offsetY for one draw call and taking it off again; flags
        // becomes the last argument of TileSprite.draw.
        int seqOffs = (int) seqOffsets[animSeqBase[animState[n * 8 + 7]] + animState[n * 8 + 5]];
        int j = (int) seqData[seqOffs++] & 0xFF;

        while (j-- > 0) {
            int nsprite = (int) seqData[seqOffs++] & 0xFF;
            int px = (int) seqData[seqOffs++];
            int py = (int) seqData[seqOffs++];

            TileSprite sprite;

            sprite = sprites[nsprite];
            sprite.offsetX += px;
            sprite.offsetY += py;
            sprite.draw(g, x, y, flags);
            sprite.offsetX -= px;
            sprite.offsetY -= py;
        }
    }

    private static short[] growShortArray(short[] old, int sz) {
        // Returns old when it already holds sz elements; otherwise a larger array holding the old
        // contents, 2 * sz + 16 long on first allocation and sz * 9 / 8 + 8 later. Example: sz 100
        // over a 90-element array gives 120.
        if (old == null) {
            return new short[(sz << 1) + 16];
        }

        if (old.length >= sz) {
            return old;
        }

        short[] newArray = new short[(sz * 9 >> 3) + 8];

        System.arraycopy(old, 0, newArray, 0, old.length);

        return newArray;
    }

    private static byte[] growByteArray(byte[] old, int sz) {
        // Same growth without the + 8 margin: sz 100 over a 90-byte array gives 112.
        if (old == null) {
            return new byte[(sz << 1) + 16];
        }

        if (old.length >= sz) {
            return old;
        }

        byte[] newArray = new byte[sz * 9 >> 3];

        System.arraycopy(old, 0, newArray, 0, old.length);

        return newArray;
    }

    // forgets all pressed and held keys
    public synchronized final void resetKeys() {
        // Called on hide and show so keys held across the switch do not stay down; the masks are
        // cleared and the old keyState goes into releasedMask for the next latchKeys.
        pressedMask = 0;
        heldMask = 0;
        releasedMask |= keyState;
        pressedKeys = 0;
        keyState = 0;
    }

    // call this once per update to refresh pressedKeys and keyState
    public synchronized final void latchKeys() {
        // Presses collected since the last call become pressedKeys; held keys lose those released,
        // and keyState is presses plus still-held keys. A key pressed and released between two
        // calls still shows for one update, because its press bit survives the release.
        pressedKeys = pressedMask;
        pressedMask = 0;
        heldMask &= ~releasedMask;
        keyState = pressedKeys | heldMask;
        releasedMask = 0;
    }

    private void recordKey(int keyCode, boolean pressed) {
        // Key code 0 is ignored because unset keyMap entries are 0 and would all match. A press
        // sets the pressed and held bits and cancels a pending release; a release only marks the
        // bit, and latchKeys clears the held bit.
        if (keyCode == 0) {
            return;
        }

        synchronized (this) {
            for (int k = 1; k < keyMap.length; k++) {
                if (keyMap[k] == keyCode) {
                    int mask = 1 << k;

                    if (pressed) {
                        pressedMask |= mask;
                        heldMask |= mask;
                        releasedMask &= ~mask;
                    } else {
                        releasedMask |= mask;
                    }
                }
            }
        }
    }

    public void keyPressed(int i) {
        recordKey(i, true);

        super.keyPressed(i);
    }

    public void keyReleased(int i) {
        recordKey(i, false);

        super.keyReleased(i);
    }

    public void keyRepeated(int i) {
        // Repeats leave the masks alone; a held key stays in keyState through heldMask.
        super.keyRepeated(i);
    }

    private void paintFrame(Graphics g) {
        // Draws the letterbox bars when a repaint was requested, translates g so the scene starts
        // at the letterbox offset, clips to the scene and calls renderFrame. letterboxDirty lets
        // renderFrame know this frame follows a repaint request.
        if (g == null) {
            return;
        }

        int lbW = 176;
        int lbH = 208;
        int sw = screenWidth;
        int sh = screenHeight;
        boolean letterbox = lbW != sw || lbH != sh;

        letterboxDirty = repaintRequested;
        repaintRequested = false;

        if (letterbox) {
            if (letterboxDirty) {
                // Right and bottom bars get the rounded-up half of the spare space: a scene width
                // of 175 gives a 1-pixel right bar and no left bar, since letterboxX is 0.
                int sx = (lbW - sw + 1) >>> 1;
                int sy = (lbH - sh + 1) >>> 1;

                g.setColor(0x000000);

                if (sy > 0) {
                    if (letterboxY > 0) {
                        g.fillRect(0, 0, lbW, letterboxY);
                    }

                    g.fillRect(0, lbH - sy, lbW, sy);
                }

                if (sx > 0) {
                    if (letterboxX > 0) {
                        g.fillRect(0, letterboxY, letterboxX, screenHeight);
                    }

                    g.fillRect(lbW - sx, letterboxY, sx, screenHeight);
                }
            }

            g.translate(letterboxX, letterboxY);
        }

        clipToScreen(g);

        renderFrame(g);
    }

    public final void setScreenSize(int w, int h) {
        // Sizes outside 1..176 and 1..208 fall back to the full 176 by 208; the scene is centered
        // by halving the spare space, and the next frame redraws the bars.
        repaintRequested = true;

        if (w <= 0 || w > 176) {
            w = 176;
        }

        if (h <= 0 || h > 208) {
            h = 208;
        }

        screenWidth = w;
        screenHeight = h;
        letterboxX = (176 - w) >> 1;
        letterboxY = (208 - h) >> 1;
    }

    public final void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void requestRepaint() {
        repaintRequested = true;
    }

    public void handleEvent(int event) {
        // Events arrive as 0 when the game loop starts, and as 1 on hide and 2 on show while the
        // loop runs; only 3 is acted on here, ending the loop and destroying the MIDlet.
        // Subclasses can override this to handle the others.
        if (event == 3) {
            // exit: end the game loop and destroy the MIDlet
            exitRequested = true;

            midlet.notifyDestroyed();
        }
    }

    public final void hideNotify() {
        // Resets keys and requests a full repaint; resumed makes the next frame use
        // targetFrameTime instead of counting the time spent hidden.
        if (running) {
            // pause
            handleEvent(1);
        }

        repaintRequested = true;
        resumed = true;

        resetKeys();
    }

    public final void showNotify() {
        // Same bookkeeping as hideNotify, plus starting the game thread on the first show only.
        if (running) {
            // resume
            handleEvent(2);
        }

        repaintRequested = true;
        resumed = true;

        resetKeys();

        // the game loop is started the first time the canvas is shown
        if (!threadStarted) {
            threadStarted = true;

            (new Thread(this)).start();
        }
    }

    public final void run() {
        // handleEvent(0) runs before running is set, so hide and show events until then are not
        // forwarded. While the canvas is hidden the loop polls every 100 ms and marks the time as
        // resumed.
        handleEvent(0);

        running = true;

        while (!exitRequested) {
            if (!super.isShown()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                resumed = true;
            } else {
                long time = System.currentTimeMillis();

                if (resumed) {
                    resumed = false;
                    frameTime = targetFrameTime;
                } else {
                    // Elapsed time is capped at maxFrameTime; a shorter frame sleeps up to
                    // targetFrameTime, at least 10 ms, and reports the target. Example: target 40
                    // with 25 ms elapsed sleeps 15 ms.
                    int msTimeStep = (int) (time - lastFrameTime);
                    msTimeStep = msTimeStep > maxFrameTime ? maxFrameTime : msTimeStep;
                    frameTime = msTimeStep;

                    if (frameTime < targetFrameTime) {
                        int sleepTime = targetFrameTime - frameTime;

                        sleepTime = sleepTime < 10 ? 10 : sleepTime;

                        frameTime = targetFrameTime;

                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Taken before the sleep, so the sleep counts toward the next frame's elapsed
                // time.
                lastFrameTime = time;

                updateGame();

                if ( frameTask != null ) { frameTask.run(); }
                try {
                    // A fixed 20 ms pause follows every update, on top of the frame pacing above.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                // After an exit request the loop returns without painting this frame.
                if (exitRequested) {
                    return;
                }

                if (super.isShown()) {
                    paintFrame(super.getGraphics());
                    super.flushGraphics();
                }
            }

            Thread.yield();
        }
    }

    public TiledGameCanvas(MIDlet midlet) {
        // super(false) keeps key events flowing to keyPressed and keyReleased; loadedBank -1 means
        // no bank is loaded, and the default scene size fills the 176 by 208 area, so no bars are
        // drawn.
        super(false);

        loadedBank = -1;

        setFullScreenMode(true);

        this.midlet = midlet;

        setScreenSize(176, 208);
    }
}
