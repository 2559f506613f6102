/*
 * Stand-in for the xmlwise library's XmlParseException, which no registry serves.
 * Thrown by Plist.fromXml when the text is not a well-formed plist.
 */
package xmlwise;

public class XmlParseException extends Exception {

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
