package net.jaldanix.eLookViewer;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Wraps one DOM document whose root defaults to an empty UniMSG element. Paths are slash-separated
 * tag names, resolved from the root element.
 */
public class UniXML {
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private Document dom = null;
	private Element root = null;
	
	private final String m_strDefaultTag = "<UniMSG></UniMSG>";
	
	/**
	 * If the builder cannot be created, dom and root stay null and no document is loaded.
	 */
	public UniXML() {
		factory = createFactory();
		try {
			builder = factory.newDocumentBuilder();
			loadXML(m_strDefaultTag);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();		
		}
	}
	public UniXML(String strXML) {
		factory = createFactory();
		try {
			builder = factory.newDocumentBuilder();
			loadXML(strXML);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	private static DocumentBuilderFactory createFactory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Turns off external general entities, external parameter entities and external DTD
		// loading. A parser that lacks one of these features just skips it, and the factory is
		// still returned.
		setFeature(f, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		setFeature(f, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setExpandEntityReferences(false);
		return f;
	}
	private static void setFeature(DocumentBuilderFactory f, String name, boolean value) {
		try {
			f.setFeature(name, value);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}
	/**
	 * The string is parsed as characters, so an encoding it declares is ignored. On a parse error
	 * this returns false and keeps the previous dom and root.
	 */
	public boolean loadXML(String strXML) {
		boolean loaded = false;
		try {
			dom = builder.parse(new InputSource(new StringReader(strXML))); 
			root = dom.getDocumentElement();
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}
	/**
	 * 
	 * @param strTag - 以slash path模式路徑
	 * @return
	 */
	public String query(String strTag) {
		// Returns "" when the path is not found or its first child has no value. Only the first
		// child's value is read, so mixed content after it is ignored.
		Node node = findNode(strTag);
		return (node!=null && node.getFirstChild()!=null && node.getFirstChild().getNodeValue()!=null) ?
				node.getFirstChild().getNodeValue() : "";
	}
	
	private Node findNode(String strTag) {
		Node node = null;
		// An empty path breaks out before any lookup, so it resolves to the root itself.
		String[] tags = strTag.split("/");
		node = root;
		for (int i=0;i<tags.length;i++) {
			if (strTag.isEmpty()) {
				break;
			}
			// tags[i]可能是a[2]的形式, 代表第3個a元素
			int find = tags[i].indexOf("[");
			int pos = 0;
			// "[" must follow at least one character. A non-numeric index such as "a[x]" makes
			// Integer.valueOf throw NumberFormatException.
			if (find > 0) {
				int endpos = tags[i].indexOf("]");
				if (endpos > find) {
					String num = tags[i].substring(find+1, endpos);
					pos = Integer.valueOf(num);
					tags[i] = tags[i].substring(0, find);
				}
			}
			node = findChild(node, tags[i], pos);
			if (node == null) {
				break;
			}
		}
		return node;
	}
	
	private Node findChild(Node parent, String strChild, int nPos) {
		// getElementsByTagName matches descendants at any depth, not just direct children. nPos
		// counts them in document order from 0.
		NodeList pNodes = ((Element) parent).getElementsByTagName(strChild);
		return (pNodes!=null && pNodes.getLength()>nPos) ?
				pNodes.item(nPos) : null;
	}
	
	/**
	 * 找該標籤下的指定Attribute值
	 * @param strTag
	 * @param strAttr
	 * @return
	 */
	public String queryAttribute(String strTag, String strAttr) {
		Node node = null;
		if (strTag.isEmpty()) {
			node = root;
		} else {
			node = findNode(strTag);
		}
		// A missing attribute gives "", as DOM getAttribute defines.
		return (node!=null) ? 
				((Element) node).getAttribute(strAttr) : "";
	}
	
	/**
	 * 找某節點下的特定子節點個數, e.g. "UniOPM-PCC/EH" -->返回EH節點個數
	 * @param strTag
	 * @return 結果為0代表該節點不存在
	 */
	public int getChildCount(String strTag) {
		int count = 0;
		String strFind = "";
		// Only the first slash splits the path. For "a/b/c" the node is "a" and "b/c" is taken as
		// one tag name. Without a slash, the whole string is counted under the root.
		int nPos = strTag.indexOf("/");
		if (nPos > 0) {
			strFind = strTag.substring(0, nPos);
			strTag = strTag.substring(nPos+1);
		}
		Node node = findNode(strFind);
		if (node != null) {
			NodeList pNodes = ((Element) node).getElementsByTagName(strTag);
			if (pNodes != null) {
				count = pNodes.getLength();
			}
		}
		return count;
	}
	
	/**
	 * 新增一個節點
	 * @param parent - 所屬的父節點, 輸入null代表位於root之下
	 * @param strTag
	 * @param strValue - 值, 輸入空字串""代表無值
	 */
	public Node addNode(Node parent, String strTag, String strValue) {
		Element elem = dom.createElement(strTag);
		
		// A null or empty value adds no text node. The new element is returned so it can be passed
		// as a parent.
		if (strValue!=null && !strValue.isEmpty()) {
			Node node = dom.createTextNode(strValue);
			elem.appendChild(node);
		}
		if (parent != null) {
			parent.appendChild(elem);
		} else {
			root.appendChild(elem);			
		}
		return elem;
	}
	
	/**
	 * 新增一個屬性
	 * @param node - 所屬的節點, 輸入null代表位於root之下
	 * @param strAttr
	 * @param strValue
	 */
	public void addAttribute(Node node, String strAttr, String strValue) {
		if (node == null) {
			node = root;
		}
		((Element) node).setAttribute(strAttr, strValue);
	}
	
	/**
	 * Serializes only the root element, without an XML declaration. Bytes are written as UTF-8 and
	 * turned back into a String as UTF-8. Returns "" on failure.
	 */
	public String getXML() {
	    Properties properties=new Properties();
	    // 關閉縮排
	    properties.setProperty(OutputKeys.INDENT, "no");
	    // 輸出body內容為xml
	    properties.setProperty(OutputKeys.MEDIA_TYPE, "xml");
	    // 設定XML版本為1.0
	    properties.setProperty(OutputKeys.VERSION, "1.0");
	    // 設定編碼
	    properties.setProperty(OutputKeys.ENCODING, "utf-8");
	    // 設定輸出的方法
	    properties.setProperty(OutputKeys.METHOD, "xml");
	    // 設定略過首行宣告
	    properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    TransformerFactory transformerFactory=TransformerFactory.newInstance();
	    String strXML = "";
	    
	    try {
	      Transformer transformer=transformerFactory.newTransformer();
	      transformer.setOutputProperties(properties);
	      DOMSource domSource=new DOMSource(dom.getDocumentElement());
	      ByteArrayOutputStream output=new ByteArrayOutputStream();
	      StreamResult xmlResult=new StreamResult(output);
	      transformer.transform(domSource, xmlResult);// XML檔案產生
	      strXML = output.toString("UTF-8");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return strXML;
	}
	
	public void resetContent() {
		loadXML(m_strDefaultTag);
	}
}
