package com.apptimize;

/**
 * Owner of a per-thread ThreadContext (ContextThreadLocal).
 */
class TaskQueue
{
}
