package com.norvazo.sdk;

/**
 * Receives a device's status changes (2001 online, 2002 offline).
 */
public interface StatusUpdateListener {
    void onStatusUpdateEvent(int status);
}
