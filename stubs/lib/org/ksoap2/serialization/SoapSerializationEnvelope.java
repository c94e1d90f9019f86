/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: a small working
 * SOAP 1.1 client for this app's calls. The README names it.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
