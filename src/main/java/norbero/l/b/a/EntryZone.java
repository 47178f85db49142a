/*
 * Holds an entry zone's keys string alongside the screens inherited from ZoneBase, and moves it
 * between XML, a one-row property table and back. parseXml stores the keys attribute before
 * handing screen loading to the base class, toXml writes the keys and the screens, and toRows and
 * fromRows expose the keys under a single label for table editing.
 */
package norbero.l.b.a;

import norbero.client.Screen;

import java.util.Iterator;

import org.w3c.dom.Element;

public class EntryZone extends ZoneBase {
	private static final String BUSINESS_CODE_KEY = "业务码";
	private String keys = "";

	public EntryZone() {
		zoneName = "entryzone";
	}

	@Override
	public boolean parseXml(Element zoneNode) {
		// Set before super.parseXml runs, so the value stays even if a screen later fails to load.
		keys = zoneNode.getAttribute("keys");
		return super.parseXml(zoneNode);
	}

	@Override
	public String toXml() {
		String xml = "";
		xml = xml + "  <" + zoneName;

		xml = xml + " keys=\"" + keys + "\"";

		xml = xml + ">" + "\r\n";
		Iterator iter = screens.iterator();

		for (; iter.hasNext();) {
			Screen sc = (Screen) iter.next();
			xml = xml + sc.toXml(0);
		}
		xml = xml + "  </" + zoneName + ">" + "\r\n";
		return xml;
	}

	public String getKeys() {
		return keys;
	}

	private boolean setKeys(String keys) {
		if (keys == null) {
			return false;
		}
		this.keys = keys;
		return true;
	}

	/**
	 * Always exactly one row: the label, the current keys, and true in the third column.
	 */
	public Object[][] toRows() {
		Object[][] ret = new Object[1][3];
		ret[0][0] = BUSINESS_CODE_KEY;
		ret[0][1] = keys;
		ret[0][2] = new Boolean(true);
		return ret;
	}

	public boolean fromRows(Object[][] rows) {
		boolean set;

		for (int i = 0; i < rows.length; i++) {
			Object[] row = rows[i];
			try {
				// Rows apply in order and stop at the first rejected one, so earlier rows stay
				// applied; a non-String name or a row shorter than two cells throws and yields
				// false.
				set = setField((String) row[0], row[1]);

				if (!set) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private boolean setField(String name, Object value) {
		if ((name == null) || (name == "")) {
			return false;
		}
		if (name.equalsIgnoreCase(BUSINESS_CODE_KEY)) {
			if (!(value instanceof String)) {
				return false;
			}
			return setKeys((String) value);
		}

		return false;
	}
}
