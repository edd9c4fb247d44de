/*
 * Runnable that initialises one LayoutNode when run; run uses only the node, not the owning
 * InitPass.
 */
package com.apptimize;

class NodeInitTask implements Runnable
{
    final InitPass owner;
    final LayoutNode node;

    NodeInitTask(InitPass owner, LayoutNode node)
    {
        this.owner = owner;
        this.node  = node;
    }

    @Override
    public void run()
    {
        node.init();
    }
}
