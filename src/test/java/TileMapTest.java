/*
 * Paints a 20x16 map of 8x8 tiles with two sprites into a 40x32 view at many scroll positions, and
 * compares every pixel with a model. checkScroll passes the negated position to setScroll, and
 * pixels outside the map must keep BACKGROUND.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
    static final int VIEW_W = 40;
    static final int VIEW_H = 32;
    static final int COLUMNS = 20;
    static final int ROWS = 16;
    static final int BACKGROUND = 0xFFFF00FF;

    private final TestGame game = new TestGame();
    private final int[] map = new int[COLUMNS * ROWS];
    // sprites: x, y, size, colour, in the order added
    private final int[][] sprites = { { 53, 43, 6, 0xFFFF0000 }, { 50, 40, 6, 0xFF0000FF } };

    // a pixel of tile t (from 1): tile number, row and column in one colour
    static int tilePixel(int t, int x, int y) {
        // Tile 3 at column 2, row 5 gives 0xFF030502, so a pixel from the wrong tile, row or
        // column shows up as a distinct colour.
        return 0xFF000000 | t << 16 | y << 8 | x;
    }

    private int mapPixel(int x, int y) {
        // The last added sprite is checked first because it is drawn on top, so the overlap of the
        // two squares is blue.
        for (int s = sprites.length - 1; s >= 0; s--) {
            int[] sp = sprites[s];
            if (x >= sp[0] && x < sp[0] + sp[2] && y >= sp[1] && y < sp[1] + sp[2]) {
                return sp[3];
            }
        }
        // Integer division finds the tile: pixel (53, 43) lies in tile column 6, row 5.
        return tilePixel(map[y / 8 * COLUMNS + x / 8], x % 8, y % 8);
    }

    // paints the map scrolled to (x, y) and checks each pixel of the view
    private void checkScroll(int x, int y) {
        Image view = Image.createImage(VIEW_W, VIEW_H);
        Graphics g = view.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, VIEW_W, VIEW_H);
        game.setScroll(-x, -y);
        game.paintScrolled(g);
        int[] rgb = BankTest.rgb(view);
        for (int sy = 0; sy < VIEW_H; sy++) {
            for (int sx = 0; sx < VIEW_W; sx++) {
                int mx = sx + x;
                int my = sy + y;
                boolean inMap = mx >= 0 && my >= 0 && mx < COLUMNS * 8 && my < ROWS * 8;
                assertEquals("scroll " + x + "," + y + " pixel " + sx + "," + sy, inMap ? mapPixel(mx, my) : BACKGROUND, rgb[sy * VIEW_W + sx]);
            }
        }
    }

    @Test
    public void scrolledMapShowsTilesAndSprites() {
        Image tiles = Image.createImage(32, 16);
        int[] rgb = new int[64];
        for (int t = 0; t < 8; t++) {
            for (int i = 0; i < 64; i++) {
                rgb[i] = tilePixel(t + 1, i % 8, i / 8);
            }
            // Tiles 1 to 8 sit four per row in the 32x16 image, so tile t + 1 starts at (t % 4 *
            // 8, t / 4 * 8).
            tiles.getGraphics().drawRGB(rgb, 0, 8, t % 4 * 8, t / 4 * 8, 8, 8, false);
        }
        game.createBackBuffer(VIEW_W, VIEW_H);
        game.setTileImageWithSize(COLUMNS, ROWS, tiles, 8, 8);
        game.fillTiles(0, 0, COLUMNS, ROWS, 1);
        for (int i = 0; i < map.length; i++) {
            // The formula makes neighbouring tiles differ; for example, column 1, row 0 gets 1 + 3
            // = 4.
            map[i] = 1 + (i % COLUMNS * 3 + i / COLUMNS * 5) % 8;
            game.setTile(i % COLUMNS, i / COLUMNS, map[i]);
        }
        game.resetSprites(4);
        for (int s = 0; s < sprites.length; s++) {
            game.addSprite(AnimationTest.sprite(sprites[s][3], 0, 0, sprites[s][2], sprites[s][2]), sprites[s][0], sprites[s][1], 0);
        }

        checkScroll(0, 0);
        // small steps wrap the ring buffer
        for (int i = 1; i <= 12; i++) {
            checkScroll(i * 5, i * 3);
        }
        for (int i = 11; i >= 0; i--) {
            // Walking back along x at a fixed y checks scrolling in the negative direction.
            checkScroll(i * 5 + 1, 36);
        }
        checkScroll(100, 90);
        // past the edges the map stays where it is
        checkScroll(140, -10);
        checkScroll(-7, 110);

        // Tile (4, 5) covers pixels 32 to 39 across and 40 to 47 down, inside the view at (0, 30),
        // so the change must appear in a view that has already been painted.
        map[5 * COLUMNS + 4] = 8;
        game.setTile(4, 5, 8);
        checkScroll(0, 30);
    }
}
