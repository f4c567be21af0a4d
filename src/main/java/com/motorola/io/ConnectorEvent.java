/*
 * Lets a thread block until a native open, receive or send event arrives, and lets the event
 * handler wake it with a result code or an exception. Each of the three event kinds has its own
 * EventWait slot, which also serves as the monitor. waitEvent primes the slot with TIMEOUT and
 * waits, and notifyEvent overwrites the option and exception before waking it, so a wait that ends
 * unnotified returns TIMEOUT.
 */
package com.motorola.io;

import java.io.IOException;

public class ConnectorEvent {
    public static final int OPEN_EVENT    = 0;
    public static final int RECV_EVENT    = 1;
    public static final int SEND_EVENT    = 2;
    public static final int ASYNC_EVENT   = 3;
    
    /**
     * Values waitEvent returns: TIMEOUT when the wait ends unnotified, INVALID_EVENT for an event
     * with no slot.
     */
    public static final int TIMEOUT       = -1;
    public static final int INVALID_EVENT = -2;
    
    private int evtSig;
    private EventWait openWaitObject;
    private EventWait recvWaitObject;
    private EventWait sendWaitObject;
    
    public ConnectorEvent(int evtSig) {
        this.evtSig = evtSig;
        openWaitObject = new EventWait(OPEN_EVENT);
        recvWaitObject = new EventWait(RECV_EVENT);
        sendWaitObject = new EventWait(SEND_EVENT);
    }
    
    /**
     * Maps an event to its slot; ASYNC_EVENT and any other value give null.
     */
    private EventWait getEventObject(int event) {
        switch(event) {
        case OPEN_EVENT:
            return openWaitObject;
        case RECV_EVENT:
            return recvWaitObject;
        case SEND_EVENT:
            return sendWaitObject;
        default:
            break;
        }
        return null;
    }
    
    public int waitEvent(int event, int timeout) throws IOException {
        // Object.wait(0) waits without limit, so both 0 and a negative timeout mean an unbounded
        // wait.
        if(timeout < 0)
            timeout = 0;
        EventWait obj = getEventObject(event);
        if(obj!=null) {
            synchronized (obj) {
               if(obj.waiting==false){
                   try {
                       obj.option = TIMEOUT;
                       obj.ex = null;
                       obj.waiting = true;
                       obj.wait(timeout); 
                   } catch (InterruptedException ie) { } 
                   obj.waiting = false;  
               }
               // Option and exception are read under the monitor the notifier wrote them under, so
               // they always belong to the same notification.
               if(obj.ex!=null)
                   throw obj.ex;
               return obj.option; 
            }
        }
        return INVALID_EVENT;
    }

    public void notifyEvent(int event, int option, IOException ex) {
        EventWait obj = getEventObject(event);
        // An event without its own slot, such as ASYNC_EVENT, is broadcast: each slot that has a
        // waiter gets the same option and exception, so one broken connection wakes a pending
        // open, receive and send alike.
        if (obj == null) {
        	for(int i=0; i<3; i++) {
        		obj = getEventObject(i);
        		synchronized(obj) {
                    if(obj.waiting){
                        obj.option = option;
                        obj.ex = ex;
                        obj.notify();
                    }
                }
            }
       	} else {
            // A direct event sets the result even when nobody waits; the next waitEvent resets the
            // option to TIMEOUT before it waits.
            synchronized(obj) {
                obj.option = option;
                obj.ex = ex;
                obj.notify();
           } 
       	}
    }
}
