/*
 * Holds the tables of one sprite set, read once in the constructor in stream order, and paints
 * single frames from them. A draw call resolves the animation's frame number to a frame, then to a
 * contiguous run of pieces, then each piece to a module and each module to a sheet image. It blits
 * the module's rectangle at the piece's offset from the anchor. The sheets are fetched through
 * cells from the shared AssetRegistry.images vector, so that vector must hold the sheets before
 * any frame is painted.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set read from a .sfb stream after its image table (see AssetRegistry.loadFrameSet). The
 * four header counts are, in order: modules, frames, pieces and animations. The rest of the
 * stream, shorts little-endian:
 * - modules: the image's place in the set's image table (one byte), then x, y, width and height
 * of the rectangle on that sheet;
 * - frames: the number of pieces of each frame (one byte); a frame's pieces follow those of the
 * frame before it;
 * - pieces: the module, then its top-left corner's x and y offset from the anchor;
 * - animations: the number of frames (one byte), then each frame's index.
 */
public final class FrameSet
{
    // cells[i][1] : 第i个图片在AssetRegistry.images中的位置
    private byte[][]    cells;

    // modules[m] : {图片, x, y, 宽, 高}
    private short[][]   modules;

    // frameFirstPiece[f] / framePieceCount[f] : 帧f的第一个部件和部件数
    private short[]     frameFirstPiece;
    private short[]     framePieceCount;

    // pieces[p] : {模块, x偏移, y偏移}
    private short[][]   pieces;

    // frameData[a] : 动画a依次播放的帧
    public short[][]    frameData;

    /**
     * The four counts must match the stream exactly, and the sections are read in the order
     * modules, frames, pieces, animations. Any mismatch shifts every later value.
     */
    public FrameSet(byte[][] cells, InputStream in, int moduleCount, int frameCount, int pieceCount,
            int animationCount) throws IOException
    {
        this.cells = cells;

        modules = new short[moduleCount][5];
        for (int i = 0; i < moduleCount; i++)
        {
            // The image index is one unsigned byte, so a set can name sheets 0 to 255 in its cells
            // table. An index outside that table fails only when a frame using it is drawn.
            modules[i][0] = (short) in.read();
            for (int k = 1; k < 5; k++)
            {
                modules[i][k] = AssetRegistry.readShort(in);
            }
        }

        frameFirstPiece = new short[frameCount];
        framePieceCount = new short[frameCount];
        // first accumulates the piece counts, so every frame's pieces form one run. For example,
        // counts 2, 3 and 1 give first pieces 0, 2 and 5.
        short first = 0;
        for (int i = 0; i < frameCount; i++)
        {
            frameFirstPiece[i] = first;
            framePieceCount[i] = (short) in.read();
            first += framePieceCount[i];
        }

        pieces = new short[pieceCount][3];
        for (int i = 0; i < pieceCount; i++)
        {
            for (int k = 0; k < 3; k++)
            {
                pieces[i][k] = AssetRegistry.readShort(in);
            }
        }

        frameData = new short[animationCount][];
        for (int i = 0; i < animationCount; i++)
        {
            // The frame count of an animation is one byte, so an animation holds at most 255
            // frames.
            frameData[i] = new short[in.read()];
            for (int k = 0; k < frameData[i].length; k++)
            {
                frameData[i][k] = AssetRegistry.readShort(in);
            }
        }
    }

    /**
     * Paints frame frameIndex of the animation with its anchor at (x, y); the clip is left as it
     * was.
     */
    public final void draw(int x, int y, Graphics g, int animation, int frameIndex)
    {
        // frameIndex indexes this animation's list, not the frame table. An index past the list's
        // end throws ArrayIndexOutOfBoundsException.
        int frame = frameData[animation][frameIndex];
        // The run ends at first + count, so a frame with zero pieces paints nothing.
        for (int i = frameFirstPiece[frame]; i < frameFirstPiece[frame] + framePieceCount[frame]; i++)
        {
            short[] module = modules[pieces[i][0]];
            // Sheets are looked up at each draw, since AssetRegistry loads them after the sets.
            Image sheet = (Image) AssetRegistry.images.elementAt(cells[module[0]][1]);
            // The LEFT | TOP anchor makes the piece offset place the module's top-left corner. For
            // example, anchor (30, 40) with offset (-12, -24) puts the corner at (18, 16).
            g.drawRegion(sheet, module[1], module[2], module[3], module[4], Sprite.TRANS_NONE,
                    x + pieces[i][1], y + pieces[i][2], Graphics.LEFT | Graphics.TOP);
        }
    }
}
