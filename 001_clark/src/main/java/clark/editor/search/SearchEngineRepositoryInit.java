/*
 * Contract for building the search index repository named by REPOSITORY_FOLDER.
 */
package clark.editor.search;

public interface SearchEngineRepositoryInit{

	public static final String REPOSITORY_FOLDER="SearchEngineRepository";
	
	public void createIndexRepository()throws Exception;
}
