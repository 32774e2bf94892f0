/*
 * Finds views on an activity's screen by their text so tests can read and press them the way a
 * user would. texts walks the window's decor view depth first and collects every visible TextView,
 * which includes buttons and EditTexts because they extend TextView. find, input, click and all
 * work on that list in tree order.
 */
package com.minevel.agent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what an activity shows: every TextView (buttons included) in its content. */
final class Screens {
    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    static List<TextView> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first shown text that contains part, or null. */
    static TextView find(Activity activity, String part) {
        // Matching is by substring and the first hit in tree order wins, so a part that occurs in
        // two texts returns the earlier one.
        for (TextView text : texts(activity)) {
            if (text.getText().toString().contains(part)) return text;
        }
        return null;
    }

    /** The input whose hint contains part. */
    static EditText input(Activity activity, String part) {
        for (TextView text : texts(activity)) {
            // String.valueOf turns a missing hint into the text "null" instead of throwing.
            if (text instanceof EditText && String.valueOf(text.getHint()).contains(part)) return (EditText) text;
        }
        throw new AssertionError("no input " + part);
    }

    /** Clicks the shown button whose label contains part. */
    static void click(Activity activity, String part) {
        TextView button = find(activity, part);
        // The failure message lists the whole screen, to show what was there instead.
        if (button == null) throw new AssertionError("no button " + part + " in\n" + all(activity));
        button.performClick();
    }

    static String all(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (TextView text : texts(activity)) sb.append(text.getText()).append('\n');
        return sb.toString();
    }

    private static void collect(View view, List<TextView> found) {
        // A view that is not VISIBLE is skipped together with its subtree, so children of a hidden
        // layout never count even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }
}
