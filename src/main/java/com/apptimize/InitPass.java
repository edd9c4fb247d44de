package com.apptimize;

/** The owner NodeInitTask names; nothing posts that task. */
class InitPass
{
}
