/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: a small working
 * SOAP 1.1 client for this app's calls. The README names it.
 */
package org.ksoap2;

/**
 * The request (bodyOut) and answer (bodyIn) of one SOAP call.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
