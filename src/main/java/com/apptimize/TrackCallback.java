package com.apptimize;

import java.io.Serializable;

/**
 * An object a track request may carry to be called back to; it travels with the serializable builder.
 */
public interface TrackCallback extends Serializable
{
}
