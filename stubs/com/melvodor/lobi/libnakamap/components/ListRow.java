// Stand-in for the Lobi SDK's list row: a horizontal row whose children (from its layout) are its
// content areas, each holding one content view; also the one- and two-line text contents, and the
// index map that groups list rows under their initials.
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.collection.MutablePair;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ListRow extends LinearLayout {

    /** The text a row is indexed by. */
    public interface IndexTarget<T> {
        String pickup(T row);
    }

    /** One line of text: lobi_line_0. */
    public static class OneLine extends LinearLayout {
        public OneLine(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /** Two lines of text: lobi_line_0 and lobi_line_1. */
    public static class TwoLine extends LinearLayout {
        public TwoLine(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setText(int line, CharSequence text) {
            ((TextView) findViewById(line == 0 ? R.id.lobi_line_0 : R.id.lobi_line_1)).setText(text);
        }
    }

    public ListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getContentArea(int index) {
        return getChildAt(index);
    }

    public View getContent(int index) {
        return ((ViewGroup) getContentArea(index)).getChildAt(0);
    }

    /**
     * Each row with its index (the first letter of what target picks up) and an unchecked mark, in the
     * rows' order: rows sorted by that text come grouped by initial.
     */
    public static <T> List<MutablePair<Pair<String, T>, Boolean>> appendIndexMapCheckable(List<T> rows, IndexTarget<T> target) {
        List<MutablePair<Pair<String, T>, Boolean>> indexed = new ArrayList<MutablePair<Pair<String, T>, Boolean>>();
        for (T row : rows) {
            String text = target.pickup(row);
            String index = text.isEmpty() ? "" : text.substring(0, text.offsetByCodePoints(0, 1));
            indexed.add(new MutablePair<Pair<String, T>, Boolean>(new Pair<String, T>(index, row), Boolean.FALSE));
        }
        return indexed;
    }
}
