/*
 * Checks that a dashboard edit reaches a shown Android view and survives the app's own later
 * changes, and that a screen shown while the SDK is still starting gets tracked. The setup helper
 * clears the process-wide setup, calls Apptimize.setup and drains TaskRunner. edit builds the
 * listener's request from the identifiers of the view's node, and node finds that node among
 * FragmentTracker's shown nodes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VisualVariantTest
{
    @Test
    public void anEditIsAppliedToTheShownViewAndKeptWhenTheAppSetsItAgain() throws Exception
    {
        setup();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("A");
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "row" }));
        layout.addView(text);
        layout.addView(list);
        activity.setContentView(layout);
        // Runs the activity through its start-up lifecycle so that the layout is shown and its
        // nodes exist.
        controller.setup();
        // The list's row, there from the first layout on, has its node
        assertNotNull(node(list.getChildAt(0)));

        // Color.RED comes from the array [255,0,0].
        edit(text, "setText", "B", "setTextColor", new JSONArray("[255,0,0]"));
        assertEquals("B", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // Rewritten app code sets the colour through the SDK (id 1: the second editable property's setter); unlike
        // a new text, a new colour brings no layout
        ObjectInvoker.invoke(text, 1, Color.BLUE, null, null, null, null, null, null, null);
        assertEquals(Color.BLUE, text.getCurrentTextColor());
        // Running the queued main-thread work lets the SDK put the edited red back; the text stays
        // "B".
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals("B", text.getText().toString());
    }

    @Test
    public void aScreenShownWhileTheSdkStartsIsFollowed() throws Exception
    {
        ProcessSyncTest.forgetSetup();
        ProcessSyncTest.declareApp(RuntimeEnvironment.getApplication());
        CountDownLatch starting = new CountDownLatch(1);
        // The posted task keeps TaskRunner waiting on the latch (up to 10 seconds) while setup is
        // called and the activity is shown; countDown below releases it.
        TaskRunner.post(() -> {
            try
            {
                starting.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        TextView text = new TextView(controller.get());
        controller.get().setContentView(text);
        controller.setup();
        starting.countDown();
        // The empty task and the looper idle let the work queued during startup run before the
        // node is looked up.
        TaskRunner.runAndWait(() -> { });
        ShadowLooper.idleMainLooper();
        assertNotNull(node(text));
    }

    /** Apptimize.setup as an app calls it. The sandbox keeps the last setup between tests: it is forgotten first. */
    static void setup() throws Exception
    {
        ProcessSyncTest.forgetSetup();
        ProcessSyncTest.declareApp(RuntimeEnvironment.getApplication());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        TaskRunner.runAndWait(() -> { });
    }

    /** The dashboard's edit of a shown view's properties (name, value, ...), as the setup's listener takes it. */
    static void edit(View view, Object... propertiesAndValues) throws Exception
    {
        // Entries are consumed in pairs as [node identifiers, property name, value]; an odd count
        // throws ArrayIndexOutOfBoundsException, and a view with no node throws
        // NullPointerException.
        JSONArray changes = new JSONArray();
        for (int i = 0; i < propertiesAndValues.length; i += 2)
        {
            changes.put(new JSONArray().put(MapComparator.toJsonArray(node(view).getIdentifiers()))
                    .put(propertiesAndValues[i]).put(propertiesAndValues[i + 1]));
        }
        // All changes go as one array under a single key of one object to the reporter's listener.
        Apptimize.getCore().getReporter().listener.onEditRequest(new JSONObject().put("", changes));
    }

    static NodeVariantSource node(View view)
    {
        // Compares by identity against each node's view reference and returns the first match, or
        // null when the view is not shown; every shown node is cast to ViewNode.
        for (NodeVariantSource node : FragmentTracker.running.shownNodes())
        {
            if (((ViewNode) node).getViewRef().get() == view)
            {
                return node;
            }
        }
        return null;
    }
}
