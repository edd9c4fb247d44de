package com.apptimize;

import java.util.List;

/**
 * The config document a stored state holds.
 */
interface StateData
{
    /** The version of the document; a newer one has a higher value. */
    int etag();

    /** Where the results gathered under this document are uploaded to. */
    List<String> requestIds();
}
