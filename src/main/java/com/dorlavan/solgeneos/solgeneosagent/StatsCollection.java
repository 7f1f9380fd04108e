/*
 * Lets a stats source copy its stats into a caller's map and reset them.
 */
package com.dorlavan.solgeneos.solgeneosagent;

import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;

import java.util.Map;

public interface StatsCollection
{
    void getStatSnapshot(Map<String, Stat> snapshot);
    void resetStats();
}
