package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrovex.bsd.ad.sdk.core.charset.Charsets;

/**
 * The one place that defines this project's CLSS documents, for CLSSMakeCommand, the response
 * parsers and the stand-in printer alike.
 * <p>
 * A document is {@code <clss>} holding one element per field, named after the field it fills and
 * carrying its value as text. A list of numbers is written comma-separated. A list of entries
 * repeats the entry element ({@link #PAPER_SIZE}, {@link #MEDIA}), each holding its own fields.
 * A command carries the odd {@link #OPERATION_ID} of its operation; its reply carries that id plus
 * one. Every reply also carries serviceType, response (1 = OK), responseDetail and jobID.
 */
public final class CLSSXml {
    public static final String ROOT = "clss";
    public static final String OPERATION_ID = "operationID";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String JOB_ID = "jobID";
    public static final String RESPONSE = "response";
    public static final String RESPONSE_DETAIL = "responseDetail";
    /** Entry of the print capability: papersizeID and its print areas. */
    public static final String PAPER_SIZE = "papersize";
    /** Entry of the print capability: papertypeID, availability and modes. */
    public static final String MEDIA = "media";
    /** Comma-separated services of the device capability. */
    public static final String SERVICE = "service";

    // operations: each is the id of the command, its reply has the id + 1
    public static final int GET_CAPABILITY = 1;
    public static final int GET_CONFIGURATION = 3;
    public static final int SET_CONFIGURATION = 5;
    public static final int START_JOB = 7;
    public static final int END_JOB = 9;
    /** No reply: the page bytes follow the command. */
    public static final int SEND_DATA = 11;
    public static final int GET_STATUS = 13;
    public static final int CANCEL_JOB = 15;
    public static final int POWER_OFF = 17;
    public static final int SET_PAGE_CONFIGURATION = 19;
    public static final int MODE_SHIFT = 21;
    public static final int SET_JOB_CONFIGURATION = 23;

    private CLSSXml() {
    }

    /** A document of the given children, written by element() and entry(). */
    public static String document(String... children) {
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + ROOT + ">");
        for (String child : children) {
            builder.append(child);
        }
        return builder.append("</" + ROOT + ">").toString();
    }

    /** One field; null writes nothing. */
    public static String element(String name, Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** One list entry holding the given fields. */
    public static String entry(String name, String... fields) {
        StringBuilder builder = new StringBuilder("<" + name + ">");
        for (String field : fields) {
            builder.append(field);
        }
        return builder.append("</" + name + ">").toString();
    }

    /** The root of a document; throws for null or anything that is not a CLSS document. */
    public static Element parse(String xml) throws CLSS_Exception {
        if (xml == null) {
            throw new CLSS_Exception("no document");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(Charsets.UTF8))).getDocumentElement();
        } catch (Exception e) {
            throw new CLSS_Exception(e.toString());
        }
        if (!ROOT.equals(root.getTagName())) {
            throw new CLSS_Exception("not a CLSS document");
        }
        return root;
    }

    /** The direct children of parent with this name, in order. */
    public static List<Element> entries(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** The text of the first child with this name, or null. */
    public static String text(Element parent, String name) {
        List<Element> list = entries(parent, name);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    public static int intValue(Element parent, String name, int absent) throws CLSS_Exception {
        String text = text(parent, name);
        if (text == null || text.isEmpty()) {
            return absent;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CLSS_Exception(name + ": " + text);
        }
    }

    public static boolean booleanValue(Element parent, String name) {
        return "true".equals(text(parent, name));
    }

    /** A comma-separated list of numbers; null when the field is absent. */
    public static int[] intList(Element parent, String name) throws CLSS_Exception {
        String text = text(parent, name);
        if (text == null) {
            return null;
        }
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new CLSS_Exception(name + ": " + text);
        }
        return values;
    }

    /** Writes a list of numbers the way intList reads it. */
    public static String list(int... values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            builder.append(i == 0 ? "" : ",").append(values[i]);
        }
        return builder.toString();
    }
}
