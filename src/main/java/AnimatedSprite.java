/*
 * Draws a sprite sheet one frame at a time. The constructor stores the sheet image, the frame size
 * and a table of per-frame source coordinates, and it builds a play sequence that runs through
 * every frame in table order. setSequence changes the frame order and restarts it, and nextFrame
 * steps through it cyclically. paint draws the current step's cell at (x, y), or a red crosshair
 * marker when state is -1. setPosition and translate move the sprite; the offset pair is read only
 * by getScreenX and getScreenY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{

    /**
     * Indexes sequence, not frames; nextFrame keeps it below sequence.length and setSequence
     * resets it to 0.
     */
    public int              frameIndex; // 帧的索引(定位)
    /**
     * Each entry is a row number in frames; paintFrame reads frames[sequence[frameIndex]].
     */
    public byte[]           sequence;

    public Image            image;
    /**
     * Each row gives the source x at [0] and the source y at [1] of one width-by-height cell in
     * image.
     */
    public byte[][]         frames;

    /**
     * Added only in getScreenX and getScreenY; paint draws at x and y without it.
     */
    public int              offsetX;
    public int              offsetY;

    public int              originalWidth;
    public int              originalHeight;
    public int              x;
    public int              y;

    public int              width;
    public int              height;

    /**
     * -1 makes paint draw the crosshair marker; any other value draws the current frame.
     */
    public byte             state;

    public final void paint(final Graphics g)
    {
        if (state == -1)
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(0xff0000);
            // The marker sits at the middle of the frame box; e.g. x=10 and width=20 give pivX=20.
            int pivX = x + (width >> 1);
            int pivY = y + (height >> 1);

            // Each arm starts one pixel from the pivot, so the centre pixel itself is left
            // undrawn.
            g.drawLine(pivX, pivY - 1, pivX, pivY - 3);
            g.drawLine(pivX, pivY + 1, pivX, pivY + 3);
            g.drawLine(pivX - 1, pivY, pivX - 3, pivY);
            g.drawLine(pivX + 1, pivY, pivX + 3, pivY);
        }
        else
        {
            paintFrame(g);
        }
    }

    public AnimatedSprite(final Image img, final int frameWidth, final int frameHeight, final byte[][] frameTable)
    {
        image   = img;
        width   = frameWidth;
        height  = frameHeight;
        frames  = frameTable;
        originalWidth  = frameWidth;
        originalHeight = frameHeight;

        // The sequence starts as 0, 1, ..., n-1, so a new sprite plays every frame in table order.
        sequence = new byte[frames.length];
        for (int i = 0; i < sequence.length; i++)
        {
            sequence[i] = (byte) i;
        }
    }

    /**
     * 
     * @param sequence_t
     *            - 要设置的动画序列; 长度与当前长度相同时复用原数组,
     *            否则创建一个新的数组
     */
    public final void setSequence(final byte[] sequence_t)
    {
        // 长度相同时复用原数组
        if (sequence.length == sequence_t.length)
        {
            System.arraycopy(sequence_t, 0, sequence, 0, sequence_t.length);
        }
        else
        {
            final byte[] newArray = new byte[sequence_t.length];
            System.arraycopy(sequence_t, 0, newArray, 0, sequence_t.length);
            sequence = newArray;
        }
        // Restarting at step 0 keeps frameIndex valid when the new sequence is shorter than the
        // old one.
        frameIndex = 0;
    }

    public final void nextFrame()
    {
        frameIndex++;
        // Wraps to 0 after the last step; e.g. with length 4 the index goes 3, then 4, then 0.
        frameIndex %= sequence.length;
    }

    public final void paintFrame(final Graphics g)
    {
        // Looks up the current step's frame row twice, for source x and source y, and draws a
        // width-by-height region of the sheet.
        GameUtils.drawImageClipped(g, image, x, y, frames[sequence[frameIndex]][0], frames[sequence[frameIndex]][1],
                width, height);
    }

    public final void setOffset(final int offsetX_t, final int offsetY_t, final int originalWidth_t,
            final int originalHeight_t)
    {
        offsetX = offsetX_t;
        offsetY = offsetY_t;
        originalWidth = originalWidth_t;
        originalHeight = originalHeight_t;
    }

    public final void setPosition(final int x_t, final int y_t)
    {
        x = x_t;
        y = y_t;
    }

    public final void translate(final int horiz, final int vert)
    {
        x += horiz;
        y += vert;
    }

    public final int getScreenX(final int bgX)
    {
        // Adds local position, background scroll and offset; e.g. x=5, bgX=-100 and offsetX=3 give
        // -92.
        return x + bgX + offsetX;
    }

    public final int getScreenY(final int bgY)
    {
        return y + bgY + offsetY;
    }
}
