// Stand-in for Android's default SAXParserFactory (Harmony's, over the native expat), whose parsers
// report namespaces, and so element local names, by default. The JVM's default factory does not;
// this one hands out the JVM's parsers with namespaces on. Named by -Djavax.xml.parsers.SAXParserFactory.
package ch.garrebex.reader.standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	/**
	 * setNamespaceAware called on this factory never reaches the wrapped one, unlike Android's,
	 * whose parsers follow it.
	 */
	public AndroidSaxParserFactory() {
		jvm.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
