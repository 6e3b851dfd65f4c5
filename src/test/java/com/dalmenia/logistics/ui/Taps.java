/*
 * Helpers shared by UI tests to act as a finger would. They find and tap a list or grid row by its
 * text across all open windows, read every row's text from an adapter, and type on the
 * CommNumActivity keypad. They also click or fill views of the top screen and go from home to the
 * More tab. Taps that start app work step the driver afterwards so posted work runs; type does
 * not.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Taps the log-in, register and password tests share: rows of lists and grids, keypad keys, views
 * in dialogs (without stepping, so a started dialer intent can still be read), and the way from
 * the start to the More tab.
 */
public final class Taps {
    private Taps() {
    }

    /** Taps the first row of a shown list or grid that shows the text, as a finger on it would. */
    public static void tapRow(AppDriver app, String text) {
        // WindowManagerGlobal keeps the root view of every window, dialogs included, in its
        // private mViews list, read here by reflection.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Searches from the last root added, the topmost window, so a row in an open dialog wins
        // over the screen beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (tapRowIn(roots.get(i), text)) {
                app.step();
                return;
            }
        }
        // Fails the test when no visible row in any window shows the text.
        throw new AssertionError("no row shows " + text);
    }

    private static boolean tapRowIn(View v, String text) {
        // Hidden or gone subtrees are skipped, so a row inside them is never tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // Only laid-out children are searched, so a row scrolled out of view cannot be tapped.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (AppDriver.find(row, text) != null) {
                    // getPositionForView maps the child to its adapter position, which differs
                    // from the child index once the list has scrolled.
                    int position = list.getPositionForView(row);
                    // performItemClick runs the list's item click listener as a tap would.
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
        }
        // An AdapterView with no matching row is still searched as a ViewGroup, as is any other
        // container.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapRowIn(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the view textId in each row of a list or grid, in order (shown or not). */
    public static List<String> rowTexts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row for each position, so rows off screen are included; textId must
            // name a TextView in every row.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(String.valueOf(((TextView) row.findViewById(textId)).getText()));
        }
        return texts;
    }

    /** On a CommNumActivity keypad: presses the keys of the value, then 确定. */
    public static void keypad(AppDriver app, String value) {
        // Waits up to 5 s for the keypad screen to be on top.
        GridView keys = app.waitForScreen(CommNumActivity.class, 5000).findViewById(R.id.numletter_gv);
        for (char c : value.toCharArray()) {
            View key = null;
            // Takes the first key whose label equals the character; only keys laid out in the grid
            // are compared.
            for (int i = 0; i < keys.getChildCount() && key == null; i++) {
                if (String.valueOf(c).equals(((TextView) keys.getChildAt(i)).getText().toString())) {
                    key = keys.getChildAt(i);
                }
            }
            // A character with no key fails here rather than being skipped.
            assertNotNull("no key " + c, key);
            key.performClick();
        }
        app.click("确定");
    }

    /** Clicks a view of the top screen by id, as a tap on it. */
    public static void tap(AppDriver app, int id) {
        // Steps after the click so work posted by it runs before the test goes on.
        app.current().findViewById(id).performClick();
        app.step();
    }

    /** Types into an edit box of the top screen. */
    public static void type(AppDriver app, int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /** From home: the 找货 tile, then the More tab; returns the tab screen. */
    public static IndexActivity moreTab(AppDriver app) {
        // The 找货 tile opens IndexActivity; tab 4 of its tab widget is More.
        tap(app, R.id.goods_btn);
        IndexActivity index = app.waitForScreen(IndexActivity.class, 5000);
        index.getTabWidget().getChildTabViewAt(4).performClick();
        app.step();
        return index;
    }
}
