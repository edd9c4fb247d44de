/*
 * Connects the screen follower to the dashboard in both directions. Incoming commands (preview,
 * variant override, view, edit, highlight, screenshot) are read from JSON: manager commands act
 * directly, while view commands are moved through onUiThread onto the tracker's executor. Outgoing
 * traffic (changed parts, screenshots, image requests) goes through the reporter, and shown parts
 * are sent only while the reporter is ready. State shared across calls is the single highlight
 * drawable and a weak reference to the view that carries it.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's side of the screen follower: takes the dashboard's commands, reports the parts shown and
 * asks the dashboard for the images it serves. Work on views runs on the UI thread.
 */
class DashboardListener implements CommandListener, ViewEventListener, ImageRequestHandler
{
    private static final String TAG = DashboardListener.class.getSimpleName();

    // Hidden names of the command and message fields
    private static final String[] keys = { "", "", "", "", "", "", "", "", "" };

    private final EventReporter reporter;
    private final ExperimentManager manager;
    private final FragmentTracker tracker;
    /**
     * ARGB colour; the top byte 0x55 gives partial alpha, so the marked view stays visible under
     * it.
     */
    private final ColorDrawable highlight = new ColorDrawable(0x553399ff);
    /**
     * Weak so a marked view that leaves the screen can still be collected; it starts empty.
     */
    private WeakReference<View> highlighted = new WeakReference<View>(null);

    DashboardListener(EventReporter reporter, ExperimentManager manager, FragmentTracker tracker)
    {
        this.reporter = reporter;
        this.manager = manager;
        this.tracker = tracker;
    }

    private void onUiThread(Runnable runnable)
    {
        // Every handler that touches views or the tracker's maps goes through this executor.
        tracker.factory.getRetryState().execute(runnable);
    }

    @Override
    public void onMetadataChanged()
    {
        onUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tracker.refresh();
            }
        });
    }

    /** Shows a variant of an experiment: kept as an override when the command says so, else once. */
    @Override
    public void onPreviewRequest(JSONObject command)
    {
        StoredState state = manager.getCurrentState();
        // With no current state or no config data the command is ignored.
        ExperimentConfig config = state == null ? null : (ExperimentConfig) state.data();
        if (config == null)
        {
            return;
        }
        String experiment = command.optString(keys[0]);
        String variant = command.optString(keys[1]);
        // The flag in keys[2] chooses a persisted override, applied asynchronously, over a
        // one-time selection.
        if (command.optBoolean(keys[2]))
        {
            manager.overrideVariantAsync(config, experiment, variant, true);
        }
        else
        {
            manager.selectVariant(config, experiment, variant);
        }
    }

    /** Adds or removes the variant override the command names; without one, clears them all. */
    @Override
    public void onVariantUpdate(JSONObject command)
    {
        // Without the id field every override is cleared; otherwise keys[4] chooses adding or
        // removing, and optLong yields 0 for an id that is not a number.
        if (!command.has(keys[3]))
        {
            manager.clearOverrides();
        }
        else if (command.optBoolean(keys[4]))
        {
            manager.addOverride(command.optLong(keys[3]));
        }
        else
        {
            manager.removeOverride(command.optLong(keys[3]));
        }
    }

    @Override
    public void onViewRequest(JSONObject command)
    {
        onUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Iterates over a copy, so changes to the tracker's map while sending do not
                // disturb the loop.
                for (ViewInfo info : new ArrayList<ViewInfo>(tracker.shown.values()))
                {
                    reporter.sendJson(info.toJson());
                }
            }
        });
    }

    /**
     * The visual changes the command carries, each a row [identifiers of the view from the root, property
     * name, value], become the changes in force.
     */
    @Override
    public void onEditRequest(JSONObject command)
    {
        // Rows are parsed on the calling thread before the hop; a row that is not an array is
        // skipped, and missing cells give an empty path, an empty name or a null value.
        final List<ResultEntry> entries = new ArrayList<ResultEntry>();
        JSONArray changes = command.optJSONArray(keys[5]);
        for (int i = 0; changes != null && i < changes.length(); i++)
        {
            JSONArray change = changes.optJSONArray(i);
            if (change != null)
            {
                entries.add(new ResultEntry(path(change.optJSONArray(0)), change.optString(1), change.opt(2), null));
            }
        }
        onUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The whole set replaces the changes in force, so a command with no rows leaves
                // none.
                tracker.setResult(new ResultSet(entries, null));
            }
        });
    }

    /** Marks the view the command identifies with a translucent overlay (and unmarks the one marked before). */
    @Override
    public void onHighlightRequest(JSONObject command)
    {
        // The path is parsed before the hop, so only the finished list is captured by the task.
        final List<MapComparator> path = path(command.optJSONArray(keys[6]));
        onUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The drawable is shared, so it is removed from the previously marked view before
                // it can mark another.
                View old = highlighted.get();
                if (old != null)
                {
                    old.getOverlay().remove(highlight);
                }
                for (NodeVariantSource node : tracker.shownNodes())
                {
                    View view = ((ViewNode) node).getViewRef().get();
                    // The first shown node whose live view matches the whole identifier path wins;
                    // if none does, no view is marked.
                    if (view != null && node.getIdentifiers().equals(path))
                    {
                        // Overlay bounds are in the view's own coordinates, so the overlay covers
                        // the view exactly.
                        highlight.setBounds(0, 0, view.getWidth(), view.getHeight());
                        view.getOverlay().add(highlight);
                        highlighted = new WeakReference<View>(view);
                        return;
                    }
                }
            }
        });
    }

    /** Sends a PNG image of each part shown. */
    @Override
    public void onScreenshotRequest(JSONObject command)
    {
        onUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ViewInfo info : new ArrayList<ViewInfo>(tracker.shown.values()))
                {
                    View root = info.getRootView();
                    // Skips parts whose root is gone or not yet laid out, because a bitmap cannot
                    // have zero width or height.
                    if (root == null || root.getWidth() == 0 || root.getHeight() == 0)
                    {
                        continue;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // Frees the pixel memory as soon as the PNG bytes exist, before the next part
                    // is drawn.
                    bitmap.recycle();
                    // One message per shown part, each with its PNG bytes encoded under keys[7].
                    send(keys[7], Base64.encode(png.toByteArray()));
                }
            }
        });
    }

    @Override
    public void onViewUpdate(ViewInfo viewInfo, View view)
    {
        onUpdate(viewInfo);
    }

    /** While the dashboard is connected, sends the part that changed. */
    @Override
    public void onUpdate(ViewInfo viewInfo)
    {
        // Without a part or a ready reporter nothing is sent, and the update is dropped rather
        // than queued.
        if (viewInfo != null && reporter.isReady())
        {
            reporter.sendJson(viewInfo.toJson());
        }
    }

    @Override
    public void requestImage(URI uri)
    {
        // Asks the dashboard for the image by sending its URI text under keys[8].
        send(keys[8], uri.toString());
    }

    @Override
    public boolean isActive()
    {
        return reporter.isReady();
    }

    private void send(String key, String value)
    {
        try
        {
            // Each message is a one-field object; a JSON error is only logged.
            reporter.sendJson(new JSONObject().put(key, value));
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    /** A view's identifiers from the root, as the view JSON gives them. */
    private static List<MapComparator> path(JSONArray identifiers)
    {
        // A null array gives an empty path; an entry that is not an object becomes an empty map,
        // so positions stay aligned, and each value is read as a string, so {"a":"1"} becomes a
        // map with a=1.
        List<MapComparator> path = new ArrayList<MapComparator>();
        for (int i = 0; identifiers != null && i < identifiers.length(); i++)
        {
            JSONObject identifier = identifiers.optJSONObject(i);
            Map<String, String> entries = new HashMap<String, String>();
            if (identifier != null)
            {
                for (Iterator<String> names = identifier.keys(); names.hasNext(); )
                {
                    String name = names.next();
                    entries.put(name, identifier.optString(name));
                }
            }
            path.add(new MapComparator(entries));
        }
        return path;
    }
}
