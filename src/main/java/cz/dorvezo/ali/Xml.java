package cz.dorvezo.ali;

import androidx.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A parsed XML document (DOM); gives the text of the root's direct child elements.
 */
public class Xml {
    private final Element mRoot;

    private Xml(Element root) {
        mRoot = root;
    }

    public static Xml parse(String xmlText) {
        try {
            // The factory's defaults are not namespace-aware, so node names keep any prefix as
            // written, e.g. a:code.
            return new Xml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlText))).getDocumentElement());
        } catch (Exception e) {
            // Any parser or configuration failure is reported as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
        }
    }

    /** Text of the root's first child element with that name, null if none. */
    @Nullable
    public String getChildValue(String name) {
        // Builds the whole map on every call.
        return getChildValues().get(name);
    }

    /** Name -> text of all the root's direct child elements, in document order (first one wins). */
    public Map<String, String> getChildValues() {
        Map<String, String> values = new LinkedHashMap<>();
        // Only direct children; text and comment nodes between them are skipped.
        for (Node node = mRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
            // With repeated names the first element wins.
            if (node.getNodeType() == Node.ELEMENT_NODE && !values.containsKey(node.getNodeName())) {
                // getTextContent joins all descendant text, so a child with nested elements gives
                // their texts run together.
                values.put(node.getNodeName(), node.getTextContent());
            }
        }
        return values;
    }
}
