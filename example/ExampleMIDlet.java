import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The shortest game on the engine: a tile map that the arrow keys scroll, an animated sprite,
 * a title and a sound on FIRE, all read from the bank file 1. '#' toggles sound, the right soft key exits.
 */
public class ExampleMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again after each pauseApp, so the game is built only on the first call and
        // keeps its state when resumed.
        if (game == null) {
            game = new Game(this);
        }

        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before startApp has built a game, and then there is no sound pool to
        // release.
        if (game != null) {
            game.sounds.release();
        }
    }

    static final class Game extends TiledGameCanvas {
        // records of bank 1: strings, tiles, sprite sheet, sprites, animation, sound
        private static final int BANK = 1 << 10;
        private static final int MAP_SIZE = 40;

        final SoundPool sounds;
        private final TileSprite[] sprites;
        private final String title;
        private int scrollX;
        private int scrollY;
        private int spriteX = 88;
        private int spriteY = 140;

        Game(MIDlet midlet) {
            super(midlet);

            persistSettings(false);

            loadStrings(BANK | 0);
            title = getString(0);

            createBackBuffer(176, 208);
            setTileImageWithSize(MAP_SIZE, MAP_SIZE, loadImage(BANK | 1), 8, 8);
            // Later fills overwrite earlier ones, so the stone border goes in after the grass and
            // the 9x7 block of tile 2.
            fillTiles(0, 0, MAP_SIZE, MAP_SIZE, 1);
            fillTiles(12, 10, 9, 7, 2);
            fillTiles(0, 0, MAP_SIZE, 1, 3);
            fillTiles(0, MAP_SIZE - 1, MAP_SIZE, 1, 3);
            fillTiles(0, 0, 1, MAP_SIZE, 3);
            fillTiles(MAP_SIZE - 1, 0, 1, MAP_SIZE, 3);
            for (int i = 0; i < 60; i++) {
                // i * 7 % 38 + 1 keeps every tile in 1..38, inside the border: i = 1 puts tile 4
                // at (8, 14).
                setTile(1 + i * 7 % (MAP_SIZE - 2), 1 + i * 13 % (MAP_SIZE - 2), 4);
            }

            sprites = loadSprites(BANK | 3);
            loadAnimation(BANK | 4);
            selectAnimFrame(0, BANK | 4, 0);

            sounds = new SoundPool(this, 1);
            sounds.load(0, BANK | 5, 1, 0);
        }

        public void updateGame() {
            latchKeys();

            // key bits: the game actions UP, DOWN, LEFT, RIGHT and FIRE, 3 '#', 29 right soft key
            int keys = keyState;
            // Each held key gives 0 or 1, so opposite keys cancel and one direction moves 4 pixels
            // per update.
            scrollX += ((keys >> RIGHT & 1) - (keys >> LEFT & 1)) * 4;
            scrollY += ((keys >> DOWN & 1) - (keys >> UP & 1)) * 4;
            // The map is 40 * 8 = 320 pixels, so the view can scroll 0..144 across and 0..112 down
            // before it shows past the edge.
            scrollX = Math.max(0, Math.min(scrollX, MAP_SIZE * 8 - 176));
            scrollY = Math.max(0, Math.min(scrollY, MAP_SIZE * 8 - 208));
            setScroll(-scrollX, -scrollY);

            if ((pressedKeys & 1 << FIRE) != 0) {
                sounds.queuePlay(0);
            }

            if ((pressedKeys & 1 << 3) != 0) {
                sounds.setEnabled(!soundEnabled);
            }

            if ((pressedKeys & 1 << 29) != 0) {
                // Event 3 ends the MIDlet.
                handleEvent(3);
            }

            advanceAnimation(0, frameTime);
            // advanceAnimation leaves this update's move in deltaX and deltaY, and the move is
            // added to the sprite's place.
            spriteX += deltaX;
            spriteY += deltaY;
        }

        public void renderFrame(Graphics g) {
            paintScrolled(g);
            drawAnim(g, sprites, 0, spriteX, spriteY, 0);

            g.setColor(0xFFFFFF);
            drawString(g, title, 88, 4, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
