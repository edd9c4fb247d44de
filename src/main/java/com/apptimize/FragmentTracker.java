package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows what the screen shows (the resumed activity, fragments, popups) for the visual editor and the
 * visual variants: builds the node tree of each part, applies the current result to it, runs its start and
 * end actions and reports it to the listener.
 */
public class FragmentTracker implements ActivityCallbacks
{
    /** The tracker of the running SDK; the app's intercepted setter calls reach its nodes. */
    static volatile FragmentTracker running;

    final NodeFactory factory;
    final boolean requireEnabled;
    final Map<Object, Boolean> fragmentEnabled = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    final FragmentObserver fragmentObserver = new FragmentObserver();
    final ScrollHandler scrollHandler = new ScrollHandler(this);
    final PopupHandler popupHandler = new PopupHandler(this);

    ResultSet result = ResultSet.empty();
    private ViewEventListener listener;
    private Activity current;
    private final ScrollChangeListener scrollListener = new ScrollChangeListener(this);
    final Map<View, ViewInfo> shown = new WeakHashMap<View, ViewInfo>();
    private final List<ActivityCallback> pending = new ArrayList<ActivityCallback>();
    // The tree is built before the first layout, which gives lists their rows: build and apply again then
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            if (current != null)
            {
                current.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            refresh();
        }
    };

    public FragmentTracker(NodeFactory factory, boolean requireEnabled)
    {
        this.factory = factory;
        this.requireEnabled = requireEnabled;
    }

    public void setListener(ViewEventListener listener)
    {
        this.listener = listener;
    }

    /** Sets the visual changes in force and applies them to everything shown. */
    public void setResult(ResultSet result)
    {
        this.result = result;
        refresh();
    }

    public void setFragmentEnabled(Object fragment, boolean enabled)
    {
        fragmentEnabled.put(fragment, enabled);
    }

    /** A fragment's view was created; it is handled on the UI thread. */
    public void onFragmentView(Object fragment, View root, Integer pagerPosition)
    {
        factory.getRetryState().submit(new FragmentViewTask(this, fragment, root, pagerPosition));
    }

    /** A popup window was shown; it is handled once an activity is resumed. */
    public void onPopup(Object popup, View root)
    {
        ActivityCallback callback = new PopupActivityListener(this, buildViewInfo(popup, root, null));
        if (current != null)
        {
            callback.onActivity(current);
        }
        else
        {
            pending.add(callback);
        }
    }

    ViewInfo buildViewInfo(Object owner, View root, Integer position)
    {
        return new ViewInfo(this, owner, root, position);
    }

    /** Applies the current result again to every part shown and reports each one. */
    void refresh()
    {
        for (ViewInfo info : new ArrayList<ViewInfo>(shown.values()))
        {
            info.refresh();
            if (listener != null)
            {
                listener.onUpdate(info);
            }
        }
    }

    /** The app called a property's setter on a view shown: the view's node puts its override back. */
    void overrideValue(View view, Method setter)
    {
        InvocationRecord<?, ?, ?> field = factory.getProperties().findField(view, setter.getName());
        if (field == null)
        {
            return;
        }
        for (NodeVariantSource node : shownNodes())
        {
            if (((ViewNode) node).getViewRef().get() == view)
            {
                node.overrideValue(field, setter);
            }
        }
    }

    /** The nodes of every part shown. */
    List<NodeVariantSource> shownNodes()
    {
        List<NodeVariantSource> nodes = new ArrayList<NodeVariantSource>();
        for (ViewInfo info : new ArrayList<ViewInfo>(shown.values()))
        {
            nodes.addAll(info.nodes());
        }
        return nodes;
    }

    /** Shows the part (or, with null, ends the part shown) at the root view. */
    static void show(FragmentTracker tracker, ViewInfo info, View root)
    {
        ViewInfo old = tracker.shown.remove(root);
        if (old != null)
        {
            old.runEndActions();
        }
        if (info != null)
        {
            tracker.shown.put(root, info);
            info.refresh();
            info.runStartActions();
        }
        if (tracker.listener != null)
        {
            tracker.listener.onViewUpdate(info, root);
        }
    }

    /** The fragment is not to be shown with variants. */
    static void forgetFragment(FragmentTracker tracker, Object fragment, Integer position)
    {
        tracker.fragmentObserver.forget(fragment);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        current = activity;
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        show(this, buildViewInfo(activity, decor, null), decor);
        List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>(pending);
        pending.clear();
        for (ActivityCallback callback : callbacks)
        {
            callback.onActivity(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        show(this, null, decor);
        current = null;
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    /** The fragments whose views are being shown. */
    static class FragmentObserver
    {
        private final Set<Object> fragments = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

        void observe(Object fragment)
        {
            fragments.add(fragment);
        }

        void forget(Object fragment)
        {
            fragments.remove(fragment);
        }
    }

    /** Scrolling moves the views: report the parts shown again. */
    static class ScrollHandler
    {
        private final FragmentTracker tracker;

        ScrollHandler(FragmentTracker tracker)
        {
            this.tracker = tracker;
        }

        void handleScroll()
        {
            if (tracker.listener != null)
            {
                for (ViewInfo info : new ArrayList<ViewInfo>(tracker.shown.values()))
                {
                    tracker.listener.onUpdate(info);
                }
            }
        }
    }

    /** A popup becomes a part shown. */
    static class PopupHandler
    {
        private final FragmentTracker tracker;

        PopupHandler(FragmentTracker tracker)
        {
            this.tracker = tracker;
        }

        void handlePopup(ViewInfo popup)
        {
            View root = popup.getRootView();
            if (root != null)
            {
                tracker.shown.put(root, popup);
                popup.runStartActions();
            }
        }
    }
}
