package com.webaction.proc.events;

import java.util.Map;

/**
 * Stand-in for the streaming server's event class: only the fields that the event functions use.
 */
public class WAEvent {
    public Object[] data;
    public Object[] before;
    public Map<String, Object> metadata;
}
