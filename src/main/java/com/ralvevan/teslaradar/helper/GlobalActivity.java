/*
 * Wraps a public list of ObservationEvent. Because ObservationEvent compares newest first, sorting
 * this list in natural order puts the latest observation at the front.
 */
package com.ralvevan.teslaradar.helper;

import java.util.List;

public class GlobalActivity {

    public List<ObservationEvent> observationEvents;

    public List<ObservationEvent> getObservationEvents() {
        return observationEvents;
    }

    public void setObservationEvents(List<ObservationEvent> observationEvents) {
        this.observationEvents = observationEvents;
    }
}
