/*
 * Converts between Variant lists and the XML bodies used for calls. makeRequestContext and
 * makeResponseContext write a request or response element holding the method name and a params
 * list of VARIANT elements, each with one child tagged "vt" plus the numeric variant type.
 * parseContext reads a reply back into Variant objects the caller supplies, filling them by
 * position. A fault element or a non-zero result becomes an IllegalStateException. Interface
 * references travel as "node path|iid" text and come back as proxy objects bound to the client
 * given to the constructor.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.IIDMapper;

import com4j.Com4jObject;
import com4j.EnumDictionary;
import com4j.GUID;
import com4j.Variant;
import com4j.Wrapper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class KRpcProtocol implements IKRpcProtocol {
    private IKRpcClient client;

    public KRpcProtocol(IKRpcClient client) {
        this.client = client;
    }

    private static final Logger logger = LoggerFactory.getLogger(KRpcProtocol.class);

    /**
     * Fills the caller's Variants in place, pairing the i-th child element with out_params.get(i);
     * the counts must match exactly, so a reply with three values for two slots throws before any
     * slot changes.
     */
    private void parseParamsElement(Element params, List<Variant> out_params) {
        List<Element> eles = params.elements();
        if (eles.size() != out_params.size())
            throw new IllegalStateException("return params size does not match required!");
        for (int i = 0; i < eles.size(); i++) {
            parseVariantElement(eles.get(i), out_params.get(i));
        }
    }

    @SuppressWarnings({"unchecked"})
    private void parseVariantElement(Element variant, Variant objs) {
        // Elements other than VARIANT, in any letter case, and VARIANT elements with no child
        // leave the target untouched.
        if (variant.getName().toUpperCase().equals("VARIANT") == false)
            return;
        List<Element> eles = variant.elements();
        if (eles.size() <= 0)
            return;

        Element valueElement = eles.get(0);
        String tag = valueElement.getName();
        // The type number follows the two-character prefix, so a tag "vt3" yields 3; a remainder
        // that is not an integer throws NumberFormatException.
        int intvt = Integer.parseInt(tag.substring(2));
        Variant.Type originType = EnumDictionary.get(Variant.Type.class).constant(intvt);
        // Branches test the type with any by-reference flag removed, but each branch stores
        // originType, so a by-reference value keeps that flag on the Variant.
        Variant.Type type = originType;

        if (type.isRef()) {
            type = type.removeRef();
        }

        // Numbers are parsed from the trimmed text; strings use the raw text instead, so their
        // leading and trailing whitespace survives.
        String nodeValue = valueElement.getTextTrim();

        if (type == Variant.Type.VT_ERROR) {
            objs.setType(originType);
            objs.set(Long.parseLong(nodeValue));
        } else if (type == Variant.Type.VT_BOOL) {
            objs.setType(originType);
            // Only the exact text "1" is true; "0", "true" or an empty element all give false.
            objs.set("1".equals(nodeValue));
        } else if (type == Variant.Type.VT_UI1) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_UI2) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_UI4) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_UI8) {
            objs.setType(originType);
            objs.set(Long.parseLong(nodeValue));
        } else if (type == Variant.Type.VT_UINT) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_I1) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_I2) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_I4) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_I8) {
            objs.setType(originType);
            objs.set(Long.parseLong(nodeValue));
        } else if (type == Variant.Type.VT_INT) {
            objs.setType(originType);
            objs.set(Integer.parseInt(nodeValue));
        } else if (type == Variant.Type.VT_R4) {
            objs.setType(originType);
            objs.set(Float.parseFloat(nodeValue));
        } else if (type == Variant.Type.VT_R8) {
            objs.setType(originType);
            objs.set(Double.parseDouble(nodeValue));
        } else if (type == Variant.Type.VT_BSTR) {
            objs.setType(originType);
            objs.set(valueElement.getText());
        } else if (type == Variant.Type.VT_UNKNOWN ||
                type == Variant.Type.VT_DISPATCH) {

            // dispatch values arrive as "<node path>|<iid>"
            if (nodeValue.startsWith("/") == false)
                throw new IllegalArgumentException("bad dispatch return value!");

            // Splitting on "|" must give exactly two parts, so "/a/b|{iid}" works, while a path
            // holding another "|" is rejected.
            String[] splitNodeValue = nodeValue.split("\\|");

            if (splitNodeValue.length != 2)
                throw new IllegalArgumentException("response return type is illegal dispatch!");

            String path = splitNodeValue[0];
            String guid = splitNodeValue[1];

            GUID iid = new GUID(guid);

            // The reference becomes a new WpsApiObject sharing this protocol's client, so calls on
            // the returned object go back through that same client.
            IKRpcObject newobj = new WpsApiObject();
            newobj.setRpcClient(client);
            newobj.setIID(iid);
            newobj.setRpcNodeName(path);

            objs.setType(originType);
            // The Java type is looked up in IIDMapper by the iid text exactly as received; it must
            // exist and extend Com4jObject before Wrapper.create wraps the proxy in it.
            Class<?> returnClass = IIDMapper.get(guid);

            if (returnClass == null) {
                throw new IllegalStateException("could not find Class which iid = " + guid);
            }

            if (Com4jObject.class.isAssignableFrom(returnClass) == false)
                throw new IllegalStateException("return dispatch but class does not extends Com4jObject");

            objs.set(Wrapper.create(returnClass, newobj));
        } else if (type == Variant.Type.VT_ARRAY_VARIANT) {
            // An empty target becomes a new list, while an existing list is reused after clear, so
            // anyone holding it sees the new contents. Each child VARIANT is parsed recursively
            // into a fresh Variant, so arrays can nest.
            if (objs.getType() == Variant.Type.VT_EMPTY) {
                objs.setType(originType);
                objs.set(new LinkedList<Variant>());
            }

            if (objs.getType() != type)
                throw new IllegalStateException("type is not match VT_ARRAY_VARIANT");

            LinkedList<Variant> vars = (LinkedList<Variant>) objs.get();
            vars.clear();

            List<Element> velements = valueElement.elements();

            for (int ik = 0; ik < velements.size(); ik++) {
                vars.add(new Variant());
                parseVariantElement(velements.get(ik), vars.get(ik));
            }
        } else if (type == Variant.Type.VT_EMPTY) {
            objs.setType(originType);
        } else
            throw new IllegalArgumentException("unimplement type! report bug!");
    }

    @SuppressWarnings("rawtypes")
    private void generateParamValue(Element parent, List<Variant> params) {
        for (int i = 0; i < params.size(); i++) {
            Element ele_variant = parent.addElement("VARIANT");
            Variant.Type type = params.get(i) == null ? Variant.Type.VT_EMPTY : params.get(i).getType();
            Element ele = ele_variant.addElement("vt" + String.valueOf(type.comEnumValue()));

            boolean isRef = type.isRef();

            if (isRef)
                type = type.removeRef();

            if (params.get(i) == null || params.get(i).getType() == Variant.Type.VT_EMPTY) {
                continue;
            }

            if (type == Variant.Type.VT_UI4) {
                // The casts unbox the stored object, so each Variant must hold an Integer, Long,
                // String, Boolean, Double or Float matching its branch; any other stored class
                // raises ClassCastException.
                int val = (int) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_UI2) {
                int val = (int) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_UI8) {
                long val = (long) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_I4) {
                int val = (int) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_I8) {
                long val = (long) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_BSTR) {
                String val = (String) params.get(i).get();
                ele.setText(val);
            } else if (type == Variant.Type.VT_BOOL) {
                boolean val = (boolean) params.get(i).get();
                // Written as 1 or 0, the form the parser reads back as a boolean.
                ele.setText(String.valueOf(val == true ? 1 : 0));
            } else if (type == Variant.Type.VT_R8) {
                double val = (double) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_R4) {
                float val = (float) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else if (type == Variant.Type.VT_DISPATCH) {
                Com4jObject obj = (Com4jObject) params.get(i).get();
                // Uses the same "path|iid" form the parser expects, with the iid lower-cased.
                ele.setText(obj.getObject().getRpcNodeName() +
                        "|" + obj.getObject().getIID().toString().toLowerCase());
            } else if (type == Variant.Type.VT_ARRAY_VARIANT) {
                List<Variant> val = (List<Variant>) params.get(i).get();
                // Nested VARIANT elements go inside this element, so arrays of arrays are written
                // recursively.
                generateParamValue(ele, val);
            } else if (params.get(i).isMissing()) {
                int val = (int) params.get(i).get();
                ele.setText(String.valueOf(val));
            } else
                throw new IllegalArgumentException("unknown variant param type! " + params.get(i).getType());
        }
    }

    @Override
    public String makeRequestContext(String methodName, List<Variant> params) {
        return makeContext(methodName, params, false);
    }

    /**
     * Builds the document in memory and pretty-prints it; response documents also carry a result
     * of "0", which parseContext treats as success. Text trimming is turned off so string values
     * keep their whitespace, and a write failure becomes IllegalStateException.
     */
    private String makeContext(String methodName, List<Variant> params, boolean isResponse) {
        Document document = DocumentHelper.createDocument();
        Element thisRoot = document.addElement(isResponse ? "response" : "request");
        thisRoot.addElement("methodName").setText(methodName);

        if (isResponse) {
            thisRoot.addElement("result").setText("0");
        }

        Element thisParams = thisRoot.addElement("params");

        generateParamValue(thisParams, params);

        StringWriter out = new StringWriter();

        try {
            OutputFormat pretty = OutputFormat.createPrettyPrint();
            pretty.setTrimText(false);
            XMLWriter pwriter = new XMLWriter(out, pretty);

            pwriter.write(document);
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException("xml generate error!");
        }
    }

    @Override
    public String makeResponseContext(String methodName, List<Variant> params) {
        return makeContext(methodName, params, true);
    }

    /**
     * Logs each element's name and trimmed text at debug level, visiting each parent before its
     * children.
     */
    private void loopEle(List<Element> eles) {
        for (int i = 0; i < eles.size(); i++) {
            logger.debug(eles.get(i).getName() + " | " + eles.get(i).getTextTrim());
            List<Element> neweles = eles.get(i).elements();
            if (neweles.size() != 0)
                loopEle(neweles);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void parseContext(String xmlin, List<Variant> out_params) {
        // Replaces \p{C} characters other than tab, newline and carriage return with spaces; XML
        // 1.0 does not allow the other C0 controls, so they would stop the parse.
        final String xml = xmlin.replaceAll("[\\p{C}&&[^\\t\\n\\r]]", " ");

        Document document = null;
        try {
            SAXReader reader = new SAXReader();
            // These settings keep the parser from loading external entities or an external DTD, so
            // only the given string is read; a parse failure becomes IllegalStateException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(new StringReader(xml));
        } catch (DocumentException | SAXException e) {
            throw new IllegalStateException("xml parse error!");
        }

        Element root = document.getRootElement();

        // A fault is read as fault/value/struct with at least two member elements, the first
        // holding an int code and the second a string message, and both go into the thrown
        // exception; a fault of another shape fails with a NullPointerException or
        // IndexOutOfBoundsException instead.
        List<Element> errors = root.elements("fault");

        if (errors.size() > 0) {
            Element error = errors.get(0);
            List<Element> errorMember = error.element("value").element("struct").elements("member");
            Element codeElement = errorMember.get(0);
            Element errorElement = errorMember.get(1);

            String code = codeElement.element("value").element("int").getTextTrim();
            String error_string = errorElement.element("value").element("string").getTextTrim();

            throw new IllegalStateException("invoke method failed! code = " + code + ", error = " + error_string);
        }

        // Only the first result element is checked; a reply without one passes, and non-numeric
        // text throws NumberFormatException.
        List<Element> results = root.elements("result");

        if (results.size() > 0) {
            Element result = results.get(0);

            int res = Integer.parseInt(result.getTextTrim());
            if (res != 0)
                throw new IllegalStateException("server error!  response result ! = 0 !");
        }

        List<Element> params = root.elements("params");

        // With no params element, the output Variants are left as they were.
        if (params.size() > 0) {
            Element param = params.get(0);

            parseParamsElement(param, out_params);
        }
    }

}
