package com.dramedex.xml;

import java.util.Map;

/**
 * XML text built element by element, one element per line. Values are written the way the
 * importers parse them: ints as "3", doubles with Double.toString, booleans as "true"/"false".
 * byte and float values widen to the int and double forms.
 */
public class XmlData {

    private final StringBuilder text = new StringBuilder();

    public void addXmlData(XmlData xmlData) {
        text.append(xmlData.text);
    }

    public void addXmlElement(String name, int value) {
        addValueElement(name, Integer.toString(value));
    }

    public void addXmlElement(String name, double value) {
        addValueElement(name, Double.toString(value));
    }

    public void addXmlElement(String name, boolean value) {
        addValueElement(name, Boolean.toString(value));
    }

    /**
     * Writes <name a="v" ...>child</name>, or the empty element <name a="v" .../> for a null child.
     */
    public void addXmlElement(String name, XmlData child, Map<String, String> attributes) {
        text.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            text.append(' ').append(attribute.getKey()).append("=\"")
                    .append(attribute.getValue()).append('"');
        }
        if (child == null) {
            text.append("/>\n");
            return;
        }
        text.append(">\n");
        text.append(child.text);
        text.append("</").append(name).append(">\n");
    }

    private void addValueElement(String name, String value) {
        text.append('<').append(name).append('>').append(value)
                .append("</").append(name).append(">\n");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
