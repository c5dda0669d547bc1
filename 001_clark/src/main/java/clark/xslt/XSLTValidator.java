/*
 * Checks an XSLT stylesheet DOM before use by testing the root element name and then the
 * attributes of template, apply-templates, for-each, copy-of, value-of, if and sort descendants,
 * in that order. The first failing element ends the walk, and its node and a message are stored
 * for getErrorNode and getErrorMessage. XPath attributes are judged only by whether MainXPath can
 * compile them.
 */
package clark.xslt;

import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
  * To check the syntax of an XSLT transfromation.
  */
public class XSLTValidator
{
/**
 * Set only on failure: the root element for a bad root name, otherwise the first descendant
 * element that failed a check.
 */
private Node errorNode;
private String errorMessage;

/**
  * Checks only the presence and internal syntax (XPath) of
  * required attributes in selected elements. The prefix 'xsl:'
  * is accepted but not required.
  */
public boolean validate(Document doc)
{
Element root = doc.getDocumentElement();
String rootName = root.getNodeName();
// Names are compared literally, so the prefix is matched as text; a root named "x:stylesheet" is
// rejected.
if (! rootName.equals("xsl:stylesheet") &&
    ! rootName.equals("xsl:transform") &&
    ! rootName.equals("stylesheet") &&
    ! rootName.equals("transform"))
    {
    errorNode = root;
    errorMessage = "Invalid transformation document! Root must be either 'stylesheet' or 'transform'!";
    return false;
    }
return validateAux(root);
}



private boolean validateAux(Element root)
{
LinkedList buffer;
ListIterator it;
// all xsl:template
buffer = MainXPath.processXPath("descendant::template | descendant::xsl:template", root);
it = buffer.listIterator();
while (it.hasNext())
    {
    Element el = (Element) it.next();
    if (! testTemplate(el))
        {
        errorNode = el;
        return false;
        }
    }

// all xsl:apply-templates
if (! testAllWithSelect("apply-templates", root))
    return false;     // both errorNode and errorMessage set
// all xsl:for-each
if (! testAllWithSelect("for-each", root))
    return false;
// all xsl:copy-of
if (! testAllWithSelect("copy-of", root))
    return false;
// all xsl:value-of
if (! testAllWithSelect("value-of", root))
    return false;

// all xsl:if
buffer = MainXPath.processXPath("descendant::if | descendant::xsl:if", root);
ListIterator ifIt = buffer.listIterator();
while (ifIt.hasNext())
    {
    Element el = (Element) ifIt.next();
    // The test attribute is required, so an if without one fails as missing.
    if (! testSelect(el, true, "test"))
        {
        errorNode = el;
        return false;
        }
    }

// all xsl:sort
buffer = MainXPath.processXPath("descendant::sort | descendant::xsl:sort", root);
ListIterator sortIt = buffer.listIterator();
while (sortIt.hasNext())
    {
    Element el = (Element) sortIt.next();
    if (! testSort(el))
        {
        errorNode = el;
        return false;
        }
    }
return true;
}



private boolean testAllWithSelect(String tagName, Element root)
{
LinkedList buffer = MainXPath.processXPath("descendant::" + tagName + " | descendant::xsl:" + tagName, root);
// Only apply-templates may omit select; a for-each, copy-of or value-of with no select fails with
// "A required attribute 'select' is missing!".
boolean isRequired = ! tagName.equals("apply-templates");
ListIterator it = buffer.listIterator();
while (it.hasNext())
    {
    Element el = (Element) it.next();
    if (! testSelect(el, isRequired, "select"))
        {
        errorNode = el;
        return false;
        }
    }
return true;
}



private boolean testSort(Element sort)
{
String select = sort.getAttribute("select");
// An absent attribute reads as an empty string and skips the check, so sort with no attributes
// passes.
if (select.length() >0 && !validateXPath(select))
    {
    errorMessage = "Invalid value for attribute 'select'(XPath expression expected)!";
    return false;
    }
String dataType = sort.getAttribute("data-type");
if (dataType.length() >0 && ! dataType.equals("number") && !dataType.equals("text"))
    {
    errorMessage = "Value '" + dataType + "' for attribute 'data-type' is not supported!";
    return false;
    }
String order = sort.getAttribute("order");
if (order.length() >0 && ! order.equals("ascending") && !order.equals("descending"))
    {
    errorMessage = "Value '" + order + "' for attribute 'order' is not allowed!";
    return false;
    }
return true;
}



private boolean testTemplate(Element template)
{
String match = template.getAttribute("match");
if (match.length() == 0)
    {
    errorMessage = "A required attribute 'match' is missing!";
    return false;
    }
if (! validateXPath(match))
    {
    errorMessage = "Invalid value for attribute 'match' (XPath expression expected)!";
    return false;
    }
String prio = template.getAttribute("priority");
// Float.parseFloat decides the format: "0.5" and "-2" pass, "high" fails.
if (prio.length() > 0 && ! isNumber(prio))
    {
    errorMessage = "Invalid value for attribute 'priority' (number expected)!";
    return false;
    }
return true;
}



private boolean testSelect(Element appl, boolean isRequired, String targetAttr)
{
String xpath = appl.getAttribute(targetAttr);
// A present but empty attribute is treated the same as an absent one.
if (xpath.length() == 0)
    {
    if (isRequired)
        {
        errorMessage = "A required attribute '" + targetAttr + "' is missing!";
        return false;
        }
    }
else
    {
    if (! validateXPath(xpath))
        {
        errorMessage = "Invalid value for attribute '" + targetAttr + "' (XPath expression expected)!";
        return false;
        }
    }
return true;
}



private boolean isNumber(String str)
{
try{Float.parseFloat(str);}
catch (NumberFormatException nfe){return false;}
return true;
}



private boolean validateXPath(String xpath)
{
// Only ParseException means invalid; any other exception from compile propagates out of validate.
try{MainXPath.compile(xpath);}
catch (ParseException pe){return false;}        // ignore exception message
return true;
}



public Node getErrorNode()
{
return errorNode;
}



public String getErrorMessage()
{
return errorMessage;
}
}
