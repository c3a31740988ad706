/*
 * Starts the main screen under Robolectric and prints each text view below the root as its
 * resource entry name and text, walking view groups depth-first in child order.
 */
package com.lanredex.container;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the screen in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.views.rootView);
    }

    private static void print(View view) {
        // Tested before the group case, so checkboxes, which are text views, print too; each text
        // view reached needs an id, since getResourceEntryName throws for a view without one.
        if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
