/*
 * Reads MainActivity's visible state into plain strings for tests that print or check the screen,
 * with each static helper looking views up by resource ID. cards and clickCard both go through
 * list, which searches the Channels sub-fragment's view tree depth-first for the first
 * RecyclerView that is shown, so they see whichever list is visible there at the moment. Card text
 * comes from a recursive walk that collects every shown, non-empty TextView in layout order.
 */
package app;

import android.app.Activity;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.almabper.radioLithuania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads MainActivity's screen as a user sees it: the title, the tabs, the cards of the Channels tab's list.
 */
public final class MainScreen {

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing.
     */
    public static String title(Activity a) {
        return String.valueOf(((CollapsingToolbarLayout) a.findViewById(R.id.toolbar_layout)).getTitle());
    }

    /** Tab labels, the checked one in [brackets]. */
    public static List<String> tabs(Activity a) {
        List<String> result = new ArrayList<>();
        RadioGroup group = a.findViewById(R.id.radio_group__tabs);
        // One entry per child of the group, in child order, and every child is cast to
        // RadioButton. With the first of three buttons checked, the list reads "[A]", "B", "C".
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton b = (RadioButton) group.getChildAt(i);
            result.add(b.isChecked() ? "[" + b.getText() + "]" : String.valueOf(b.getText()));
        }
        return result;
    }

    /** The cards the Channels tab's list shows, each as its texts joined by " | ". */
    public static List<String> cards(Activity a) {
        List<String> result = new ArrayList<>();
        RecyclerView list = list(a);
        // The null check in the loop condition gives an empty list when no shown RecyclerView
        // exists. Only attached child views are read, which for a RecyclerView are the cards laid
        // out on screen, not every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            result.add(String.join(" | ", texts));
        }
        return result;
    }

    public static void clickCard(Activity a, int index) {
        // index counts attached child views, as cards does, so 0 is the first card on screen.
        list(a).getChildAt(index).performClick();
    }

    private static RecyclerView list(Activity a) {
        return find(a.findViewById(R.id.fragment__radio_channel_manager__sub_fragment));
    }

    private static RecyclerView find(View v) {
        // A RecyclerView that isShown rejects is not returned, and the search goes on into its
        // children and then its siblings, so the first shown match in depth-first order wins.
        if (v instanceof RecyclerView && v.isShown()) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private static void texts(View v, List<String> out) {
        // A view adds its own text before its children's, so texts come out in depth-first layout
        // order. Hidden or empty text views add nothing.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }
}
