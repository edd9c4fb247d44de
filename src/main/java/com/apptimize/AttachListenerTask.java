package com.apptimize;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Hooks the view's clicks to the node's click-type tracked entries. A click always sends a
 * TYPE_VIEW_CLICKED accessibility event, so this leaves the app's own click listener in place.
 */
class AttachListenerTask implements Runnable
{
    final ViewNode node;
    final View view;

    AttachListenerTask(ViewNode node, View view)
    {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run()
    {
        for (TrackedEntry entry : node.entries)
        {
            if (entry.getType().equals(ViewNode.STRINGS[0x04]))
            {
                view.setAccessibilityDelegate(new ClickDelegate(node));
                return;
            }
        }
    }

    static class ClickDelegate extends View.AccessibilityDelegate
    {
        private final ViewNode node;

        ClickDelegate(ViewNode node)
        {
            this.node = node;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType)
        {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
            {
                for (TrackedEntry entry : node.entries)
                {
                    if (entry.getType().equals(ViewNode.STRINGS[0x04]))
                    {
                        node.tracker.track(entry.getEvent());
                    }
                }
            }
            super.sendAccessibilityEvent(host, eventType);
        }
    }
}
