import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One animation pack (the font, a sprite sheet, a picture or a map tile layer), read from the
// resource stream GameCanvas has open. Its frames are boxes of their own width and height,
// drawn in the colour of a palette: the pictures, glyphs and tiles are blank placeholders.
// Data, big-endian: s16 n, n x (u8 width, u8 height); s16 p, p x s32 palette colour 0xRRGGBB.
public class Anim
{
    // A value 0..100 per mode (the key), set around loading; blank boxes need none of them.
    static int[] parameters = new int[4];
    // Released by GameCanvas.unloadAnims; no pack shares data in this format.
    static byte[] sharedData;
    static short[] sharedTable;

    // Set by the loaders: 1 while a pack loads, then 3 for the font, 0 for anim 1 and 1 for the
    // others; 2 for map tile layers. Every mode reads and draws the same way.
    int mode;
    int imageCount;
    // Width at [2f], height at [2f + 1] of frame f.
    int[] frameSizes;
    int[] palettes;
    int palette;

    static void setParameter(int key, int value)
    {
        // key is 0..3; any other value throws ArrayIndexOutOfBoundsException.
        parameters[key] = value;
    }

    // Reads exactly this pack's data from the open stream.
    void load()
    throws Exception
    {
        imageCount = GameCanvas.readShortResource();
        // Two entries a frame. A count of 0 leaves no frames, and a negative one throws
        // NegativeArraySizeException.
        frameSizes = new int[imageCount * 2];
        for (int i = 0; i < frameSizes.length; i++)
        {
            // Only the low 8 bits count, so every size is 0..255.
            frameSizes[i] = GameCanvas.readByteResource() & 0xff;
        }
        palettes = new int[GameCanvas.readShortResource()];
        for (int i = 0; i < palettes.length; i++)
        {
            palettes[i] = GameCanvas.readIntResource();
        }
    }

    void setPalette(int p)
    {
        palette = p;
    }

    // The image of frame f in palette p.
    Image createImage(int p, int f)
    {
        int[] rgb = new int[frameSizes[f * 2] * frameSizes[f * 2 + 1]];
        for (int i = 0; i < rgb.length; i++)
        {
            // Every pixel takes palette p, whatever palette setPalette chose.
            rgb[i] = palettes[p];
        }
        return Image.createRGBImage(rgb, frameSizes[f * 2], frameSizes[f * 2 + 1], false);
    }

    // Would prepare (and unload drop) the images of palette p, frame f or all frames for -1:
    // boxes are drawn directly, so there is nothing to keep.
    void cacheImages(int p, int f)
    {
    }

    void unload(int p, int f)
    {
    }

    // Draws the outline of frame f's box in the current palette; a negative frame or an empty
    // box (the space) draws nothing. A box looks the same under any transform, and its caller
    // has already placed it.
    void drawFrame(Graphics g, int f, int x, int y, int transform, int anchor)
    {
        // Only the height is tested for an empty box; f past imageCount throws
        // ArrayIndexOutOfBoundsException.
        if (f < 0 || frameSizes[f * 2 + 1] == 0)
        {
            return;
        }
        int w = frameSizes[f * 2];
        int h = frameSizes[f * 2 + 1];
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Example: a width of 7 moves x left by 3.
            x -= w / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }
        g.setColor(palettes[palette]);
        // drawRect spans one pixel more than its width and height, so w - 1 by h - 1 outlines
        // exactly w by h pixels.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
