/*
 * Forwards Android activity lifecycle callbacks to the ActivityCallbacks listeners held in the
 * tracker's callbacks collection, in iteration order. Each of the seven handlers reads
 * DispatchState.flag once before its loop. With the value 0 every listener is notified; with any
 * other value the loop breaks after the first listener. Bundle arguments are never passed on, so
 * listeners receive only the Activity. Code outside the class creates instances through the
 * constructor that takes an EmptyMarker.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
	/**
	 * Read again on every event rather than copied, so listeners added to or removed from the
	 * tracker's collection affect the next callback.
	 */
	final LifecycleTracker tracker;

	private ActivityLifecycleDispatcher(LifecycleTracker tracker) {
		this.tracker = tracker;
	}

	public void onActivityCreated(Activity activity, Bundle bundle) {
		// Read once before the loop: 0 lets every listener see the event, anything else stops
		// after the first one.
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityCreated(activity);
			if (flag != 0) break;
		}
	}

	public void onActivityStarted(Activity activity) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityStarted(activity);
			if (flag != 0) break;
		}
	}

	public void onActivityResumed(Activity activity) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityResumed(activity);
			if (flag != 0) break;
		}
	}

	public void onActivityPaused(Activity activity) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityPaused(activity);
			if (flag != 0) break;
		}
	}

	public void onActivityStopped(Activity activity) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityStopped(activity);
			if (flag != 0) break;
		}
	}

	/**
	 * The saved-state bundle is dropped here, so listeners cannot add anything to it through this
	 * call.
	 */
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivitySaveInstanceState(activity);
			if (flag != 0) break;
		}
	}

	public void onActivityDestroyed(Activity activity) {
		int flag = DispatchState.flag;
		for (Iterator iterator = tracker.callbacks.iterator();
		     iterator.hasNext(); )
		{
			ActivityCallbacks activitycallbacks = (ActivityCallbacks) iterator.next();
			activitycallbacks.onActivityDestroyed(activity);
			if (flag != 0) break;
		}
	}

	/**
	 * The EmptyMarker argument is ignored; it only selects this package-visible constructor, which
	 * delegates to the private one.
	 */
	ActivityLifecycleDispatcher(LifecycleTracker tracker, EmptyMarker access) {
		this(tracker);
	}
}
