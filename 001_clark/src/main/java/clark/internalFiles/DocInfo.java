package clark.internalFiles;

/**
 * Holds the index data for one document. Status is never null after construction, but setStatus
 * can still store null.
 */
public class DocInfo {

  /** Name  is used in the functional parts of the program
    * to refer to the document
    */
  private String name;

  /** Short name of the file on disk where the document is stored */
  private String fileName;
  
  /** DTD name is an information to which grammar this doc belongs */
  private String dtdName;
  
  /** Time stamp of the document */
  private String time;
  
  /** Valid is true if the document was syntactically correct */
  private boolean isValid;
  
  /** Status provides extra information on the document.*/
  private String status;
  
  public DocInfo(String docName, String fileName, String dtdName,
                 String time, boolean isValid, String status) {
    this(docName, fileName, dtdName, time, isValid);
    // A null status is stored as an empty string, so getStatus() returns "" rather than null.
    if (status == null)
      this.status = "";
    else
      this.status = status;
  }

  public DocInfo(String name, String fileName, String dtdName,
                 String time, boolean isValid) {
    this.name = name;
    this.fileName = fileName;
    this.dtdName = dtdName;
    this.time = time;
    this.isValid = isValid;
    this.status = "";
  }

  public String getName() { return name; }
  public String getFileName() { return fileName; }
  public String getDTDName() { return dtdName; }
  public String getTime() {return time; }
  public boolean getIsValid() { return isValid; }
  public String getStatus() { return status; }

  public void setName(String name) { this.name = name; }
  public void setFile(String fileName) { this.fileName = fileName; }
  public void setDTDName(String dtdName) { this.dtdName = dtdName; }
  public void setTime(String time) { this.time = time; }
  public void setIsValid(boolean isValid) { this.isValid = isValid; }
  public void setStatus(String status) { this.status = status; }

}
