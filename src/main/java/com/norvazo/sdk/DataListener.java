package com.norvazo.sdk;

/**
 * Receives the data a scanner sends.
 */
public interface DataListener {
    void onDataEvent(byte[] data);
}
