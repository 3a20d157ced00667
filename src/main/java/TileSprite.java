/*
 * Draws one rectangular region of a source image at an offset from a base point, with optional
 * horizontal or vertical mirroring. setData fills the geometry from a ten-short array. draw then
 * picks the plain image or an entry of frames by the flip bits, mirrors the source position and
 * offset to match, and clips the region to the image bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSprite
{
  public Image[] frames;
  private Image image;  
  public short offsetX;
  public short offsetY;
  public short width;
  public short height;
  public short originX;
  public short originY;
  public short extentX;
  public short metric;
  
  private short srcX;
  private short srcY;
  public TileSprite(Image img)
  {
    image = img;
  }

  public final void setData(short[] data) {
    // extract data from short array:
    this.offsetX = data[0];
    this.offsetY = data[1];
    this.srcX = data[2];
    this.srcY = data[3];
    this.width = data[4];
    this.height = data[5];
    this.originX = data[6];
    this.originY = data[7];
    this.extentX = data[8];
    this.metric = data[9];
  }

  // -- Rendering --

  public final void draw(Graphics g, int baseX, int baseY, int flags) {
    // Bit 1 mirrors in Y and bit 2 in X; frames needs entries for trf 1 to 3.
    int trf = flags & 3;
    int child_x = baseX + getOffsetX(trf);
    int child_y = baseY + getOffsetY(trf);

    // Compute frame region
int regionW = width;
int regionH = height;
    // With srcX 10, width 20 and image width 100, sx becomes 70, the same region counted from the
    // right edge.
    int sx = ((trf & 2) == 0) ? srcX : image.getWidth() - (srcX + width);
    int sy = ((trf & 1) == 0) ? srcY : image.getHeight() - (srcY + height);
    // Trimming a negative start moves the draw point by the same amount, so visible pixels keep
    // their screen position.
    if(sx < 0) {
      regionW += sx;
      child_x -= sx;
      sx = 0;
    }
    if(sy < 0) {
      regionH += sy;
      child_y -= sy;
      sy = 0;
    }
    int right;
    if((right = sx + regionW - image.getWidth()) > 0) {
      regionW -= right;
    }
    int bottom;
    if((bottom = sy + regionH - image.getHeight()) > 0) {
      regionH -= bottom;
    }
    if(regionW <= 0 || regionH <= 0) return;

    g.drawRegion((trf == 0) ? image : frames[trf - 1], sx, sy, regionW, regionH, Sprite.TRANS_NONE, child_x, child_y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * With offsetX -8 and width 16 flipped, the result is -8, mirroring the box about the base
   * point.
   */
  public final int getOffsetX(int trf) { return ((trf & 2) == 0) ? offsetX : -(offsetX + width); }
  public final int getOffsetY(int trf) { return ((trf & 1) == 0) ? offsetY : -(offsetY + height); }
}
