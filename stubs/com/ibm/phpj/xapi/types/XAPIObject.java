/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi.types;

/**
 * A PHP object.
 */
public class XAPIObject {
	private final Object nativeObject;

	public XAPIObject(Object nativeObject) {
		this.nativeObject = nativeObject;
	}

	/**
	 * @return the Java object behind it, or null
	 */
	public Object getNativeObject() {
		return nativeObject;
	}
}
