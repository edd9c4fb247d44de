package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
    public void resumedActivityIsDescribedAndOverridesStayApplied() throws Exception
    {
        NodeFactory nf = new NodeFactory(new NodeProperties(RuntimeEnvironment.getApplication().getResources(), null),
                new RetryState(), new EventTracker(null));
        FragmentTracker ft = new FragmentTracker(nf, false);
        new LifecycleTracker(RuntimeEnvironment.getApplication()).register(ft);
        final List<ViewInfo> shown = new ArrayList<ViewInfo>();
        ft.setListener(new ViewEventListener()
        {
            @Override
            public void onViewUpdate(ViewInfo info, View view)
            {
                shown.add(info);
            }

            @Override
            public void onUpdate(ViewInfo info)
            {
            }
        });
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LinearLayout layout = new LinearLayout(controller.get());
        TextView text = new TextView(controller.get());
        text.setText("A");
        text.setTextColor(Color.BLUE);
        layout.addView(text);
        controller.get().setContentView(layout);
        controller.start().resume();

        assertEquals(1, shown.size());
        ViewInfo info = shown.get(0);
        assertEquals(controller.get().getWindow().getDecorView(), info.getRootView());
        ViewNode textNode = nodeOf(info, text);
        assertNotNull(textNode);
        // Every key is the hidden "": each object keeps only its last put (the actions; each action its value).
        JSONArray actions = textNode.toJson().getJSONArray("");
        assertEquals(4, actions.length());
        assertEquals("A", actions.getJSONObject(0).get(""));
        assertEquals("[0,0,255,255]", actions.getJSONObject(1).get("").toString());
        assertEquals(1, info.toJson().length());
        List<MapComparator> path = textNode.getIdentifiers();
        assertEquals(new MapComparator(Collections.singletonMap("", TextView.class.getName() + "[0]")),
                path.get(path.size() - 1));

        ft.setResult(new ResultSet(Arrays.asList(new ResultEntry(path, "setText", "B", null),
                new ResultEntry(path, "setTextColor", new JSONArray("[255,0,0]"), null),
                new ResultEntry(path, "setAlpha", 0.5, null)), 1));
        assertEquals("B", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(1f, text.getAlpha(), 0f);

        textNode = nodeOf(info, text);
        text.setText("C");
        textNode.overrideValue(nf.getProperties().findField(text, "setText"), TextView.class.getMethod("setText", CharSequence.class));
        ShadowLooper.idleMainLooper();
        assertEquals("B", text.getText().toString());
        JSONObject described = nodeOf(info, text).toJson();
        assertEquals("B", described.getJSONArray("").getJSONObject(0).get(""));

        text.setText("D");
        controller.pause().resume();
        assertEquals("B", text.getText().toString());
        ft.setResult(ResultSet.empty());
        text.setText("E");
        controller.pause().resume();
        assertEquals("E", text.getText().toString());
    }

    private static ViewNode nodeOf(ViewInfo info, View view)
    {
        Set<VariantSource2> nodes = new HashSet<VariantSource2>();
        info.collectDescendants(nodes);
        for (VariantSource2 node : nodes)
        {
            if (((ViewNode) node).getViewRef().get() == view)
            {
                return (ViewNode) node;
            }
        }
        return null;
    }
}
