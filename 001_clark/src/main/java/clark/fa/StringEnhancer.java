package clark.fa;

/**
 * this file is necessary for arbitrary (depending on the task) processing &
 * enlarging of the string 
 */
public interface StringEnhancer {
    /** 
     * @param string original string 
     * @return enhanced string
     * @throws Exception if establish barrier for inaccurate string 
     */  
	public String enhanceString(String string) throws Exception;
}
