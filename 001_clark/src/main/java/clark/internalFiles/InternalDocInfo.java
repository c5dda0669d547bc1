/*
 * Record for an internal document: the DocInfo fields plus an index string.
 * FileManagerDialog.processCopy carries this index over unchanged when it copies a document.
 */
package clark.internalFiles;

public class InternalDocInfo extends DocInfo {
    private String index;

    public InternalDocInfo(String name, String fileName, String dtdName, String time,
                           boolean isValid, String status, String index){
        super(name, fileName, dtdName, time, isValid, status);
        this.index = index;
    }

    public InternalDocInfo(String name, String fileName, String dtdName, String time,
                           boolean isValid, String index){
        super(name, fileName, dtdName, time, isValid);
        this.index = index;
    }

    public String getIndex(){return index;}

    public void setIndex(String index){this.index = index;}
}
