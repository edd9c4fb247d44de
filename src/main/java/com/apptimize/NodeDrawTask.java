/*
 * Runnable that draws one LayoutNode when run; run uses only the node, not the owning DrawPass.
 */
package com.apptimize;

class NodeDrawTask implements Runnable
{
    final DrawPass owner;
    final LayoutNode node;

    NodeDrawTask(DrawPass owner, LayoutNode node)
    {
        this.owner = owner;
        this.node  = node;
    }

    @Override
    public void run()
    {
        node.draw();
    }
}
