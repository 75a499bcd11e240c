/*
 * Checks that the help screen's first text view, reached by position under the content view, opens
 * with the help title.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpPageShowsItsText() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view is found by position, first child of the layout's root, so reordering that
        // layout breaks this lookup.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("E友联系人帮助"));
    }
}
