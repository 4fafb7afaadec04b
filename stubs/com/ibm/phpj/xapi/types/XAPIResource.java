/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi.types;

/**
 * A PHP resource.
 */
public class XAPIResource {
	private final Object resource;

	public XAPIResource(Object resource) {
		this.resource = resource;
	}

	/**
	 * @return the Java object that holds it
	 */
	public Object getResource() {
		return resource;
	}
}
