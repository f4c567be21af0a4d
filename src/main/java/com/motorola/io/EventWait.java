package com.motorola.io;

import java.io.IOException;

/**
 * One wait slot per event. waiting is true only while a thread waits on it, and it is read and
 * written under this object's monitor.
 */
class EventWait {
    int event;
    int option;
    IOException ex;
    boolean waiting;
    EventWait(int event) {
        this.event  = event;
        this.option = 0;
        this.ex     = null;
        this.waiting = false;
    }    
}
