/*
 * Carries an event's type, priority, internal flag, sender and a Vector of data, plus a cleared
 * flag that starts false and can only be set, never reset, through clearEvent.
 */
package clark.events;

import java.util.Vector;

/**
 * clark.events.Event
 */


public class Event 
{
    private int m_type, m_priority;
    private boolean m_cleared, m_internal;

    private Object m_sender;
    private Vector m_data;

    public static final int 
	PRIO_LOW = 0,
	PRIO_NORMAL = 10,
	PRIO_HIGH = 20;

    public Event(int type, int priority, boolean internal, Object sender, Vector data)
    {
	m_type = type;
	m_priority = priority;
	m_cleared = false;
	m_internal = internal;
	m_sender = sender;
	m_data = data;
    }

    /**
     * Shortcut for a normal-priority event with no sender and no data, so getSender and
     * getEventData return null.
     */
    public Event(int type, boolean internal)
    {
	this(type, PRIO_NORMAL, internal, null, null);
    }

    public void clearEvent() {
	m_cleared = true;
    }

    public boolean isCleared() {
	return m_cleared;
    }
    
    public boolean isInternal() {
	return m_internal;
    }

    public int getType() {
	return m_type;
    }

    public Object getSender() {
	return m_sender;
    }

    public Vector getEventData() {
	return m_data;
    }
    
    public int getPriority() {
	return m_priority;
    }
} // Event
