/*
 * Keeps a weakly held view in a tree of nodes and matches it against its parent source's result,
 * using an identifier built from the view class and its position. update matches and applies the
 * result, pushes it down to the child nodes, tracks its events and attaches listeners. The
 * overrides map holds setter values that applyState writes back to the view. overrideValue catches
 * setter calls and uses the updating flag and the pending set to avoid reentering itself. toJson
 * describes the view, its actions with their current override values, and its children
 * recursively. Once frozen, a node keeps its binding and ignores applyState calls made without
 * includeActions.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a view and manages associated behavior.
 */
public class ViewNode implements NodeVariantSource
{
    /**
     * Strings decoded once when the class loads, used by index as log text, JSON keys and entry
     * type names.
     */
    static final String[] STRINGS;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /** Reverses the XOR encoding of a string table entry. */
    private static String decode(String value)
    {
        // Each character is XORed with one of five keys picked by its index modulo 5; empty input
        // skips the loop and yields an empty interned string.
        char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Held weakly so the node does not keep the view alive; every method that reads it returns
     * early or returns an empty value once the view has been collected.
     */
    private final WeakReference<View> viewRef;

    /**
     * The position of the view among its parent's children.
     */
    private Integer position = null;

    /**
     * The source of view variants.
     */
    private ViewTreeNode source;

    /**
     * Property accessors for the view.
     */
    final NodeProperties properties;

    final EventTracker tracker;
    private final RetryState handler;
    private final NodeFactory factory;

    /**
     * Override values, keyed by setter.
     */
    Map<InvocationRecord<?, ?, ?>, Object> overrides;

    ResultSet result;

    /**
     * Tracked events of the current result.
     */
    List<TrackedEntry> entries = new ArrayList<TrackedEntry>();

    private Integer version = null;
    private List<NodeVariantSource> children = new ArrayList<NodeVariantSource>();

    // true if an override is being applied
    boolean updating = false;
    // Contains setters being overridden at time of call
    private Set<InvocationRecord<?, ?, ?>> pending = new HashSet<InvocationRecord<?, ?, ?>>();
    /**
     * Only freeze sets this, and nothing in this class clears it; setBinding and applyState check
     * it.
     */
    private boolean frozen = false;

    static final String TAG = ViewNode.class.getSimpleName();

    /**
     * Properties, retry state and tracker all come from the factory, and the result starts empty,
     * so a first match that is also empty leaves the node untouched.
     */
    public ViewNode(View view, ViewTreeNode source, Integer position, NodeFactory factory)
    {
        viewRef = new WeakReference<View>(view);
        this.source = source;
        this.position = position;
        this.overrides = new HashMap<InvocationRecord<?, ?, ?>, Object>();
		this.factory = factory;
        this.properties = factory.getProperties();
        this.handler = factory.getRetryState();
        this.tracker = factory.getTracker();
		this.children = new ArrayList<NodeVariantSource>();
		this.result = ResultSet.empty();
        if (NodeFactory.UNINSTALL)
        {
            Logger.counter++;
        }
    }

    /**
    * Updates this node and rebuilds its list of child nodes.
    */
    @Override
    public void refreshChildren()
    {
		// update runs while the old child list is still in place, so the new result reaches the
		// old children; the fresh list is built afterwards.
		update();
		this.children = collectChildren();
    }

    @Override
	public void setBinding(ViewTreeNode source, Integer position)
	{
		// When frozen, the new source and position are ignored, but the node is still re-matched
		// against its existing binding.
		if (!frozen)
		{
			this.source = source;
			this.position = position;
		}
		update();
	}

    @Override
    public void freeze()
    {
        frozen = true;
    }

	/** Builds a ResultSet from the current state of this factory and node. */
	private ResultSet buildResult()
	{
        // A collected view yields an empty result; otherwise the source's result is matched
        // against this node's identifier in a context that holds the properties, the view and the
        // current overrides.
        final View view = viewRef.get();
		if (view == null)
		{
			return ResultSet.empty();
		}

		ViewContext context = new ViewContext(properties, view, overrides);
		return this.source.getResult().match(createIdentifier(view), context);
	}

	@Override
	public void update()
	{
		applyResult(buildResult());
	}

    /**
     * Updates actions and values for current result set and identifier.
     */
    private void applyResult(ResultSet result)
    {
        // The method returns only when both the old and the new result are empty. Going from
        // non-empty to empty still runs the full update, which clears entries.
        if (this.result.isEmpty())
        {
            if (result.isEmpty())
            {
                return;
            }
        }

        FileLogger.logValueWithStack(STRINGS[25] + position + STRINGS[23] + this.result.getResultEntries().size(),
                viewRef.get());

        // Children are created with this node as their source, so their buildResult reads
        // this.result; it is assigned before they update so they match against the new result.
        this.result = result;
        for (NodeVariantSource child : children)
        {
        	child.update();
        	if (NodeFactory.UNINSTALL) {break;}
        }

		for (ResultEntry entry : this.result.getResultEntries())
        {
            FileLogger.logValue(STRINGS[0x18], entry);
            // The event of each result entry is tracked as soon as the result is applied.
            tracker.track(entry.getEvent());
            if (NodeFactory.UNINSTALL) {break;}
        }

		// Kept so that runStartActions and runEndActions can filter the tracked entries by type
		// later.
		this.entries = this.result.getTrackedEntries();
		attachListener();

        this.version = result.getVersion();
    }

    @Override
    public JSONObject toJson()
    {
        // A JSONException while describing the view is logged, and an empty object is returned in
        // place of a partial description.
        try
        {
            return buildJson();
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, String.valueOf(e.getMessage()), e);
            return new JSONObject();
        }
    }

    /**
     * Creates nodes for the child views accepted by the factory.
     */
    protected List<NodeVariantSource> collectChildren()
    {
        // Only a ViewGroup has children. Each accepted child gets this node as its source and its
        // index among all children as its position, so if child 0 is rejected and child 1
        // accepted, the new node's position is 1.
        final List<NodeVariantSource> newChildren = new ArrayList<NodeVariantSource>();
        final View view = viewRef.get();
        if (view == null)
            return newChildren;

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0, size = group.getChildCount(); i < size; i++)
            {
                if (this.factory.accepts(group.getChildAt(i)) || NodeFactory.UNINSTALL)
                {
                    NodeVariantSource node = this.factory.createNode(group.getChildAt(i), this, i);
                    newChildren.add(node);
                }
                if (NodeFactory.UNINSTALL) {break;}
            }

        }
        return newChildren;
    }

    /**
     * Rebuilds the list of child nodes.
     */
    @Override
    public void rescanChildren()
    {
    	// The old list is kept so its nodes can be visited after the new nodes take their place.
    	final List<NodeVariantSource> oldChildren = this.children;
    	this.children = collectChildren();
        final Set<ViewTreeNode> existingDescendants = new HashSet<ViewTreeNode>();
        // Gathered after the new list is assigned, because collectDescendants walks this.children.
        collectDescendants(existingDescendants); // Descendants below the new children
        for (NodeVariantSource node : oldChildren)
        {
            // Each old subtree reapplies its overrides, except on nodes found in the set gathered
            // from the new subtree.
            node.applyState(false, existingDescendants);
            if (NodeFactory.UNINSTALL) {break;}
        }
    }
    
    /** Adds all the descendants of this node to the given set. */
    @Override
    public void collectDescendants(Set<ViewTreeNode> nodes)
    {
        // Depth-first: each child is added before its own descendants, and this node itself is
        // never added.
        for (NodeVariantSource node : children)
        {
        	nodes.add(node);
            node.collectDescendants(nodes);
            if (NodeFactory.UNINSTALL) {break;}
        }
    }

    /**
     * Reads view and metadata and returns a JSON description.
     */
    private JSONObject buildJson() throws JSONException
    {
        // Runs before the view is checked, so it happens even when the description ends up empty.
        this.handler.beforeDescribe();

        final View view = viewRef.get();
        if (view == null)
            return new JSONObject();

        JSONObject json = describeView(view);
        JSONArray actions = properties.getActions(view);
        // Fills each action's value before the actions are stored in the JSON, so overrides show
        // up in place of the view's own values.
        applyOverrides(view, actions);
        if (actions.length() == 0)
        {
        	// An empty action list is only logged with the view's class name; the description is
        	// still returned.
        	Logger.warn(TAG, STRINGS[0x0a] + view.getClass().getName());
        }

        JSONArray children = new JSONArray();
        // Each child adds its own recursive description, so the JSON mirrors the node tree.
        for (ViewTreeNode child : this.children)
        {
            children.put(child.toJson());
            if (NodeFactory.UNINSTALL) {break;}
        }

        json.put(STRINGS[0x0b], children);
        json.put(STRINGS[0x0c], actions);

        return json;
    }

    private void applyOverrides(View view, JSONArray actions) throws JSONException
    {
	    // Each action names its setter. The override for that setter is written when one exists,
	    // and otherwise the action's own value is copied into the output key.
	    for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			InvocationRecord field = properties.findField(view, action.getString(STRINGS[0x05]));
			Object value;
			if (overrides.containsKey(field)) {
				value = overrides.get(field);
				if (NodeFactory.UNINSTALL) {value = action.get(STRINGS[0x06]);}
			} else {
				value = action.get(STRINGS[0x06]);
			}
			action.put(STRINGS[0x07], value);
	        if (NodeFactory.UNINSTALL) {break;}
	    }
    }

    /**
     * Returns the current result set of this node.
     */
	@Override
    public ResultSet getResult()
    {
        return this.result;
    }

    @Override
    public List<MapComparator> getIdentifiers()
    {
        // Extends the parent's identifier list with this node's, giving one identifier per level
        // from the root down to this view.
        final View view = viewRef.get();
        if (view == null)
            return new ArrayList<MapComparator>();

        final List<MapComparator> varIdentifiers = source.getIdentifiers();
        varIdentifiers.add(createIdentifier(view));
        return varIdentifiers;
    }

    protected MapComparator createIdentifier(View view)
    {
    	// Combines the view class, a fixed string and the position, which may be null if the node
    	// was created without one.
    	return IdentifierFactory.create(view.getClass(), STRINGS[0x09], this.position);
    }

    /**
     * View properties and values.
     */
    private JSONObject describeView(View view) throws JSONException
    {
        // Left and top are shifted by the geometry offset; for example, a view at left 10 with an
        // offset x of 100 is reported at 110.
        Point offset = ViewGeometry.getOffset(view);
        JSONObject json = new JSONObject();
        json.put(STRINGS[0x10], view.getLeft() + offset.x);
        json.put(STRINGS[0x16], view.getClass().getName());
        json.put(STRINGS[0x0f], MapComparator.toJsonArray(getIdentifiers()));
        json.put(STRINGS[0x0e], getEventTypes(view));
        json.put(STRINGS[0x13], describeLayout(view));
        json.put(STRINGS[0x0d], view.getWidth());
        json.put(STRINGS[0x12], view.getTop() + offset.y);
        json.put(STRINGS[0x15], view.getHeight());
        json.put(STRINGS[0x14], ViewGeometry.describe(view));

        if (view instanceof ViewGroup)
        {
            // Group details are added only on API 18 and later; earlier versions leave that key
            // out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                ViewGroup group = (ViewGroup) view;
                json.put(STRINGS[0x11], ViewGroupInfo.describe(group));
            }
        }

        return json;
    }

    private JSONObject describeLayout(View view)
    {
        return new LayoutJson(this, view);
    }

    protected JSONArray getEventTypes(View view)
    {
        JSONArray events = new JSONArray();
        // A clickable view reports one event type, and any other view reports an empty array.
        if (view.isClickable())
            events.put(STRINGS[0x04]);
        return events;
    }

    /**
     * Applies the overrides to this node's view unless the node is in the given set, then does the same for
     * its children. Does nothing once frozen, unless includeActions is set.
     */
    @Override
    public void applyState(boolean includeActions, Set<ViewTreeNode> descendants)
    {
        // A frozen node called without includeActions returns before visiting its children, so
        // nothing below it is touched either.
        if (frozen && !includeActions)
            return;

        // Nodes in the given set are skipped, but their children are still visited.
        if (!descendants.contains(this)) {
            applyAll();
        }

        for (ViewTreeNode child : children)
        {
            // Children always get includeActions false, so a frozen child is skipped even when the
            // root call passed true.
            child.applyState(false, descendants);
            if (NodeFactory.UNINSTALL) {break;}
        }
    }

    /**
     * Applies all overrides to the view.
     */
    private void applyAll()
    {
        // An empty skip list means every stored override is considered.
        applyValues(Collections.<InvocationRecord>emptyList());
    }

    private void applyValues(Collection<InvocationRecord> skip)
    {
        // Runs before the view check, so the handler sees the attempt even when the view is gone.
        this.handler.beforeApply();

        final View view = viewRef.get();
        if (view == null)
            return;

        // Reentrancy check
        boolean wasUpdating = this.updating;
        // The previous flag is saved and restored in finally, so a nested call cannot clear an
        // outer call's flag, and overrideValue ignores setter calls made by field.set below.
        this.updating = true;
        try
        {
            if (!this.overrides.isEmpty())
            {
	            Iterator<Map.Entry<InvocationRecord<?, ?, ?>, Object>> it = this.overrides.entrySet().iterator();
	            while (it.hasNext())
	            {
	                Map.Entry<InvocationRecord<?, ?, ?>, Object> entry = it.next();
                    InvocationRecord field = entry.getKey();
                    if (skip.contains(field) && !NodeFactory.UNINSTALL)
                    {
                        continue;
                    }

                    // Only write values that differ from the view's current value
                    boolean changed = true;
					try {
						changed = !JsonUtils.valuesEqual(field.get(view), entry.getValue());
					} catch (UnsupportedApiException e) {
						Logger.debug(TAG, STRINGS[1]+field.getName(),e);
					} catch (JSONException e) {
						Logger.debug(TAG, STRINGS[0]+field.getName(),e);
					}
					if (changed) {
                        field.set(view, entry.getValue());
                    }
	                if (NodeFactory.UNINSTALL) {break;}
                }
            }
        }
        finally
        {
            this.updating = wasUpdating;
        }
    }

    /**
     * Schedules re-application of an existing override for a view's setter. Must be called from the UI thread.
     *
     * @param field The field to set.
     */
    private void applyOverride(InvocationRecord field)
    {
        // Throws when called off the main thread; a field with no stored override, or a collected
        // view, makes it a no-op.
        if (!AppUtils.isOnMainThread())
            throw new IllegalStateException(STRINGS[2]);

        if (!this.overrides.containsKey(field))
            return;

        final View view = viewRef.get();
        if (view == null)
            return;

        // The write is handed to the retry state as a task and not performed here.
        this.handler.schedule(new ApplyOverrideTask(this, field, view));
    }

    /**
     * Registers any tracked event listeners on view.
     */
    private void attachListener()
    {
        final View view = viewRef.get();
        if (view == null)
            return;

        // The view and the listener task both go to the handler, which decides when to attach.
        this.handler.attach(view, new AttachListenerTask(this, view));
    }

    /** {@inheritDoc} */
    @Override
    public void overrideValue(InvocationRecord field, Method caller)
    {
        // Skips setter calls made while applyValues is writing, and repeat calls for a field
        // already being handled, so an override whose setter reports back here cannot recurse.
        boolean hasPending = this.updating || pending.contains(field);
        if (hasPending)
            return;

        try
        {
            // Added inside try so that finally removes the field even when the override or update
            // throws.
            pending.add(field);
            if (DebugSettings.CALL_ORDER_CHECKS)
            {
                CallOrderVerifier.checkCallerMethod(field, caller);
            }
            applyOverride(field);
            // Re-matches after the override is scheduled, since the overrides are part of the
            // matching context.
            update();
        }
        finally
        {
            pending.remove(field);
        }
    }

    protected WeakReference<View> getViewRef()
    {
        return viewRef;
    }

    @Override
    public void runStartActions()
    {
    	for (TrackedEntry entry : entries)
        {
            // Only entries whose type equals STRINGS[8] are tracked here; runEndActions filters on
            // STRINGS[3] in the same way.
            if (entry.getType().equals(STRINGS[0x08]))
            {
            	this.tracker.track(entry.getEvent());
            }
            if (NodeFactory.UNINSTALL) {break;}
        }
    }

    @Override
    public void runEndActions()
    {
    	for (TrackedEntry entry : entries)
        {
            if (entry.getType().equals(STRINGS[0x03]))
            {
            	this.tracker.track(entry.getEvent());
            }
            if (NodeFactory.UNINSTALL) {break;}
        }
    }
}
