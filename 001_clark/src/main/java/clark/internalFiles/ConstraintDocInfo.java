package clark.internalFiles;

/**
 * Document info for value constraints. It adds a free description and the constraint type, which
 * ConstraintDocumentManager writes to the index as the "description" and "type" attributes.
 */
public class ConstraintDocInfo extends DocInfo {
    private String description;
    private String type;

    /**
     * The first six arguments go to DocInfo. Description and type are stored as given, null
     * included.
     */
    public ConstraintDocInfo(String name, String fileName, String dtdName, String time,
                             boolean isValid, String status, String description, String type) {
        super(name, fileName, dtdName, time, isValid, status);
        this.description = description;
        this.type = type;
    }

    public String getDescription() { return description; }

    public String getType() { return type; }

    public void setDescription(String description) { this.description = description; }

    public void setType(String type) { this.type = type; }
}
