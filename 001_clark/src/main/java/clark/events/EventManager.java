package clark.events;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * clark.events.EventManager
 *
 * Handles publishing events to the subscribers registered
 * for each event type.
 */


public class EventManager implements TopicManager
{
	//! contains a list of objects (themselves, a Vector) 
	// that contains TopicSubscriber objects
	protected Hashtable m_internalEventMap;

	public EventManager()
	{
		m_internalEventMap = new Hashtable();
	}

	public void initialize()
	{
		// Drops every subscription for every type.
		m_internalEventMap.clear();
	}

	/**
	 * Subscribe to receive messages of the given type.
	 * The filter is not used.
	 */
	public void topicSubscribe(int messageType, TopicSubscriber handler, TopicFilter filter)
	{
		// Subscribing the same handler twice makes it get each message twice.
		Integer messType = new Integer(messageType);
		Vector handlers = (Vector)m_internalEventMap.get(messType);
		if (handlers == null)
		{
			handlers = new Vector();
			m_internalEventMap.put(messType, handlers);
		}
		handlers.addElement(handler);
	}

	/**
	 * Unsubscribe to receive messages of the given type.
	 */
	public void topicUnsubscribe(int messageType, TopicSubscriber handler)
	{
		Vector handlers = (Vector)m_internalEventMap.get(new Integer(messageType));
		if (handlers != null)
		{
			// Only the first occurrence is removed. An empty list stays in the map.
			handlers.removeElement(handler);
		}
	} 

	public void topicPublish(ClarkEvent event)
	{
		// Handlers run at once on the caller's thread, in subscription order, before this returns.
		processInternalHandlers(event);
	}

	protected void processInternalHandlers(ClarkEvent e)
	{
		Vector handlers = (Vector)m_internalEventMap.get(new Integer(e.getType()));
		if (handlers == null) return;

		// The size is read again on each pass, so a handler added during dispatch also gets this
		// event.
		for (int i = 0; i < handlers.size(); i++)
		{
			TopicSubscriber handler = (TopicSubscriber)handlers.elementAt(i);
			handler.topicOnMessage(e);
		}   	    
	}
	/**
	 * Unsubscribe from all message topics.
	 */
	public void allTopicsUnsubscribe(TopicSubscriber handler)
	{
		Enumeration keys = m_internalEventMap.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Vector handlers = (Vector)m_internalEventMap.get(key);
			// Never null, because only topicSubscribe puts entries and each entry is a Vector.
			handlers.removeElement(handler);
		}
	}
} // EventManager
