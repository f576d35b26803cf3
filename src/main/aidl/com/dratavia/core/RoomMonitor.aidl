package com.dratavia.core;

// Reports from the lesson room to RoomService, which runs in its own process.
interface RoomMonitor {
    void onEvent(String type, String value);
    void onCocosRecord(long cocosRecord);
    void onAsrError(int errorCode);
    void onNetDelay(String url, long latency);
    void onVideoPause(long duration, String url);
}
