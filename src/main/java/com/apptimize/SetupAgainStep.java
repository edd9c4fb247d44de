package com.apptimize;

/**
 * Runs the setup once more on the SDK thread.
 */
final class SetupAgainStep implements Runnable
{
    final SetupAgainTask outer;

    SetupAgainStep(SetupAgainTask outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        Apptimize.setupAgain(outer.setupAgain);
    }
}
