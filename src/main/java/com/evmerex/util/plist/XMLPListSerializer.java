/*
 * Turns a PList tree into XML property list text. serialize writes the header and the plist
 * wrapper, then write recurses from the root element, adding one tab of indent per nesting level.
 * Dictionaries and arrays open and close their tags around their children, and each dictionary
 * entry is written as a key tag followed by its value. UIDs become one-entry dictionaries holding
 * an integer, and other types become a single tag whose text passes through escape. The serializer
 * keeps no state, so the one instance from get serves every caller.
 */
package com.evmerex.util.plist;

import java.util.Map;

/**
 * Writes a {@link PList} as Apple's XML property list text.
 */
public class XMLPListSerializer implements PListSerializer<String> {
    private static final XMLPListSerializer _instance = new XMLPListSerializer();

    public static XMLPListSerializer get() {
        return _instance;
    }

    @Override
    public String serialize(PList plist) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        write(sb, plist.getValue(), "");
        sb.append("</plist>\n");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void write(StringBuilder sb, PElement element, String indent) {
        PElementType type = element.getType();
        switch (type) {
            case DICTIONARY:
                sb.append(indent).append("<dict>\n");
                for (Map.Entry<String, PElement> entry : ((DictionaryElement) element).getValue().entrySet()) {
                    tag(sb, indent + "\t", "key", entry.getKey());
                    write(sb, entry.getValue(), indent + "\t");
                }
                sb.append(indent).append("</dict>\n");
                break;
            case ARRAY:
                sb.append(indent).append("<array>\n");
                for (PElement child : ((ArrayElement) element).getValue()) {
                    write(sb, child, indent + "\t");
                }
                sb.append(indent).append("</array>\n");
                break;
            case BOOLEAN:
                sb.append(indent).append(((BooleanElement) element).getValue() ? "<true/>\n" : "<false/>\n");
                break;
            case UID:
                // XML has no UID tag; Apple writes it as a one-key dictionary
                long uid = 0;
                // Packs the chars big-endian into a long, using only each char's low byte: chars 1
                // then 2 give (1 << 8) | 2 = 258.
                for (char c : ((UIDElement) element).getValue().toCharArray()) uid = (uid << 8) | (c & 0xFF);
                sb.append(indent).append("<dict>\n");
                tag(sb, indent + "\t", "key", "CF$UID");
                tag(sb, indent + "\t", "integer", String.valueOf(uid));
                sb.append(indent).append("</dict>\n");
                break;
            default:
                tag(sb, indent, type.getTagName(), element.asString());
                break;
        }
    }

    private void tag(StringBuilder sb, String indent, String name, String text) {
        sb.append(indent).append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private String escape(String text) {
        // Null text gives an empty tag; & is replaced first so that the & inside the entities
        // added afterwards is not escaped a second time.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
