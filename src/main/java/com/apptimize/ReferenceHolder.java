package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a reference that ClearTask drops.
 */
class ReferenceHolder
{
    final AtomicReference<Object> reference = new AtomicReference<Object>();
}
