/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: a small working
 * SOAP 1.1 client for this app's calls. The README names it.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault answer; it stands in bodyIn in place of the answer's SoapObject.
 */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
