package norbero.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses XML files into DOM documents with one shared builder configured once in a static block.
 * The factory is told not to expand entity references or load external entities and DTDs, and
 * parse returns null on any failure.
 */
public class XmlLoader {
	
	public static final String NEWLINE = "\r\n";
	
	private static boolean available = true;
	
	private static XmlLoader instance = new XmlLoader();
	
	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder builder = null;
	private static Document document = null;
	
	static{
		//	不解析外部实体
		factory.setExpandEntityReferences(false);
		try{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(Exception ex){}
		try{
			builder = factory.newDocumentBuilder();
		}catch(Exception ex){
			// If no builder could be made it stays null, so parse fails and returns null.
			available = false;
		}
	}
	
	public static Document parse(String xmlFile)
	{
		try{
			// DocumentBuilder.parse(String) reads its argument as a URI, and the result is kept in
			// a shared static field as well as returned.
			document = builder.parse(xmlFile);
		}catch(Exception ex){
			document = null;
		}
		return document;
	}
}
