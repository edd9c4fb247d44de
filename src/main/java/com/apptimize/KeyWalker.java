package com.apptimize;

/**
 * Walks a config through its stages into a key collector.
 */
class KeyWalker extends ConfigWalker
{
    KeyWalker(KeyCollector collector)
    {
        super(null, null, collector);
    }
}
