package clark.dtd;

/**
 * A class for Document Type Definition holder and easy manage it's parts.
 * The algorithms in this class concern holding whole DTD document. Goal
 * for such module is to manage DTD as a whole.
 *
 */
public interface DTD extends DTDElements, DTDAttributes, DTDEntities,
                      DTDPIclark {
    
    /**
     * Returns the root element in this DTD - the one which occurs after the
     * first DOCTYPE markup in the document.
     */
    String  getDoctype();
    
    /**
     * Allows to set the name of the root element in this DTD.
     */
    void setDoctype(String doctype);
}
