package clark.events;

/**
 * clark.events.TopicManager
 *
 * Description: Local interface for subscribing to and dispatching events.
 */


public interface TopicManager 
{
	/**
	 * The filter may be ignored; EventManager does not use it.
	 */
	public void topicSubscribe(int messageType, TopicSubscriber handler, TopicFilter filter);
	
	public void topicUnsubscribe(int messageType, TopicSubscriber handler);

	public void topicPublish(ClarkEvent event);
} // TopicManager
