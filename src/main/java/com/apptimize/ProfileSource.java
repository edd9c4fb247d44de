package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Gives the profile records that targeting conditions are judged against.
 */
interface ProfileSource
{
    List<Map<String, Object>> profiles();
}
