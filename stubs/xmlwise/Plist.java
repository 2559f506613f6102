/*
 * Stand-in for the xmlwise library's Plist, which no registry serves. Parsing and writing are
 * handed on to dd-plist; values come back as xmlwise gives them: dicts as HashMap, arrays as
 * ArrayList, integers as Integer (Long when too big), booleans, strings, reals, dates and data.
 */
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Plist {

	public static Map<String, Object> fromXml(String xml) throws XmlParseException {
		NSObject root;
		try {
			root = XMLPropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new XmlParseException("Not a valid plist: " + e.getMessage(), e);
		}
		if (!(root instanceof NSDictionary)) {
			throw new XmlParseException("The plist root is not a dict", null);
		}
		return (Map<String, Object>) toJava(root);
	}

	public static String toXml(Map<String, Object> data) {
		return NSObject.fromJavaObject(data).toXMLPropertyList();
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSDictionary) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (NSObject item : ((NSArray) object).getArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		if (object instanceof NSNumber && ((NSNumber) object).isInteger()) {
			long value = ((NSNumber) object).longValue();
			return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
		}
		return object == null ? null : object.toJavaObject();
	}
}
