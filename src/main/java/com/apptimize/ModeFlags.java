/*
 * Immutable set of three booleans derived from the debug, strict and async settings. Each flag is
 * true only when its setting equals ON, so OFF or a null setting gives false.
 */
package com.apptimize;

class ModeFlags
{
    final boolean debugMode;
    final boolean strictMode;
    final boolean asyncMode;

    public ModeFlags(DebugSetting debugIndicator, StrictSetting strictIndicator, AsyncSetting asyncIndicator)
    {
        debugMode  = (debugIndicator  == DebugSetting.ON);
        strictMode = (strictIndicator == StrictSetting.ON);
        asyncMode  = (asyncIndicator  == AsyncSetting.ON);
    }

    /**
     * @return A ``ModeFlags`` with all flags off.
     */
    public static ModeFlags defaultFlags()
    {
        return new ModeFlags(DebugSetting.OFF, StrictSetting.OFF, AsyncSetting.OFF);
    }
}
