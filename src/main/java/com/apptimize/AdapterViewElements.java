/*
 * Builds the child list of a view-tree node that wraps an AdapterView. The view is held weakly.
 * Each attached child that the factory accepts becomes a child node keyed by its adapter position.
 * Click is the only event type ever reported for a view. The factory goes to the superclass and is
 * also kept here so that child nodes can be built through it.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewElements extends ViewNode
{
    /**
     * Held weakly so the node does not keep the view alive; once the view is collected,
     * collectChildren returns an empty list.
     */
    private final WeakReference<AdapterView> viewRef;
    private final NodeFactory factory;

    public AdapterViewElements(AdapterView view, ViewTreeNode source, Integer nodeId, NodeFactory factory)
    {
        super(view, source, nodeId, factory);

        viewRef = new WeakReference<>(view);

        this.factory = factory;
    }

    @Override
    protected List<NodeVariantSource> collectChildren()
    {
        boolean flag = NodeFactory.UNINSTALL;
        final List<NodeVariantSource> children = new ArrayList<>();

        AdapterView view = viewRef.get();
        if (view == null)
            return children;

        // Only attached child views are visited, so a list of 100 items showing 8 rows gives at
        // most 8 nodes.
        for (int i = 0, count = view.getChildCount(); i < count; i++)
        {
            if (factory.accepts(view.getChildAt(i)) || flag)
            {
                View childView = view.getChildAt(i);

                // The row is the adapter position, not the child index; for example, child 0 of a
                // list scrolled to item 40 gets row 40.
                Integer row = view.getPositionForView(childView);
                children.add(factory.createNode(childView, this, row));
            }
            if (flag)
                break;
        }

        return children;
    }

    @Override
    protected JSONArray getEventTypes(View view)
    {
        JSONArray eventTypes = new JSONArray();

        // A view that is not clickable gets an empty array, never null.
        if (view.isClickable())
            eventTypes .put(clickAction);

        return eventTypes ;
    }

    /**
     * The single event name reported for clickable views, set once when the class is initialised.
     */
    private static final String clickAction;


    // Decodes the message string
    static {
        char[] cArray = "".toCharArray();
        int n = 0;
        while (n < cArray.length)
        {
            int key = (n % 5 == 0) ? 7 : ((n % 5 == 1) ? 88 : ((n % 5 == 2) ? 74 : ((n % 5 == 3) ? 40 : 79)));
            cArray[n] = (char)(cArray[n] ^ key);
            n++;
        }
        clickAction = new String(cArray).intern();
    }
}
