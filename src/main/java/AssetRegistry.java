/*
 * Keeps a registry of image paths and loads frame-set files that refer to those images by a hash
 * of the file name. register appends the path, its name hash and an empty image slot to parallel
 * vectors. loadFrameSet parses a little-endian binary header and maps each entry's 32-bit ID to
 * the slot whose hash matches. It marks that slot as needed and builds a FrameSet from the rest of
 * the stream. loadAllImages then creates images only for marked slots, so the calls must come in
 * the order register, loadFrameSet, loadAllImages.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AssetRegistry
{
    /**
     * names, ids and images are parallel vectors: index i in each refers to the same registered
     * path.
     */
    private static Vector              names = new Vector();
    private static Vector              ids = new Vector();
    private static boolean[]           loaded;
    private static int                 count = 0;

    public static Vector               images = new Vector();
    public static Vector               frameSets = new Vector();

    private static AssetRegistry instance = new AssetRegistry();

    private AssetRegistry()
    {

    }

    public static void register(String path)
    {
        names.addElement(path);
        // Only the file name without directory or extension is hashed; e.g. "/res/hero.png" hashes
        // "hero".
        String p = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        Integer i = new Integer(hashName(p));

        ids.addElement(i);
        // The null placeholder keeps images aligned with names until loadAllImages fills the slot.
        images.addElement(null);
        count++;
        // Reallocated on each call, which clears marks set by loadFrameSet, so register every path
        // before loading a level.
        loaded = new boolean[count];
    }

    public static FrameSet loadFrameSet(String path)
    {
        InputStream in = instance.getClass().getResourceAsStream(path);
        try
        {
            // Discards a 9-byte preamble before the five little-endian counts.
            in.read(new byte[512], 0, 9);
            short moduleCount = readShort(in);
            short frameCount = readShort(in);
            short pieceCount = readShort(in);
            short animationCount = readShort(in);
            short entryCount = readShort(in);
            // Each cell holds the entry's first byte and the registry slot of the image that the
            // entry names.
            byte[][] cells = new byte[entryCount][];
            int k = 0;
            for (int i = 0; i < entryCount; i++)
            {
                cells[i] = new byte[2];
                in.read(cells[i], 0, 1);
                // An unregistered ID gives -1 and throws; the catch then returns null and nothing
                // is added to frameSets.
                Integer key = new Integer(readInt(in));
                k = ids.indexOf(key);
                // Marks the image as needed, so that loadAllImages creates it.
                loaded[k] = true;
                cells[i][1] = (byte) k;
            }
            // FrameSet reads the remaining stream before the stream is closed here.
            FrameSet frameSet = new FrameSet(cells, in, moduleCount, frameCount, pieceCount, animationCount);
            in.close();
            frameSets.addElement(frameSet);
            return frameSet;
        }
        catch (Exception e)
        {
            System.out.println("555555555~~~~bad");
            System.out.println(e);
            try
            {
                in.close();
            }
            catch (Exception closing)
            {
            }
            return null;
        }
    }

    public static void loadAllImages()
    {
        for (int i = 0; i < count; i++)
        {
            if (!loaded[i])
                continue;
            try
            {
                // Slots never referenced by a loaded frame set stay null; a failed image load also
                // leaves the slot null.
                images.setElementAt(Image.createImage((String) names.elementAt(i)), i);
            }
            catch (Exception e)
            {
                System.out.println("mei tu pian a !!!");
            }
        }
    }

    private static int hashName(String name)
    {
        int h = 0;
        for (int i = 0; i < name.length(); i++)
        {
            // Computes h*33 + char and lets the int overflow; e.g. for "ab": 97, then 97*33+98 =
            // 3299.
            h = (h << 5) + h + (name.charAt(i) & 0xFFFF);
        }
        return h;
    }

    public static short readShort(InputStream reader)
    {
        byte[] buf = new byte[2];
        try
        {
            reader.read(buf, 0, 2);
        }
        catch (Exception e)
        {
        }
        // Little-endian, so buf[0] is the low byte; e.g. bytes 0x34, 0x12 give 0x1234. A short
        // read leaves zeros in the unread bytes.
        return (short) ((buf[1] << 8 & 0xFF00) + (buf[0] & 0xFF));
    }

    private static int readInt(InputStream reader)
    {
        byte buf[] = new byte[4];

        try
        {
            reader.read(buf, 0, 4);
        }
        catch (Exception exception)
        {
        }
        // Builds a little-endian 32-bit int; each byte is masked to undo sign extension before the
        // parts are added.
        int b1 = buf[3] << 24 & 0xff000000;
        int b2 = buf[2] << 16 & 0xff0000;
        int b3 = buf[1] << 8 & 0xff00;
        int b4 = buf[0] & 0xff;
        return b1 + b2 + b3 + b4;
    }
}
