package com.garsazo.apps.brewery;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Android's SAXParserFactory reports namespaces unless told otherwise; the JDK's does not, and
 * android.sax (RSSArticleLoader) matches elements by namespace and local name. This factory,
 * named in META-INF/services/javax.xml.parsers.SAXParserFactory, gives tests the device's
 * default on top of the JDK's parser.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory fDelegate = SAXParserFactory.newDefaultInstance();

	public DeviceSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		fDelegate.setNamespaceAware(isNamespaceAware());
		fDelegate.setValidating(isValidating());
		return fDelegate.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		fDelegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return fDelegate.getFeature(name);
	}
}
