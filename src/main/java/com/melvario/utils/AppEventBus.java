package com.melvario.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus.
 */
public class AppEventBus {

    public static EventBus getBus() {
        // Every caller gets the same default instance, so posters and subscribers meet.
        return EventBus.getDefault();
    }
}
