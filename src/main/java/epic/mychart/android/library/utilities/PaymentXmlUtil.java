package epic.mychart.android.library.utilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads and writes the XML of the payment requests. A parse target has a public constructor taking its DOM Element.
 */
public class PaymentXmlUtil {

    /**
     * Parses xml and builds a T from its element named rootName (the document element or the first one below it).
     */
    public static <T> T parse(String xml, String rootName, Class<T> type) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!rootName.equals(root.getTagName())) {
                root = (Element) root.getElementsByTagName(rootName).item(0);
            }
            return type.getConstructor(Element.class).newInstance(root);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable " + rootName, e);
        }
    }

    public static String getRequestOpenTag(String elementName, ServiceRequestTask.ServiceType serviceType) {
        return "<" + elementName + " xmlns=\"" + serviceType.getNamespace() + "\">";
    }

    public static String buildElement(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The text of parent's first child element called name, or null when there is none.
     */
    public static String getText(Element parent, String name) {
        Element child = getChild(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * The elements inside parent's child element listName (e.g. the CreditCard elements inside Cards).
     */
    public static List<Element> getList(Element parent, String listName) {
        List<Element> items = new ArrayList<>();
        Element list = getChild(parent, listName);
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                items.add((Element) n);
            }
        }
        return items;
    }

    private static Element getChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
