/*
 * Lays out text carrying inline tags into runs, each a piece of one line with its own font, color,
 * blink period and effect color, placed inside an optional box. setText() translates and parses
 * the text, wraps and aligns it, and can shrink the font until it fits. paint() then draws the
 * runs with a typewriter reveal and blinking, and advance() moves both forward by one frame. The
 * static draw helpers keep up to eight finished layouts in a ring, keyed by text and settings, and
 * dispose the fonts of the layout they evict.
 */
package ralrarex.android.ui;

import ext.util.Lib;

import ralrarex.android.util.FastVector;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class TextLayout
{

    /**
     * The index of a matched tag selects its action in layout(), so the order of this array must
     * not change; entries with '=' match any token with the same prefix, such as "<co=255,0,0>".
     */
    private static final String[] tags = new String[]
    { "<co=>", "</co>", "<si=>", "</si>", "<st=>", "</st>", "<bl=>", "</bl>", "<po=>", "<bo=>", "</bo>" };

    private final class Run
    {
        public Font font;
        public int color;
        public int effectColor;
        public int blinkPeriod;
        public float advance;

        public float x, y;
        public String text;
        public int frame;

        public
        Run(Font font, int color, int blinkPeriod)
        {
            // The font is copied so that later tags changing the working font do not alter runs
            // made earlier.
            this.font = new Font(font);
            this.color = color;

            this.x = this.y = 0;
            this.blinkPeriod = blinkPeriod;
            this.text = "";
            this.effectColor = -1;
        }
    }

    /**
     * Set by the public constructor only for non-Japanese text; the static helpers always set it.
     */
    private boolean autoShrink;

    private Run[] runs = new Run[0];
    private Font font = new Font();
    private int color = Graphics.argb(0, 0, 0);
    private String text = "";
    /**
     * Lets a cache lookup reject most entries before comparing whole strings.
     */
    private int textHash = this.text.hashCode();
    /**
     * Counts revealed characters times 1000; paint() draws visibleChars / 1000 characters.
     */
    private int visibleChars = 0;
    private int charCount;
    /**
     * -1 means no wrapping and no clipping; boxHeight -1 means no vertical bound and no vertical
     * culling.
     */
    private float wrapWidth = -1;
    private float boxHeight = -1;
    /**
     * Fixed-point reveal speed: 1000 reveals one character per advance(), and 4500 reveals four
     * and a half.
     */
    private int revealStep = 1000;
    private int lineSpacing = 0;
    private float maxLineWidth = 0;
    /**
     * 17 is 1 | 16, which layout() reads as left and top, the same values "<po=lt>" sets.
     */
    private int align = 17;
    private boolean wrapCjk = false;
    /**
     * Scale the runs were laid out for; paint() lays out again when the graphics scale differs.
     */
    private float scale = IApplication.getInstance().getScale();
    /**
     * When -1, paint() uses the font height as this threshold.
     */
    private int maxLines;

    public
    TextLayout()
    {
        this(!Language.isJapanese());
    }

    private
    TextLayout(boolean autoShrink)
    {
        this.autoShrink = autoShrink;
    }

    public static void
    draw(Graphics g, String text, float x, float y, float width, float height, int color, int spacing, int align)
    {
        drawFormatted(null, g, text, x, y, width, height, color, spacing, align);
    }

    public static void
    draw(Graphics g, String text, int x, int y, int color, int align)
    {
        drawFormatted(null, g, text, x, y, -1, -1, color, 0, align);
    }

    private static void
    drawFormatted(TextFormat format, Graphics g, String text, float x, float y, float width, float height, int color, int spacing,
                  int align)
    {
        // The graphics font is resized in place for the format's size and set back at the end.
        Font savedFont = g.getFont();
        int savedFontSize = -1;
        float savedScale = g.getScale();

        /* 日本語には TextFormat は使いません */
        if (!Language.isJapanese() && format != null)
        {
            if (format.getSize() != -1)
            {
                if (format.getSize() != savedFont.getHeight())
                {
                    savedFontSize = savedFont.getHeight();
                    savedFont.setSize(format.getSize());
                }
            }

            // 0.01 is added before truncating, so a result like 9.999 becomes 10, not 9.
            x = (int)(format.formatX(x) + 0.01f);
            y = (int)(format.formatY(y) + 0.01f);
            align = format.formatAnchor(align);
        }

        int size = savedFont.getHeight();
        int textHash = text.hashCode();
        TextLayout layout = null;
        for (int i = 0; i < cache.length; i++)
        {
            // A cached layout is reused only if every setting that affects layout matches,
            // including font height and graphics scale.
            if (cache[i] != null && cache[i].textHash == textHash &&
                cache[i].text.length() == text.length() &&
                cache[i].text.equals(text) && cache[i].wrapWidth == width &&
                cache[i].boxHeight == height && cache[i].color == color &&
                cache[i].lineSpacing == spacing && cache[i].align == align &&
                cache[i].font.getHeight() == size && cache[i].scale == savedScale)
            {
                layout = cache[i];
                break;
            }
        }

        if (layout != null)
        {
            layout.paint(g, x, y);
        }
        else
        {
            // A new layout always auto-shrinks; finish() below reveals all of its text at once, so
            // no advance() calls are needed.
            layout = new TextLayout(true);

            layout.scale = savedScale;
            layout.setSize(width, height);
            layout.setFontSize(savedFont.getHeight());
            layout.setColor(color);
            layout.setLineSpacing(spacing);
            layout.setAlign(align);
            layout.setText(text);
            layout.finish();
            // The slot being replaced loses its layout: its run fonts and its own font are
            // disposed and references dropped.
            if (cache[cacheIndex] != null)
            {
                TextLayout layoutVictim = cache[cacheIndex];
                for (int i = layoutVictim.runs.length - 1; i >= 0; i--)
                {
                    Run run = layoutVictim.runs[i];
                    run.font.dispose();

                    run.font = null;
                    run.text = null;
                    layoutVictim.runs[i] = null;
                }

                layoutVictim.font.dispose();
                layoutVictim.font = null;
                layoutVictim.text = "";
            }

            cache[cacheIndex] = layout;
            // Round-robin eviction: after slot 7 the next new layout replaces slot 0.
            cacheIndex = (cacheIndex + 1) % cache.length;
            layout.paint(g, x, y);
        }

        if (savedFontSize != -1)
            savedFont.setSize(savedFontSize);
    }

    public static void
    drawWithFormat(TextFormat format, Graphics g, String text, float x, float y, int color)
    {
        // Align 2 centers horizontally and sets no vertical bits.
        drawFormatted(format, g, text, x, y, -1, -1, color, 0, 2);
    }

    private static int cacheIndex = 0;
    private static TextLayout[] cache = new TextLayout[8];

    public final int
    getHeight()
    {
        float height = 0;
        for (int i = 0; i < this.runs.length; i++)
        {
            Run run = this.runs[i];
            // Empty runs are skipped; the height is the lowest bottom edge among the runs.
            if (run.text.length() != 0 && run.y + run.font.getHeight() > height)
                height = run.y + run.font.getHeight();
        }
        // Adding 0.9 before truncating rounds up fractions above 0.1: 20.2 gives 21, while 20.05
        // gives 20.
        return (int)(height + 0.9f);
    }

    public final void
    setSize(float width, float height)
    {
        this.wrapWidth = width;
        this.boxHeight = height;
    }

    public final void
    setColor(int color)
    {
        this.color = color;
    }

    public final void
    setText(String text)
    {
        // Null becomes an empty string; reveal restarts from zero.
        this.text = (text == null) ? "" : text;
        this.textHash = this.text.hashCode();

        this.visibleChars = 0;

        layout();
        // The copy taken before shrinking is restored at the end, so the next setText() starts
        // from the original size while the runs keep their shrunk fonts.
        Font savedFont = new Font(this.font);

        /* Shrinks the font until the text fits the box; the font itself is restored afterwards. */
        if (this.autoShrink && this.boxHeight > 0)
        {
            // Each pass lowers the font by one and lays out again, stopping when the text fits
            // within boxHeight + 1 or the size reaches 3.
            while (this.boxHeight + 1 < getHeight())
            {
                int size = this.font.getHeight() - 1;
                this.font.setSize(size);
                layout();
                if (size == 3)
                    break;
            }

            // If the smallest size still overflows, the box grows to the text height so it is not
            // cut off.
            if (this.boxHeight < getHeight())
                this.boxHeight = getHeight();
        }

        // Only visible characters are stored in runs, so this count is the reveal limit used by
        // advance(), finish() and isComplete().
        this.charCount = 0;
        for (int i = 0; i < this.runs.length; i++)
            this.charCount += this.runs[i].text.length();
        this.font = savedFont;
    }

    public final void
    setFont(Font font)
    {
        this.font = new Font(font);
    }

    public final void
    paint(Graphics g, float x, float y)
    {
        boolean japanese = Language.isJapanese();

        // Runs hold positions computed for one scale, so a scale change requires a new layout
        // before drawing.
        if (g.getScale() != this.scale)
        {
            this.scale = g.getScale();
            layout();
        }

        int extraClipHeight = 0;
        if (!japanese)
        {
            // Boxed non-Japanese text gets 2 extra pixels of clip height.
            if (0 < this.boxHeight)
                extraClipHeight += 2;
        }

        // Runs keep the shrunk font while this.font was restored, so a first run whose height
        // differs from this.font shows that shrinking happened.
        if (this.maxLines != 0 && this.autoShrink)
        {
            if (this.wrapWidth != -1 && this.boxHeight != -1)
            {
                int maxLines = this.maxLines;
                if (maxLines == -1)
                    maxLines = this.font.getHeight();
                int firstSize = -1;
                if (this.runs.length > 0)
                    firstSize = this.runs[0].font.getHeight();

                /* Marks a box whose text had to be shrunk. */
                if (firstSize != -1 && firstSize != this.font.getHeight() && firstSize < maxLines)
                {
                    g.setRgb(0xff, 0, 0);
                    g.drawRectFrame(x - 2, y - 2, this.wrapWidth + 4, this.boxHeight + 4);
                    g.drawRectFrame(x - 3, y - 3, this.wrapWidth + 6, this.boxHeight + 6);
                }
            }
        }

        // setClipRect and popClip both depend on the same condition, so each push has its matching
        // pop.
        if (this.wrapWidth != -1)
            g.setClipRect(x, y, this.wrapWidth, this.boxHeight + extraClipHeight);

        int visibleChars = this.visibleChars / 1000;
        for (int i = 0; i < this.runs.length && visibleChars > 0; i++)
        {
            Run run = this.runs[i];
            float dX = x - 0;
            float dY = y - 0;
            float boxHeight = this.boxHeight;
            // Each run consumes up to its length from the remaining count; with 7 characters
            // revealed and runs of 5 and 4, the first run draws 5 and the second 2.
            int maxChars = visibleChars;
            if (visibleChars > run.text.length())
                maxChars = run.text.length();

            // A blinking run is shown only in the first half of its 2 * blinkPeriod frame cycle.
            if (run.blinkPeriod <= 0 || run.frame < run.blinkPeriod)
            {
                if (visibleChars != 0)
                {
                    // Runs entirely above or below the box are skipped but still consume revealed
                    // characters.
                    if (boxHeight == -1 || (!(run.y + dY + run.font.getHeight() < y) && !(y + boxHeight < run.y + dY)))
                    {
                        g.setColor(run.color);
                        if (maxChars >= run.text.length())
                        {
                            if (run.effectColor == -1)
                                run.font.drawString(g, run.text, run.x + dX, run.y + dY);
                            else
                                Lib.drawFontText(g, run.font, run.text, dX + run.x, dY + run.y, run.effectColor);
                        }
                        else
                        {
                            if (run.effectColor == -1)
                                run.font.drawString(g, run.text.substring(0, maxChars), run.x + dX, run.y + dY);
                            else
                                Lib.drawFontText(g, run.font, run.text.substring(0, maxChars), dX + run.x, dY + run.y, run.effectColor);
                        }
                    }
                }
            }

            visibleChars -= maxChars;
        }

        if (this.wrapWidth != -1)
            g.popClip();
    }

    public final void
    advance()
    {
        // Reveal is clamped to the full text, so isComplete() becomes true once everything is
        // revealed.
        this.visibleChars += this.revealStep;
        if (this.visibleChars > this.charCount * 1000)
            this.visibleChars = this.charCount * 1000;

        for (int i = 0; i < this.runs.length; i++)
        {
            if (this.runs[i].blinkPeriod > 0)
            {
                Run run = this.runs[i];
                // Frames run from 0 to 2 * blinkPeriod - 1 and wrap to 0.
                run.frame = (run.frame + 1) % (2 * run.blinkPeriod);
            }
        }
    }

    public final void
    setFontSize(int size)
    {
        this.font.setSize(size);
    }

    public final void
    reset()
    {
        this.visibleChars = 0;
    }

    public final void
    setAlign(int align)
    {
        this.align = align;
    }

    public final void
    setDefaultSpeed()
    {
        this.revealStep = 3000;

        // Non-Japanese text reveals half again as fast: 3000 becomes 4500.
        if (!Language.isJapanese())
            this.revealStep = this.revealStep * 3 / 2;
    }

    public final void
    setLineSpacing(int spacing)
    {
        this.lineSpacing = spacing;
    }

    public final void
    finish()
    {
        visibleChars = charCount * 1000;
    }

    public final boolean
    isComplete()
    {
        // -1 is also treated as complete.
        return visibleChars == -1 || visibleChars >= charCount * 1000;
    }

    private void
    layout()
    {
        // Empty text gives no runs, so getHeight() returns 0 and paint() draws nothing.
        if (this.text.length() == 0)
        {
            this.runs = new Run[0];
            return;
        }

        boolean japanese = Language.isJapanese();
        int blinkPeriod = 0;
        int color = this.color;
        // The low three bits hold the horizontal alignment (1 left, 2 center, 4 right) and bits
        // 0x70 the vertical (16 top, 32 middle, 64 bottom); "<po=>" tags override them.
        int alignH = align & 0x07;
        int alignV = align & 0x70;
        Font font = new Font(this.font);
        font.setScale(this.scale);
        int lineHeight = this.font.getHeight();
        float y = 0;
        float lineWidth = 0;
        int lineStartRun = 0;
        this.maxLineWidth = 0;

        Run run = null;

        // "<br>" becomes '\n', so a line break takes the same path as a typed newline.
        String text = StringUtil.replaceAll(Language.translate(this.text), "<br>", "\n");

        boolean needRun = true;
        boolean breakWord = true;
        int effectColor = -1;
        FastVector<Run> runs = new FastVector<Run>();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);

            /*
             * Checking for tags.
             */
            if (ch == '<')
            {
                // A '<' with no '>', or one whose token matches no tag, falls through and is laid
                // out as a normal character.
                int rightBracket = text.indexOf('>', i);
                if (rightBracket != -1)
                {
                    /* A '<' whose '>' is too far away is dropped. */
                    if (rightBracket - i > 32)
                        continue;

                    String token = text.substring(i, rightBracket + 1);
                    int k;
                    for (k = 0; k < tags.length; k++)
                    {
                        if (tags[k].compareTo(token) == 0 ||
                            tags[k].indexOf('=') != -1 && token.indexOf('=') != -1 && token.startsWith(tags[k].substring(0, tags[k].indexOf('=') + 1)))
                            break;
                    }
                    if (k < tags.length)
                    {
                        int size = 0;
                        int argb = 0;
                        String arg = "";

                        // The argument is tried both as decimal and as hex: "<co=ff0000>" gives
                        // red, while "<co=10>" gives size 10 and argb 0x10.
                        if (token.indexOf('=') != -1)
                        {
                            arg = token.substring(token.indexOf('=') + 1, token.length() - 1);
                            try
                            {
                                size = Integer.parseInt(arg);
                            }
                            catch (Exception ex)
                            {
                            }

                            try
                            {
                                argb = Integer.parseInt(arg, 16);
                            }
                            catch (Exception ex)
                            {
                            }

                            /* The color may also be given as decimal r,g,b. */
                            if (k == 0 && argb == 0 && arg.indexOf(',') != -1)
                            {
                                String[] comp = StringUtil.splitTrimmed(arg, ",");
                                if (comp.length > 0)
                                    argb |= Integer.parseInt(comp[0]) << 16;
                                if (1 < comp.length)
                                    argb |= Integer.parseInt(comp[1]) << 8;
                                if (2 < comp.length)
                                    argb |= Integer.parseInt(comp[2]) << 0;
                            }
                        }

                        // The tag index picks the action: set or restore color, size, style, blink
                        // or effect color, or reposition by alignment.
                        if (k == 0)
                            color = Graphics.argb((argb >> 16) & 0xff, (argb >> 8) & 0xff, (argb >> 0) & 0xff);
                        else if (k == 1)
                            color = this.color;
                        else if (k == 2)
                        {
                            font.setSize(size);
                            if (lineHeight < font.getHeight())
                                lineHeight = font.getHeight();
                        }
                        else if (k == 3)
                        {
                            font.setSize(this.font.getHeight());
                            if (lineHeight < font.getHeight())
                                lineHeight = font.getHeight();
                        }
                        else if (k == 4)
                            font.setStyle(size);
                        else if (k == 5)
                            font.setStyle(this.font.getStyle());
                        else if (k == 6)
                            blinkPeriod = size;
                        else if (k == 7)
                            blinkPeriod = 0;
                        else if (k == 8)
                        {
                            if (arg.indexOf('l') != -1)
                                alignH = 1;
                            if (arg.indexOf('c') != -1)
                                alignH = 2;
                            if (arg.indexOf('r') != -1)
                                alignH = 4;
                            if (arg.indexOf('t') != -1)
                                alignV = 16;
                            if (arg.indexOf('m') != -1)
                                alignV = 32;
                            if (arg.indexOf('b') != -1)
                                alignV = 64;
                            // Repositioning restarts y at 0, so text after "<po=>" is placed from
                            // the top of the layout again.
                            y = 0;
                        }
                        else if (k == 9)
                        {
                            effectColor = Graphics.argb((argb >> 16) & 0xff, (argb >> 8) & 0xff, (argb >> 0) & 0xff);
                        }
                        else if (k == 10)
                            effectColor = -1;

                        // The loop's increment then moves past '>'; needRun makes the next visible
                        // character start a run with the new attributes.
                        i = rightBracket;

                        needRun = true;
                        continue;
                    }
                }
            }
            float w = 0;
            // Newline and carriage return get zero width and so are never added to a run.
            if (ch != '\n' && ch != '\r')
                w = font.stringWidth(String.valueOf(ch));

            boolean newLine = (ch == '\n');
            if (!newLine)
            {
                if (this.wrapWidth != -1 && lineWidth + w > this.wrapWidth - 0)
                {
                    /*
                     * kuten and touten stay at the end of the line.
                     */
                    if (this.wrapCjk && (ch == '\u3002' || ch == '\u3001'))
                        w = 0;
                    else
                        newLine = true;
                }
            }
            if (!japanese)
            {
                /*
                 * Measure the whole word at its first character.
                 */
                if (breakWord && ch != ' ')
                {
                    // At the first character of a word, the width up to the next space or newline
                    // is summed with tags skipped, so a word that cannot fit on the current line
                    // moves whole to the next line.
                    int j = text.length();
                    for (j = i; j < text.length(); j++)
                    {
                        if (text.charAt(j) == ' ' || text.charAt(j) == '\n' || text.startsWith("<br>", j))
                            break;
                    }

                    if (j - i > 0)
                    {
                        float wordWidth = 0;
                        for (int p = i; p < j; p++)
                        {
                            /* Ignore tags. */
                            char lookingCh = text.charAt(p);
                            if (lookingCh == '<')
                            {
                                if (text.startsWith("<co=", p) ||
                                    text.startsWith("<si=", p) ||
                                    text.startsWith("<st=", p) ||
                                    text.startsWith("<po=", p) ||
                                    text.startsWith("<bl=", p) ||
                                    text.startsWith("<bo=", p) ||
                                    text.startsWith("</", p) ||
                                    text.startsWith("<br>", p))
                                {
                                    int et = text.indexOf('>', p + 1);
                                    if (et != -1)
                                    {
                                        p = et;
                                        continue;
                                    }
                                }
                            }
                            wordWidth += font.stringWidth(String.valueOf(lookingCh));
                        }

                        /* If word exceeds wrap width, newLine it. */
                        if (this.wrapWidth != -1 && lineWidth + wordWidth > this.wrapWidth - 0)
                            newLine = true;
                    }

                    // Stays false until a space, so only a word's first character triggers this
                    // measurement.
                    breakWord = false;
                }

                if (ch == ' ')
                {
                    breakWord = true;
                    // A space that causes a break gets zero width, so the new line does not start
                    // with it.
                    if (newLine)
                        w = 0;
                }
            }
            if (newLine)
            {
                float dX = 0;

                // With wrapWidth 200 and a 120-wide line, centering gives dX 40 and right
                // alignment 80; with no wrap width the line is centered on, or ends at, x 0.
                if (alignH == 2)
                {
                    if (this.wrapWidth == -1)
                        dX = 0 - (lineWidth / 2);
                    else
                        dX = 0 + ((this.wrapWidth - 0) / 2) - (lineWidth / 2);
                }
                if (alignH == 4)
                {
                    if (this.wrapWidth == -1)
                        dX = 0 - lineWidth;
                    else
                        dX = this.wrapWidth - lineWidth;
                }

                float caret = dX;
                for (int r = lineStartRun; r < runs.size(); r++)
                {
                    Run llRun = runs.elementAt(r);
                    llRun.x = caret;
                    // Each run is centered vertically in its line: line height 24 and a 16-high
                    // font place it 4 below the line top.
                    llRun.y = y + (lineHeight - llRun.font.getHeight()) / 2;
                    caret += llRun.advance;
                }

                /*
                 * Start of new line!
                 */
                lineWidth = 0;
                lineStartRun = runs.size();
                // Line spacing is added only between lines, not after the last one.
                y += lineHeight + lineSpacing;

                // The next line's height starts from the current font and grows only when a size
                // tag raises it.
                lineHeight = font.getHeight();
                needRun = true;
            }

            // Runs are made only when a visible character arrives, so tags and breaks create no
            // empty runs, and every run lies on a single line.
            if (w > 0 && needRun)
            {
                run = new Run(font, color, blinkPeriod);
                run.effectColor = effectColor;
                runs.addElement(run);
                needRun = false;
            }

            if (w > 0)
            {
                run.text = run.text + ch;
                run.advance += w;
                lineWidth += w;
                if (this.maxLineWidth < lineWidth)
                    this.maxLineWidth = lineWidth;
            }
        }

        // The last line has no newline after it and is placed here in the same way.
        if (lineStartRun < runs.size())
        {

            float dX = 0;

            if (alignH == 2)
            {
                if (this.wrapWidth == -1)
                    dX = 0 - (lineWidth / 2);
                else
                    dX = 0 + ((this.wrapWidth - 0) / 2) - (lineWidth / 2);
            }
            if (alignH == 4)
            {
                if (this.wrapWidth == -1)
                    dX = 0 - lineWidth;
                else
                    dX = this.wrapWidth - lineWidth;
            }

            float caret = dX;
            for (int r = lineStartRun; r < runs.size(); r++)
            {
                Run llRun = runs.elementAt(r);
                llRun.x = caret;
                llRun.y = y + (lineHeight - llRun.font.getHeight()) / 2;
                caret += llRun.advance;
            }
            y += lineHeight;
        }

        float dY = 0;
        // Middle and bottom alignment shift all runs by the leftover box height: box 100 and text
        // 60 give 20 for middle and 40 for bottom.
        if (alignV == 32)
        {
            if (this.boxHeight == -1)
                dY = -y / 2;
            else
                dY = (this.boxHeight - y) / 2;
        }
        else if (alignV == 64)
        {
            if (this.boxHeight == -1)
                dY = 0 - y;
            else
                dY = 0 + (this.boxHeight - 0) - y;
        }
        /* Text taller than the box starts at its top. */
        if (boxHeight != -1 && dY < 0)
            dY = 0;

        // The vertical shift is applied while copying the runs into the array paint() reads.
        this.runs = new Run[runs.size()];
        for (int p = 0; p < this.runs.length; p++)
        {
            this.runs[p] = runs.elementAt(p);
            this.runs[p].y += dY;
        }
    }
}
