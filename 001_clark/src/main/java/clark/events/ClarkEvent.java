package clark.events;

import java.util.Hashtable;

/**
 * clark.events.ClarkEvent
 */


public class ClarkEvent 
{

    /**
     * Type codes and priorities are separate int spaces, so EDITOR_ELEMENT_SEL_CHANGE may equal
     * PRIO_LOW. Type codes must stay distinct from each other, because EventManager keys
     * subscribers by the code alone.
     */
    public final static int
	PRIO_LOW = 0,
	PRIO_NORMAL = 10,
	PRIO_HIGH = 20,
	
	EDITOR_ELEMENT_SEL_CHANGE = 0,

	XML_ATTR_CHANGE = 2000,
	XML_ELEMENT_DELETE = 2001, 
	XML_TEXT_CHANGE = 2002,
	XML_INSERT_NEW_TAG = 2003,
	XML_INSERT_NEW_TEXT_NODE = 2004,
	CHANGE_PARENT_IN_TEXT = 2005,
	MESSAGE_SELECTED = 2007,
	ERROR_MESSAGE = 2008,
	XML_INSERT_TAG_IN_TEXT = 2009,
	//Event type for trying to delete a non-text type
	// but which is in a text tree
	XML_SINGLE_ELEMENT_DELETE = 2010,
	//Event type that forces checking if an attribute
	// change is possible, no change is made in this
	// case.
	ATTR_CHANGE_REQUEST = 2011,

	ADD_ATTRIBUTE = 2012,
	REMOVE_ATTRIBUTE = 2013,

	//insert start and end tag of a particular element
	INSERT_ONE_OF_CHOICES = 2014,

	//check whether a particular element is allowed 
	// at this point. Check sibling, child & parent.
	FINITE_STATE_CONSTRAINT = 2015,

	// Property change events that happen when we try to 
	// modify a non text type, and cause changes in 
	// the tree view.
	INSERT_NEW_TAG_IN_TREE = 2017,
	XMLFRAME_ACTIVATED = 2018,
	LAST_FRAME_FOR_DOCUMENT_CLOSED = 2019,

	LAST_FRAME_CLOSED = 2020,
	// Fired when an entire text node is trimmed.
	TEXT_NODE_TRIMMED = 2021,

	// Indicates the parent of the selected element
	// cannot become a child of the selected element
	CHANGE_PARENT = 2022,

	UNDO_INSERT_NODE  = 2023,
	UNDO_DELETE_NODE  = 2024,
	UNDO_REPLACE_NODE  = 2025,

	//replace an element in text tree with a different element.
	// same as following one delete and one insert operation .
	REPLACE_NODE_IN_TEXT = 2026,

	// Repaints a node in the text.
	REPAINT_NODE_IN_TEXT = 2027,

	XML_INSERT_SUBTREE = 2028,

	//Advanced editing (select siblings etc)
	ADVANCED_SELECTION_IN_AREA = 2029;
    
    
    /**
     * Identifies the owning document; it may be null, since nothing here checks it.
     */
    private Long ownerDoc;
    private int m_type, m_priority;
    private boolean m_internal;
    /**
     * Can be handed a reply through topicHandleResponse.
     */
    private TopicPublisher m_sender;

    /** Hashtable to hold any relevant information for this event,
    *    with keys indicating the type of information in the
    *    Hashtable. This way, the same "ClarkEvent" class
    *    will be able to support any type of event caught.
    */
    private Hashtable m_data;

    /**
     * The data table is kept by reference, not copied. If it is null, dataContainsKey and dataGet
     * throw NullPointerException.
     */
    public ClarkEvent(int type, Long owner, int priority, boolean internal, TopicPublisher sender, Hashtable data)
    {
	ownerDoc = owner;
	m_type = type;
	m_priority = priority;
	m_internal = internal;
	m_sender = sender;
	m_data = data;
    }

    public boolean isInternal() {
	return m_internal;
    }

    public int getType() {
	return m_type;
    }

    public TopicPublisher getSender() {
	return m_sender;
    }
    
    public int getPriority() {
	return m_priority;
    }
    
    public Long getOwner() {
	return ownerDoc;
    }
    
    /**
     * A Hashtable key may not be null, so a null key throws here.
     */
    public boolean dataContainsKey(Object key)
    {
   	return (m_data.containsKey(key));
    }

    public Object dataGet(Object key)
    {
	return m_data.get(key);
    }
} // ClarkEvent
