package clark.events;

/**
 * clark.events.TopicPublisher
 *
 * Description: A sender of events, which can receive a response
 *  to an event it sent.
 */


public interface TopicPublisher
{
    /**
     * Gets the event this publisher sent and the event sent back in answer.
     */
    public void topicHandleResponse(ClarkEvent sentEvent, ClarkEvent responseEvent);
} // TopicPublisher
