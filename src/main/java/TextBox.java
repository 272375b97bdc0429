/*
 * Loads one entry of a text resource, wraps it into lines and pages, and paints one page at a
 * time. Call load (or clear) first, then layout with the font and box size, then draw for pages 1
 * to pageCount. load empties lines and pageCount, so layout has to run again after every load
 * before drawing. isDone reports whether any text is held, and is true after clear or after a load
 * that found nothing.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged text from a UTF-8 resource of entries. Each entry starts with a header line, "[id]" or
 * "[id:key]", and runs to the next header; its line breaks stay line breaks. Text that is not
 * found leaves the box empty.
 */
public final class TextBox
{
    /**
     * lineHeight + lineSpacing is the vertical step used both to count lines per page and to
     * advance between drawn lines.
     */
    private int         lineHeight;
    private int         lineSpacing;

    private String      text;

    // lines : 排版后的各行
    private Vector      lines = new Vector();
    private int         align;
    private int         width, height;
    private int         linesPerPage;

    public int          pageCount;

    public TextBox(int lineHeight, int lineSpacing)
    {
        this.lineHeight = lineHeight;
        this.lineSpacing = lineSpacing;
    }

    public final void load(String file, int id)
    {
        load(file, id, null);
    }

    /**
     * Takes entry id, or with a key the entry "[id:key]", in place of the text held.
     */
    public final void load(String file, int id, String key)
    {
        clear();
        // For example, id 7 with key "a" matches only a line reading exactly "[7:a]"; with no key
        // it matches "[7]".
        String header = key == null ? "[" + id + "]" : "[" + id + ":" + key + "]";
        StringBuffer entry = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(file);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = reader.read();
                // Carriage returns are dropped, so files with CRLF line ends still match headers
                // exactly.
                if (c == '\r') continue;
                // At end of stream c is -1 and falls through, so a last line without a trailing
                // newline is still handled before the loop ends.
                if (c != '\n' && c != -1)
                {
                    line.append((char) c);
                    continue;
                }
                String s = line.toString();
                line.setLength(0);
                if (s.startsWith("["))
                {
                    // The first header seen after the entry began closes it. Headers before it
                    // that don't match are skipped along with their text.
                    if (entry != null) break;
                    if (s.equals(header)) entry = new StringBuffer();
                }
                else if (entry != null)
                {
                    // A newline is put only between lines, so blank lines at the very start of an
                    // entry add nothing.
                    if (entry.length() > 0) entry.append('\n');
                    entry.append(s);
                }
            }
            while (c != -1);
            reader.close();
        }
        catch (Exception e)
        {
            // A failure partway through an entry still keeps the part read so far, because entry
            // is already non-null.
            System.out.println("no text: " + file + " " + header);
        }
        if (entry != null) text = entry.toString();
    }

    /**
     * Wraps the text into lines no wider than width, breaking between any two characters, and
     * into pages of height / line step lines.
     */
    public final void layout(Font font, int align, int width, int height)
    {
        this.align = align;
        this.width = width;
        this.height = height;
        lines.removeAllElements();
        // At least one line per page, even when the height is smaller than one line step.
        linesPerPage = Math.max(1, height / (lineHeight + lineSpacing));
        if (text == null)
        {
            pageCount = 0;
            return;
        }

        int start = 0;
        // i runs one past the end so the last line is flushed without needing a trailing newline.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
            else if (i > start && font.substringWidth(text, start, i - start + 1) > width)
            {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Rounds up: 7 lines at 3 per page give 3 pages; no lines give 0.
        pageCount = (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    /**
     * Paints page page (1 is the first) in the box at (x, y) of the laid-out size, each line left
     * or centred as laid out; with VCENTER in anchor the page is centred in the box's height.
     */
    public final void draw(Graphics g, int page, int x, int y, int anchor)
    {
        // Pages count from 1. A page past the end makes last no greater than first, so no line is
        // drawn.
        int first = (page - 1) * linesPerPage;
        int last = Math.min(first + linesPerPage, lines.size());
        int step = lineHeight + lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Centres only the lines actually on this page. For example, height 90 with 2 lines of
            // step 20 adds 25 to y.
            y += (height - (last - first) * step) >> 1;
        }
        // drawString takes align as its horizontal anchor, so a centred line needs x at the box's
        // middle rather than its left edge.
        if (align == Graphics.HCENTER) x += width >> 1;
        for (int i = first; i < last; i++)
        {
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | align);
            y += step;
        }
    }

    public final void clear()
    {
        text = null;
        lines.removeAllElements();
        pageCount = 0;
    }

    public final boolean isDone()
    {
        return text == null;
    }
}
