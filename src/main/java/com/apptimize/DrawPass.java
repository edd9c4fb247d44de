package com.apptimize;

/** The owner NodeDrawTask names; nothing posts that task. */
class DrawPass
{
}
