package com.apptimize;

/** A view that a pass lays out again (init) or redraws (draw); nothing creates one. */
interface LayoutNode
{
    void init();

    void draw();
}
