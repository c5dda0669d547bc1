/*
 * Static checks and normalisation for DTD attribute declarations and values.
 * processDefaultAttributeValue and processAttributeType check the default and type text of a
 * declaration, returning normalised text or throwing with a message. checkIfAttrValueValid tests a
 * value against an Attribute's numeric type code and returns an error message, or null when the
 * value is acceptable. isValidValueForAttribute looks the attribute up in a DTD element and then
 * delegates to checkIfAttrValueValid.
 */
package clark.validator;

import clark.dtd.Attribute;
import clark.dtd.DTD;
import clark.dtd.DTDElement;

public class AttributeValidator {

    /**
     * Empty input comes back empty. A value starting with '#' is returned as is, except #FIXED,
     * whose value part is quoted when usageProcessValue is 0. Any other value is wrapped in double
     * quotes when usageProcessValue is 0; for example, abc becomes "abc".
     */
    public static String processDefaultAttributeValue(String attrDefValue,
                                                      int usageProcessValue) throws Exception {
        if (!attrDefValue.equals("")) {

            char startWith = attrDefValue.charAt(0);
            if (startWith == '#') {
                // Quotes are rejected here and for a leading quote below, because this method adds
                // the quotes itself.
                if (attrDefValue.indexOf("\"") != -1)
                    throw new Exception("Attribute Table - Default Value must be without quotes.");
                if (attrDefValue.startsWith("#FIXED")) {
                    StringBuffer buffer = new StringBuffer(attrDefValue);
                    if (usageProcessValue == 0) {
                        // Position 7 lies just past "#FIXED " with its single space, so #FIXED yes
                        // becomes #FIXED "yes". A bare #FIXED has length 6, and the insert then
                        // throws StringIndexOutOfBoundsException.
                        buffer.insert(7, "\"");
                        buffer.append("\"");
                    }
                    attrDefValue = buffer.toString();
                }

            } else if (startWith == '\"') {
                throw new Exception("Attribute Table - Default Value must be without quotes.");
            } else {
                if (usageProcessValue == 0) {
                    StringBuffer buffer = new StringBuffer(attrDefValue);
                    buffer.insert(0, "\"");
                    buffer.append("\"");
                    attrDefValue = buffer.toString();
                }

            }
        }
        return attrDefValue;
    }

    public static String processAttributeType(String attrType) throws Exception {
        StringBuffer type = null;
        String typeStr = null;

        if (!attrType.equals("")) {
            char startWith = attrType.charAt(0);

            try {
                // Keeps the text up to and including the first ')'. For example, (a|b) x gives
                // (a|b), and text with no ')' gives an empty string.
                typeStr = attrType.substring(0, attrType.indexOf(')') + 1);
            }
            catch (Exception e1) {
                e1.printStackTrace(System.err);
                throw new Exception("Illegal Attribute Type!");
            }
            if (startWith == '(') {
                // In the normalised text, the first '(' and a final ')' are skipped. Every other
                // character must pass Validator.testChar at its position or be '|', otherwise the
                // method throws.
                type = new StringBuffer(Validator.normalize(typeStr));
                for (int i = 0; i < type.length(); i++) {
                    if (i == 0 && type.charAt(i) == '(') continue;
                    else if (i == (type.length() - 1) && type.charAt(i) == ')') break;
                    else if (!Validator.testChar(type.charAt(i), i) && (type.charAt(i) != '|'))
                        throw new Exception("The values in the enum type should be separated by |");
                }
            } else {

                // Keyword types must match exactly one of the eight listed names; anything else,
                // including a different letter case, throws.
                typeStr = attrType;
                if (typeStr.equals("CDATA")
                        || typeStr.equals("ID")
                        || typeStr.equals("IDREF")
                        || typeStr.equals("IDREFS")
                        || typeStr.equals("NMTOKEN")
                        || typeStr.equals("NMTOKENS")
                        || typeStr.equals("ENTITY")
                        || typeStr.equals("ENTITIES")) {
                    type = new StringBuffer(typeStr);

                } else throw new Exception("Illegal attribute type!");

            }
        }
        if (type != null) return type.toString();
        else return "";
    }

    /**
     * Returns null when the value is acceptable, otherwise a message. Codes 1, 4 and 7 accept any
     * value. Codes 2, 3 and 6 reject a value containing a space. Code 5 requires a whole token of
     * the enumeration. Any other code yields null.
     */
    public static String checkIfAttrValueValid(Attribute attr, String toCheck) {

        switch (attr.getType()) {
            case 1:
            case 4:
            case 7:
                //no validation necessary - this is dynamic
                return null;
            case 2:
                if (toCheck.indexOf(" ") == -1) return null;
                else return "Bad ID - '" + toCheck + "' - for attribute '" + attr.getName() + "' !";
            case 3:
                if (toCheck.indexOf(" ") == -1) return null;
                else
                    return "Bad ID reference - '" + toCheck + "' - for attribute '" + attr.getName() + "' !";
            case 6:
                if (toCheck.indexOf(" ") == -1) return null;
                else
                    return "Attribute '" + attr.getName() + "' must contain only one token - '" + toCheck + "' !";
            case 5:
                boolean ifFound = false;
                // Strips the domain's surrounding parentheses before normalising; for example,
                // (red|green) becomes red|green.
                String enumT = attr.getDomain().substring(1, attr.getDomain().length() - 1);
                String enumType = Validator.normalize(enumT);
                // Every occurrence is tested, so "a" in "ba|a" is found as a token.
                int matchFirstPosition = enumType.indexOf(toCheck);
                // Trace for the value a in ba|a: the first hit is at 1, but it is preceded by 'b',
                // so the search resumes at 2 and finds index 3. That hit follows '|' and ends the
                // string, so it counts as found. An empty value matches only an empty token.
                while (matchFirstPosition != -1 && !ifFound) {
                    int matchLastPosition = matchFirstPosition + toCheck.length() - 1;
                    // the match must be a whole '|'-separated token
                    boolean startsToken = matchFirstPosition == 0 || enumType.charAt(matchFirstPosition - 1) == '|';
                    boolean endsToken = matchLastPosition == (enumType.length() - 1)
                            || enumType.charAt(matchLastPosition + 1) == '|';
                    if (startsToken && endsToken)
                        ifFound = true;
                    else if (matchFirstPosition < enumType.length())
                        matchFirstPosition = enumType.indexOf(toCheck, matchFirstPosition + 1);
                    else
                        matchFirstPosition = -1;
                }
                if (!ifFound)
                    return "Value '" + toCheck + "' of attribute '" + attr.getName() + "' must be among "
                            + attr.getDomain() + "!";


        }

        return null;

    }

    /**
     * Throws when the element, or the named attribute on it, is missing from the DTD. Otherwise
     * returns checkIfAttrValueValid's message, or null.
     */
    public static String isValidValueForAttribute(DTD dtd, String element, String attr, String value)
            throws Exception {

        DTDElement current = dtd.getElement(element);
        if (current == null) throw new Exception("Element '" + element + "' not found!");
        Attribute a = current.existAttribute(attr);
        if (a == null) throw new Exception("Element '" + element + "' has no attribute named '" + attr + "'!");
        return checkIfAttrValueValid(a, value);

    }

}
