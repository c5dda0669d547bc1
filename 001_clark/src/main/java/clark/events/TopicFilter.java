package clark.events;

/**
 * clark.events.TopicFilter
 *
 * Description: A possible filter for locally dispatched events.
 *  The "topicDropMessage" method is used to check the filter for an event.
 */

public interface TopicFilter
{
	// Return true to drop the event.
	public boolean topicDropMessage(ClarkEvent message);
}
