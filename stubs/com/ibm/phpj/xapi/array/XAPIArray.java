/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi.array;

import com.ibm.phpj.xapi.types.XAPIString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PHP array: its keys are Long or String.
 */
public class XAPIArray {
	private final Map<Object, Object> map;

	public XAPIArray(Map<Object, Object> map) {
		this.map = map;
	}

	public Map<Object, Object> getMap() {
		return map;
	}

	/**
	 * @param convertStrings
	 *            if <code>true</code> strings become java.lang.Strings, else
	 *            byte arrays.
	 * @return a copy of the map, its arrays copied out too
	 */
	public Map<Object, Object> copyOut(boolean convertStrings) {
		Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof XAPIArray) {
				value = ((XAPIArray) value).copyOut(convertStrings);
			} else if (value instanceof XAPIString) {
				XAPIString string = (XAPIString) value;
				value = convertStrings ? string.getString() : string
						.getBinaryString();
			}
			copy.put(entry.getKey(), value);
		}
		return copy;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
