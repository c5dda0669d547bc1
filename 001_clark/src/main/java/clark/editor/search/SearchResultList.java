package clark.editor.search;

/**
 * Result list whose documents are identified by a Long index.
 */
public interface SearchResultList{

	/**
	 * Should be called internally to manage the documents added into the list.
	 * Call by using the Document Index as Unique identified.
	 * @param docIndex - The ID of the document.
	 */
	public void closeDoc(Long docIndex);
}
