/*
 * Builds the child list of a view-tree node that wraps a ViewGroup. The constructor throws
 * IllegalArgumentException for groups the availability check refuses. collectChildren asks the
 * group for each accepted child's position through a method found by reflection under one of two
 * names and cached on first success. It then builds a child node from that position. Reflection
 * failures are logged and that child is dropped, without stopping the walk.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewGroupElements extends ViewNode {

    private final WeakReference<ViewGroup> groupRef;
    private final NodeFactory factory;

    public ViewGroupElements(ViewGroup group, ViewTreeNode source, Integer nodeId, NodeFactory factory)
    {
        super(group, source, nodeId, factory);

        // This runs after super, so the superclass constructor has already seen the group by the
        // time an ineligible one is rejected.
        if (!ClassAvailabilityChecker.isViewEligible(group))
        {
            throw new IllegalArgumentException(messages[5]);
        }

        groupRef = new WeakReference<>(group);

        this.factory = factory;
    }

    @Override
    protected List<NodeVariantSource> collectChildren() {

        boolean flag = NodeFactory.UNINSTALL;
        final List<NodeVariantSource> children = new ArrayList<>();

        // A group that has been collected gives an empty list.
        ViewGroup view = groupRef.get();
        if (view == null)
            return children;

        for (int i = 0, count = view.getChildCount(); i < count; ++i) {
            View childView = view.getChildAt(i);
            // Rejected children are skipped before any reflective call is made.
            if (!factory.accepts(childView) && !flag)
                continue;

            try {
                // The lookup uses the runtime class of the group. The first name is tried, then
                // the second if the first is missing.
                if (cachedMethod == null) {
                    try {
                        // getMethod finds only public methods, including inherited ones, that take
                        // exactly one View argument.
                        cachedMethod = view.getClass().getMethod(messages[1], View.class);
                    } catch (NoSuchMethodException e) {
                        // If this name is missing too, the exception is caught below for this
                        // child and cachedMethod stays null, so the next accepted child retries
                        // the lookup.
                        cachedMethod = view.getClass().getMethod(messages[3], View.class);
                    }
                }
                // The reflected return value is unboxed and used as the child's row.
                int position = (Integer)cachedMethod.invoke(view, childView);
                children.add(factory.createNode(childView, this, position));
            } catch (NoSuchMethodException e) {
                Logger.log(tag, messages[2]);
            } catch (IllegalAccessException e) {
                Logger.logException(tag, messages[4], e);
            } catch (InvocationTargetException e) {
                Logger.logException(tag, messages[0], e);
            }
            if (flag)
                break;
        }
        return children;
    }
    /**
     * An instance field, so each node does its own lookup the first time it finds a method.
     */
    private Method cachedMethod = null;
    private static final String[]  messages;
    private static final String tag;
    // Decodes the message strings
    static {
        String[] sArray = new String[6];
        String[] encoded = {"", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++)
        {
            char[] cArray = encoded[i].toCharArray();
            int n = 0;
            while (n < cArray.length)
            {
                int key = (n % 5 == 0) ? 63 : ((n % 5 == 1) ? 70 : ((n % 5 == 2) ? 86 : ((n % 5 == 3) ? 2 : 28)));
                cArray[n] = (char)(cArray[n] ^ key);
                n++;
            }
            sArray[i] = new String(cArray).intern();
        }
        messages = sArray;
        // The class's simple name, used as the tag for every log entry this class writes.
        tag = ViewGroupElements.class.getSimpleName();
    }
}
