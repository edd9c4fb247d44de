/*
 * Deferred work that records a fragment with its tracker, then either shows view info built from
 * the fragment and its root view, or forgets the fragment and clears what is shown.
 */
package com.apptimize;

import android.view.View;

class FragmentViewTask implements Runnable {
    final Integer pageAdapterPosition;
    final View root;
    final Object fragment;
    final FragmentTracker owner;

    FragmentViewTask(FragmentTracker owner, Object fragment, View root, Integer pageAdapterPosition) {
        this.owner = owner;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.owner.fragmentObserver.observe(this.fragment);
        Boolean fragmentEnabled = this.owner.fragmentEnabled.get(this.fragment);
        // When requireEnabled is set, a fragment with no entry in fragmentEnabled counts as
        // disabled.
        if(!this.owner.requireEnabled || fragmentEnabled != null && fragmentEnabled.booleanValue()) {
            FragmentTracker.show(this.owner, this.owner.buildViewInfo(this.fragment, this.root, this.pageAdapterPosition), this.root);
            // When FlowSwitch.state is nonzero, execution falls through, so the fragment is also
            // forgotten after being shown.
            if(FlowSwitch.state == 0) {
                return;
            }
        }

        FragmentTracker.forgetFragment(this.owner, this.fragment, this.pageAdapterPosition);
        FragmentTracker.show(this.owner, null, this.root);
    }
}
