package clark.events;

/**
 * clark.events.TopicSubscriber
 *
 * Description: Implementing this interface makes an object
 *              available to subscribe to events.
 */


public interface TopicSubscriber
{
	/**
	 * EventManager calls this for each published event whose type this object subscribed to.
	 */
	public void topicOnMessage(ClarkEvent message);
} // TopicSubscriber
