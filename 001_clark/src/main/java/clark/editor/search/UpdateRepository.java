package clark.editor.search;

import org.w3c.dom.Document;

/**
 * Keeps the index repository in step with edited documents. Both methods take the document's index
 * name and may throw.
 */
public interface UpdateRepository{
  
 /**
  * Updates the content of the document whose index is <code>docName</code>
  * in the index repository, using the textual content of <code>docNode</code>.
  * @param docName - 'String' - Index name of the document to be updated
  * @param docNode - 'Document' - The document whose text is to be maintained in the index repository.
  * @throws Exception 
  */
 public void updateDocument(String docName, Document docNode)throws Exception;
 
 /**
  * Removes the document, whose Index is 'docName' from the index repository.
  * @param docName - 'String' - document index to be removed.
  * @throws Exception 
  */
 public void deleteDocument(String docName)throws Exception;
}
