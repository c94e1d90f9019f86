/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: a small working
 * SOAP 1.1 client for this app's calls. The README names it.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element of a SOAP message: its attributes, and its child elements as properties in
 * order, each a SoapObject or, for a text-only element, its text.
 */
public class SoapObject {

	private final String mNamespace;
	private final String mName;
	private final List<String> mPropertyNames = new ArrayList<String>();
	private final List<Object> mPropertyValues = new ArrayList<Object>();
	private final Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mPropertyNames.add(name);
		mPropertyValues.add(value);
		return this;
	}

	public SoapObject addAttribute(String name, Object value) {
		mAttributes.put(name, value);
		return this;
	}

	public int getPropertyCount() {
		return mPropertyValues.size();
	}

	public String getPropertyName(int index) {
		return mPropertyNames.get(index);
	}

	public Object getProperty(int index) {
		return mPropertyValues.get(index);
	}

	public boolean hasProperty(String name) {
		return mPropertyNames.contains(name);
	}

	public Object getProperty(String name) {
		int index = mPropertyNames.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return mPropertyValues.get(index);
	}

	public String getPropertyAsString(String name) {
		return String.valueOf(getProperty(name));
	}

	public Object getAttribute(String name) {
		if (!mAttributes.containsKey(name)) {
			throw new RuntimeException("illegal attribute: " + name);
		}
		return mAttributes.get(name);
	}

	public String getAttributeAsString(String name) {
		return String.valueOf(getAttribute(name));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(mName).append('{');
		for (int i = 0; i < mPropertyValues.size(); i++) {
			builder.append(mPropertyNames.get(i)).append('=').append(mPropertyValues.get(i)).append("; ");
		}
		return builder.append('}').toString();
	}
}
