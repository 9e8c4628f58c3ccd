/*
 * Event listener callback that receives the name and instance of an added meter.
 */
package com.veldevel.tools.loaddump.metrics;

import java.util.EventListener;

public interface MetricRegistryListener extends EventListener {

    void onMeterAdded(String name, Meter meter);

}
