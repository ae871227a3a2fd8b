/*
 * Wraps text into lines inside a packed box, splits them into pages, and draws one page through
 * the Main host, or a partly revealed range while paused. setText stores the string as pending;
 * wrapText, also run from another thread, copies it into a fixed buffer, has Main split it into
 * line starts, strips soft hyphens and publishes the line count. A '§' at a line start switches to
 * the highlight font, and a line-final '|' switches back. layout must run before paging or
 * drawing.
 */
import javax.microedition.lcdui.Graphics;

// Word-wrapped, paged text display with optional highlighted sections.
final class TextPager implements Runnable
{
    private Main host;
    /**
     * Working copy of the text; wrapText copies length characters here, so a text must fit its
     * 3000 slots.
     */
    private char[] chars;
    private int length;
    private short[] lineStarts;
    private int lineCount;
    private int page;
    private int font;
    private int linesPerPage;
    private int colorB;
    private int boxWidth;
    private boolean wrapped;
    /**
     * Packed box whose width and height set boxWidth and linesPerPage; drawPage clips to it.
     */
    private long rect;
    private int lineSpacing;
    private int highlightFont;
    private int colorC;
    private boolean paused;
    private String pending;
    private int align;
    private boolean scrolling;
    private boolean dirty;
    private int scrollPos;
    private int scrollTarget;
    private int scrollLimit;
    private String lock;
    private int pagePos;

    TextPager()
    {
        chars = new char[3000];
        lineStarts = new short[500]; // Line-start index cache (one per wrapped line)
        align = 4;
        scrolling = false;
        dirty = false;
        lock = "UL";
    }

    TextPager(Main host)
    {
        this();
        this.host = host;
    }

    final boolean isPaused()
    {
        return paused;
    }

    // Returns the number of pages in the current wrapped text
    final int pageCount()
    {
        // Ceiling division: 11 lines at 5 per page give 3 pages; it relies on layout having set
        // linesPerPage.
        return (lineCount + linesPerPage - 1) / linesPerPage;
    }

    final int getPage()
    {
        return page;
    }

    final void nextPage()
    {
        if (page < pageCount() - 1)
        {
            page++;
            dirty = true;
        }
    }

    // Prepares layout metrics without explicit colors
    final void layout(long rect, int font, int highlightFont)
    {
        applyLayout(rect, font, highlightFont, -1, -1, Main.max(host.getFontHeight(font), host.getFontHeight(highlightFont)));
    }

    private final void applyLayout(long rect, int font, int highlightFont, int colorB, int colorC, int spacing)
    {
        if (host == null)
        {
            host = Main.instance;
        }
        this.rect = rect;
        boxWidth = Main.unpackWidth(rect);
        this.font = font;
        this.highlightFont = highlightFont;
        this.colorB = colorB;
        this.colorC = colorC;
        lineSpacing = spacing;
        // A 100-high box with spacing 19 gives 100/20 = 5 lines; at least 1 is kept.
        linesPerPage = Main.max(1, Main.unpackHeight(rect) / (lineSpacing + 1));
    }

    final synchronized void setText(String text)
    {
        // Only the string is stored here; the copy into chars happens in wrapText, which returns
        // early once pending has been consumed.
        synchronized (lock)
        {
            pending = text;
            page = length = 0;
            lineCount = 0;
            length = text.length();
            pagePos = 0;
        }
        wrapText();
    }

    final void tick()
    {
        if (!paused)
        {
            scroll();
        }
    }

    final void scroll()
    {
        int oldPage = page;
        // Main picks the new page index within pageCount; only a real change restarts GameFlow and
        // marks it dirty.
        page = host.moveCursor(page, pageCount(), false);
        if (page != oldPage) // Page changed
        {
            GameFlow.restart();
            GameFlow.markDirty(false);
        }
    }

    final synchronized void draw(Graphics graphics)
    {
        drawPage(graphics, false);
    }

    final synchronized void drawPage(Graphics graphics, boolean flag)
    {
        // With wrapped set, the box is placed relative to the current clip origin; otherwise it is
        // clipped to directly.
        if (wrapped)
        {
            long bounds = host.getClipBounds();
            host.applyRect(rect, Main.unpackX(bounds), Main.unpackY(bounds));
        }
        else
        {
            host.clipTo(rect);
        }
        drawLines(graphics, flag);
        host.popClip();
    }

    private final void drawLines(Graphics graphics, boolean drawCursor)
    {
        int lastLine;
        int firstLine;
        if (paused)
        {
            // Paused with scrolling shows from the page top through the line holding scrollPos;
            // otherwise the fixed range scrollTarget to scrollLimit.
            if (scrolling)
            {
                firstLine = page * linesPerPage;
                lastLine = lineForOffset(scrollPos);
            }
            else
            {
                firstLine = scrollTarget;
                lastLine = scrollLimit;
            }
        }
        else
        {
            firstLine = page * linesPerPage;
            lastLine = Main.min(firstLine + linesPerPage, lineCount) - 1;
        }
        drawLinesRange(graphics, drawCursor, firstLine, lastLine);
    }

    private final void drawLinesRange(Graphics graphics, boolean drawCursor, int firstLine, int lastLine)
    {
        int verticalOffset = 0;
        boolean highlighted = isHighlighted(firstLine);

        for (int line = firstLine; line <= lastLine; line++)
        {
            int lineStart = lineStart(line);
            int lineEnd = lineEnd(line);

            // Skip any leading '|' markers
            while (chars[lineStart] == '|')
            {
                lineStart++;
                if (lineStart == length)
                {
                    return;
                }
            }

            // A leading highlight tag starts highlighted text
            if (chars[lineStart] == '§')
            {
                lineStart++;
                highlighted = true;
            }

            // Pick style and color for the current highlight state
            int color;
            if (highlighted)
            {
                // color holds a font value passed to drawObjectText and textWidth, not a color;
                // colorC and colorB are the real colors.
                color = highlightFont;
                if (colorC != -1)
                {
                    graphics.setColor(colorC);
                }
            }
            else{
                color = font;
                if (colorB != -1)
                {
                    graphics.setColor(colorB);
                }
            }

            // A trailing '|' marker ends the highlight
            if (lineEnd > 0 && chars[lineEnd - 1] == '|')
            {
                // The current line keeps its chosen style; only the lines after it switch back to
                // the normal font.
                lineEnd--;
                highlighted = false;
            }

            int computedStartX;
            if (paused && line == lastLine)
            {
                // On the last line of a paused reveal, only the characters up to scrollPos are
                // counted; elsewhere the whole line is.
                computedStartX = alignOffset(lineEnd - lineStart);
            }
            else{
                computedStartX = lineEnd - lineStart;
            }

            drawSegment(graphics, color, drawCursor, dirty, lastLine, verticalOffset, line, lineStart, lineEnd, computedStartX);

            verticalOffset += lineSpacing + 1;
        }
        if (dirty)
        {
            dirty = false;
        }
    }

    private final void drawSegment(Graphics graphics, int color, boolean drawCursor, boolean dirty, int lastLine, int verticalOffset, int line, int lineStart, int lineEnd, int computedStartX)
    {
        if (lineEnd > lineStart && computedStartX > 0)
        {
            int alignmentOffset = 0;
            if (align == 1) // Graphics.HCENTER
            {
                int width = measureLine(color, line);
                alignmentOffset = (boxWidth - width) / 2;
            }
            else if (align == 8) // Graphics.RIGHT
            {
                int width2 = measureLine(color, line);
                alignmentOffset = boxWidth - width2;
            }
            // Full redraws draw the whole counted run; anchor 20 is Graphics.TOP plus
            // Graphics.LEFT.
            if (!drawCursor || dirty)
            {
                host.drawObjectText(color, graphics, chars, lineStart, computedStartX, alignmentOffset, verticalOffset, 20);
                return;
            }
            if (line == lastLine)
            {
                // Incremental mode draws only the last counted character of the last line, placed
                // after the width of the characters before it.
                int cursorWidth = host.textWidth(color, chars, lineStart, computedStartX - 1);
                host.drawObjectText(color, graphics, chars, lineStart + computedStartX - 1, 1, alignmentOffset + cursorWidth, verticalOffset, 20);
            }
        }
    }

    private final boolean isHighlighted(final int line) {
        // Scans back from the line start to the nearest marker: '§' means inside a highlight,
        // while '|' or no marker means outside.
        int i = lineStart(line);
        do {
            if (chars[i] == '§') {
                return true;
            }
            if (chars[i] == '|') {
                return false;
            }
        } while (--i >= 0);
        return false;
    }

    private final int lineStart(final int line) {
        return this.lineStarts[line];
    }

    private final int lineEnd(final int line) {
        if (line + 1 < this.lineCount) {
            return this.lineStarts[line + 1];
        }
        return this.length;
    }

    // Drops '_' soft hyphens in the line, turns a line-final one into '-', and pads the end with spaces.
    private void justifyLine(int line)
    {
        // Reads ahead with limit while writing at i, so the line keeps its length: 'ab_cd' becomes
        // 'abcd '.
        int lineEnd = lineEnd(line);
        int i = lineStart(line);
        int limit = i;

        while (i < lineEnd)
        {
            char ch = limit < lineEnd ? chars[limit] : ' ';
            if (ch == '_')
            {
                if (limit == lineEnd - 1)
                {
                    ch = '-';
                }
                else
                {
                    limit++;
                    continue;
                }
            }
            chars[i] = ch;
            i++;
            limit++;
        }
    }

    synchronized void wrapText()
    {
        synchronized (lock)
        {
            if (pending == null) // already wrapped
            {
                return;
            }
            for (int i = 0; i < length; i++)
            {
                chars[i] = pending.charAt(i);
            }
            int count = host.splitWords(chars, length, boxWidth, lineStarts, font, linesPerPage, !isPaused());
            for (int i = 0; i < count; i++)
            {
                justifyLine(i);
            }
            // The method is synchronized, so this monitor is already held and re-entered; page,
            // pending and lineCount change together for draw.
            synchronized (this)
            {
                page = 0;
                pending = null;
                lineCount = count;
            }
        }
        GameFlow.markDirty(true);
    }

    private int lineForOffset(int offset)
    {
        int i;
        // An exact start match returns that line, and the first larger start returns the one
        // before; offsets past every start map to the last line.
        for (i = 0; i < lineCount; i++)
        {
            if (lineStarts[i] == offset)
            {
                return i;
            }
            if (lineStarts[i] > offset)
            {
                return i - 1;
            }
        }
        return i - 1;
    }

    private int alignOffset(int count)
    {
        if (scrollPos == 0)
        {
            return 0;
        }
        int line = lineForOffset(scrollPos);
        if (line == -1)
        {
            return 0;
        }
        // Counts the characters revealed on scrollPos's line: start 12, scrollPos 15 and count 10
        // give 3.
        return Main.min(count, scrollPos - lineStarts[line]);
    }

    private final int measureLine(int color, int line)
    {
        short start = lineStarts[line];
        int nextLine = line + 1;
        int last;
        if (nextLine > lineCount - 1)
        {
            last = length - 1;
        }
        else
        {
            last = lineStarts[nextLine] - 1;
        }

        // Ignore trailing spaces when measuring
        for (; last > 0 && chars[last] == ' '; last--) {}

        // Width covers start through the last non-space, so justifyLine's padding does not shift
        // centred or right-aligned lines.
        return host.textWidth(color, chars, start, last - start + 1);
    }

    public void run()
    {
        // Lets wrapping run on another thread; GameFlow is restarted after the new lines are in
        // place.
        wrapText();
        GameFlow.restart();
    }
}
