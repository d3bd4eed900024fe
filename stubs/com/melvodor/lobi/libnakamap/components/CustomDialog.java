// Stand-in for the Lobi SDK's dialog: an alert dialog with a text or a single-choice list, and
// buttons that hand the pressed button to a view click listener.
package com.melvodor.lobi.libnakamap.components;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.collection.Pair;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog extends AlertDialog {

    protected CustomDialog(Context context) {
        super(context);
    }

    public static CustomDialog createTextDialog(Context context, String text) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setMessage(text);
        return dialog;
    }

    /** A list of the items' texts, the ones marked true checked; picking an item calls listener. */
    public static CustomDialog createMultiLineWithSingleSelectDialog(Context context, List<Pair<String, Boolean>> items,
            AdapterView.OnItemClickListener listener) {
        CustomDialog dialog = new CustomDialog(context);
        List<String> texts = new ArrayList<String>();
        for (Pair<String, Boolean> item : items) {
            texts.add(item.first);
        }
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, texts));
        for (int i = 0; i < items.size(); i++) {
            list.setItemChecked(i, items.get(i).second);
        }
        list.setOnItemClickListener(listener);
        dialog.setView(list);
        return dialog;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        button(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        button(BUTTON_NEGATIVE, text, listener);
    }

    private void button(final int which, String text, final View.OnClickListener listener) {
        setButton(which, text, (dialog, button) -> listener.onClick(getButton(which)));
    }
}
