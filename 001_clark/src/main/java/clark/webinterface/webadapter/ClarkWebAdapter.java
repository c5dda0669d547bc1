package clark.webinterface.webadapter;

import java.util.Map;

/**
 * Interface for adaptation of Clark to a web server
 */
public interface ClarkWebAdapter {

    /**
     * Adds a new <code>DTD</code>
     * 
     * @param name
     *            Name of the DTD
     * @param content
     *            Content of the DTD
     */
    public String addDTD(String name, String content) throws Exception;

    /**
     * Tries to remove DTD from the memory
     * 
     * @param dtdName
     *            Name of the DTD to be removed
     */
    public boolean removeDTD(String dtdName) throws Exception;

    /**
     * Returns DTD for given name
     * 
     * @param name
     *            Name of the dtd
     */
    public String getDTD(String name) throws Exception;

    /**
     * Add new document to the memory
     * 
     * @param name
     *            Name of the document
     * @param content
     *            Content of the document
     * @param dtdId
     *            DTD of the document
     */
    public boolean addDocument(String name, String content, String dtdId) throws Exception;

    /**
     * Add a new document to the given corpus
     * 
     * @param name
     *            Name of the document
     * @param content
     *            Content of the document
     * @param corpusId
     *            Id of the corpus
     */
    public boolean addDocumentInCorpus(String name, String content, String corpusId) throws Exception;

    /**
     * Remove given document from the memory
     * 
     * @param name
     *            Name of the document
     */
    public boolean removeDocument(String name) throws Exception;

    /**
     * Return document content for given name
     * 
     * @param name
     *            Name of the document
     * @return Content of the document
     */
    public String getDocument(String name) throws Exception;

    /**
     * Add new query to the memory
     * 
     * @param name
     *            Name of the query
     * @param query
     *            Query content
     */
    public boolean addQuery(String name, String query) throws Exception;

    /**
     * Perform unsaved query on document and return result saved in file
     * 
     * @param queryStr
     *            Query definition
     * @param docId
     *            Document to be queried
     * @param outfile
     *            path where to write the result
     * @return File path where the result is saved
     */
    public String performUnsavedQueryInOutFile(String queryStr, String docId,String outfile) throws Exception;

    /**
     * Perform saved query on document and return result saved in file
     * 
     * @param name
     *            Name of the query
     * @param docId
     *            Name of the document to be queried
     * @param outfile
     *            path where to write the result
     * @return Path of the file where we've saved result
     */
    public String performSavedQueryInOutFile(String name, String docId,String outfile) throws Exception;

    /**
     * Perform saved query on document from corpus and return the trees
     * represented by xml dump in array.
     * 
     * @param name
     *            name of query variable
     * @param docId
     *            id of the document to be queried
     * @param corpusId
     *            id of the corpus from where the queried document is
     * @return array of XML dumps of the result trees (resulting trees)
     */
    public String[] performQuery(String name, String docId, String corpusId) throws Exception;

    /**
     * Perform saved query on document from corpus and return the trees
     * represented by xml dump in array.
     * 
     * @param name
     *            name of query variable
     * @param docId
     *            id of the document to be queried
     * @param corpusId
     *            id of the corpus from where the queries document is
     * @return array of XML dumps of the result trees (resulting trees)
     */
    public String[] performSavedQueryReturnRes(String name, String docId, String corpusId) throws Exception;

    /**
     * Perform unsaved query on given document (non-saved in any corpus)
     * 
     * @param queryStr
     *            Query to be performed
     * @param docId
     *            Id of the document
     * @param docContent
     *            XML of the document
     * @param dtdId
     *            DTD to be used
     * @return String representations of resulting trees
     */
    public String[] performUnsavedQueryOnUnsavedDoc(String queryStr, String docId, String docContent,
            String dtdId) throws Exception;

    /**
     * Perform saved query on non-saved document (non-saved in any corpus)
     * 
     * @param queryName
     *            Query name
     * @param docId
     *            Id of the document
     * @param docContent
     *            XML of the document
     * @param dtdId
     *            DTD of the document
     * @return String representations of resulting trees
     */
    public String[] performSavedQueryOnUnsavedDoc(String queryName, String docId, String docContent,
            String dtdId) throws Exception;

    /**
     * User unsaved query performed on the unsaved document and result returned
     * in file specified by outFile
     * 
     * @param queryStr
     *            Query to be performed
     * @param docId
     *            Name of the document, though NOT the one saved in corpus...
     * @param docContent
     *            XML dump of the document to be queried
     * @param dtdId
     *            DTD of the document
     * @param outFile
     *            path where to write result XML
     * @return OutFile
     */
    public String performUnsavedQueryOnUnsavedDocSaveResult(String queryStr, String docId,
            String docContent, String dtdId, String outFile) throws Exception;

    /**
     * Perform saved query on unsaved document. Result is saved in specified
     * file
     * 
     * @param queryName
     *            Query name to be evaluated
     * @param docId
     *            Document id
     * @param docContent
     *            XML dump of the document
     * @param dtdId
     *            DTD of the document
     * @param outFile
     *            path where to write result XML
     * @return outFile
     */
    public String performSavedQueryOnUnsavedDocSaveResult(String queryName, String docId,
            String docContent, String dtdId, String outFile) throws Exception;

    /**
     * Performs unsaved query on document saved in the current corpus
     * 
     * @param queryStr
     *            The string representation of the query
     * @param outInXML
     *            If <code>true</code> the result is returned as the XML
     *            dump, otherwise the url of the file where the result is saved
     *            is given.
     * @return The string representation of performing the query
     */
    public String performUnsavedQuery(String queryStr, boolean outInXML) throws Exception;

    /**
     * Performs the saved query on document saved in the current corpus
     * 
     * @param queryName
     *            Name of the query
     * @param outInXML
     *            If <code>true</code> the result is returned as the XML
     *            dump, otherwise the url of the file where the result is saved
     *            is given.
     * @return The string representation of result
     */
    public String performSavedQuery(String queryName, boolean outInXML) throws Exception;

    /**
     * List ids of the documents
     * 
     * @return Ids of the documents
     */
    public String[] listDocIDs() throws Exception;

    /**
     * List ids of the corpus (memory)
     * 
     * @return Corpus ids
     */
    public String[] listCorpusIDs();

    /**
     * listCorpusIDs alone declares no checked exception, so its implementations cannot throw one
     * and its callers need no handler. Every other member, this one included, may throw Exception.
     * Preferences come back as a map from string key to string value, the same types setPreference
     * and getPreference use.
     */
    public Map<String, String> listPreferences() throws Exception;

    /**
     * Key and value are plain strings, and the value is passed as given.
     */
    public void setPreference(String key, String value) throws Exception;

    /**
     * Takes a key of the same string form as the keys returned by listPreferences.
     */
    public String getPreference(String key) throws Exception;

    /**
     * Each entry maps a string key to an array of strings rather than to a single value.
     */
    public Map<String, String[]> listQueries() throws Exception;

    /**
     * Returns names as a plain array, unlike the map-based listings above.
     */
    public String[] listDTDs() throws Exception;

    /**
     * Like listDocIDs this returns a plain array of ids, and it may throw where listCorpusIDs
     * cannot.
     */
    public String[] listDocIDsInCorpus() throws Exception;
}
