/*
 * Parses a spec "size,x,y,bits" into a font size, operations on x and y, and anchor bits, then
 * applies them through formatX, formatY and formatAnchor. Fields left at -1 or null mean the spec
 * did not give them, and the apply methods then return their input unchanged. parse() reuses one
 * static instance, so each call overwrites the values seen by anyone holding an object that
 * parse() returned earlier.
 */
package ralrarex.android.ui;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;

public class TextFormat
{
    protected static TextFormat instance = null;

    protected int size;
    /**
     * Two ints: an operator code (0 none, 1 +, 2 -, 3 *, 4 /) and the operand times ten.
     */
    protected int[] yFormat;
    protected int[] xFormat;
    protected int styleBits;

    public
    TextFormat()
    {
        this.parseSpec(null);
    }

    public static TextFormat
    parse(String spec)
    {
        if (instance == null)
            instance = new TextFormat();
        instance.parseSpec(spec);

        return instance;
    }

    /* Parses "size,x,y,bits"; x and y may start with one of + - * /. */
    private void
    parseSpec(String spec)
    {
        // Reset first so that any field missing from the new spec reads as unset.
        this.size = -1;
        this.yFormat = null;
        this.xFormat = null;
        this.styleBits = -1;

        if (spec != null)
        {
            String[] tokens = StringUtil.splitTrimmed(spec, ",");
            for (int t = 0; t < tokens.length; t++)
            {
                String tok = tokens[t].trim();
                if (tok.length() == 0)
                    continue;
                // A token's position decides its meaning and empty tokens are skipped, so ",,2"
                // sets only y.
                if (t == 0)
                    this.size = Integer.parseInt(tok);
                else if (t == 1 || t == 2)
                {
                    char op = tok.charAt(0);
                    if (op == '+' || op == '-' || op == '*' || op == '/')
                        tok = tok.substring(1);

                    // Keeps one decimal place as an int: "1.55" gives 15, read back as 1.5.
                    int value = (int)(Float.parseFloat(tok) * 10);
                    int[] format = new int[2];
                    if (op == '+')
                        format[0] = 1;
                    else if (op == '-')
                        format[0] = 2;
                    else if (op == '*')
                        format[0] = 3;
                    else if (op == '/')
                        format[0] = 4;
                    format[1] = value;

                    if (t == 1)
                        this.xFormat = format;
                    else
                        this.yFormat = format;
                }
                else if (t == 3)
                    this.styleBits = Integer.parseInt(tok);
            }
        }
    }

    private static float
    applyFormat(float value, int[] format)
    {
        if (format != null)
        {
            float operand = format[1] / 10.0f;

            // Code 0, a number without an operator, replaces the value: spec "16,40" turns any x
            // into 40.0, while "16,+4" adds 4.
            if (format[0] == 0)
                value = operand;
            else if (format[0] == 1)
                value += operand;
            else if (format[0] == 2)
                value -= operand;
            else if (format[0] == 3)
                value *= operand;
            else
                value /= operand;
        }
        return value;
    }

    public final float
    formatX(float value)
    {
        return applyFormat(value, this.xFormat);
    }

    public final float
    formatY(float value)
    {
        return applyFormat(value, this.yFormat);
    }

    public final int
    getSize()
    {
        return this.size;
    }

    /* Bits 0x07 and 0x70 given in the spec replace those of the value. */
    public final int
    formatAnchor(int anchor)
    {
        // -1 when the spec has no fourth token; the anchor is then returned unchanged.
        if (this.styleBits != -1)
        {
            if (BitUtil.isSet(this.styleBits, 7))
                anchor = BitUtil.clearBits(anchor, 7);
            if (BitUtil.isSet(this.styleBits, 112))
                anchor = BitUtil.clearBits(anchor, 112);
            anchor |= this.styleBits;
        }
        return anchor;
    }
}
