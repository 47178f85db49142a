/*
 * Base for zone types: holds a zone name, an optional keys string and an ordered list of Screen
 * objects, addressed by screen index. Screens come from XML through parseXml or from a
 * ScreenBuffer through addScreen, and the index-based methods then query or edit fields and marked
 * regions on one screen. toXml writes the zone back out, and buildReport hands the parsed keys to
 * a flow node. Subclasses set zoneName and may override parsing and output.
 */
package norbero.l.b.a;

import norbero.client.FieldDef;
import norbero.client.Screen;
import norbero.casedit.CharBoard;
import norbero.input.ScreenBuffer;
import norbero.m.worker.FlowNode;
import norbero.keys.KeyCodes;
import norbero.keys.KeySequence;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ZoneBase implements ZoneConstants {
	/**
	 * Used as the element name in toXml; subclasses overwrite it in their constructors.
	 */
	protected String zoneName = "abstractzone";
	private String zoneKeys = "";

	protected Vector screens = new Vector();

	/**
	 * Also the guard for getPoint: false for an index outside 0 to size-1, or when the screen has
	 * no field at the given row and column.
	 */
	public boolean hasPoint(int screenIdx, int caretRow, int caretCol) {
		if ((screenIdx < 0) || (screenIdx >= screens.size())) {
			return false;
		}
		Screen s = (Screen) screens.get(screenIdx);
		return s.hasFieldAt(caretRow, caretCol);
	}

	public FieldDef getPoint(int screenIndex, int caretRow, int caretCol) {
		if (!hasPoint(screenIndex, caretRow, caretCol)) {
			return null;
		}
		Screen screen = (Screen) screens.get(screenIndex);
		if (screen == null) {
			return null;
		}
		return screen.findFieldAt(caretRow, caretCol);
	}

	/**
	 * The index must be in range, since Vector.get throws for an index outside the list.
	 */
	public FieldDef findPointByName(int screenIndex, String key) {
		Screen screen = (Screen) screens.get(screenIndex);
		if (screen == null) {
			return null;
		}
		return screen.findFieldByName(key);
	}

	public boolean parseXml(Element zoneNode) {
		// A blank or absent keys attribute leaves the previous zoneKeys in place.
		String attr = zoneNode.getAttribute("keys").trim();

		if (attr.length() > 0) {
			zoneKeys = attr;
		}
		NodeList screenNodesList = zoneNode.getElementsByTagName("screen");

		if (screenNodesList.getLength() > 0) {
			// A new vector replaces the old list; if a screen fails to load, false is returned
			// with only the screens before it kept.
			screens = new Vector(screenNodesList.getLength());
			for (int i = 0; i < screenNodesList.getLength(); i++) {
				Screen s = new Screen();
				if (!s.load((Element) screenNodesList.item(i))) {
					return false;
				}
				screens.add(s);
			}
			return true;
		}
		return true;
	}

	public int getScreenCount() {
		return screens.size();
	}

	/**
	 * Returns true even when loadFromSource fails; in that case no screen is added.
	 */
	public boolean addScreen(ScreenBuffer s) {
		if (screens == null) {
			screens = new Vector();
		}
		Screen scn = new Screen();

		if (scn.loadFromSource(s)) {
			screens.add(scn);
		}
		return true;
	}

	/**
	 * Adds the field to the screen and returns Screen.addField's result, or -1 when the index is
	 * past the end; addPoint reads a non-negative result as success.
	 */
	public int indexOfPoint(int screenIdx, FieldDef f) {
		if (screens == null) {
			return -1;
		}

		if (screenIdx >= screens.size()) {
			return -1;
		}

		return ((Screen) screens.get(screenIdx)).addField(f);
	}

	public boolean addPoint(int screenIdx, FieldDef f) {
		if (screens == null) {
			return false;
		}

		if (screenIdx >= screens.size()) {
			return false;
		}

		return ((Screen) screens.get(screenIdx)).addField(f) >= 0;
	}

	/**
	 * Both region methods pass the same rectangle and flag to the screen, one marking and one
	 * unmarking it; an index past the end does nothing.
	 */
	public void updateScreen(int screenIdx, int startRow, int startCol,
			int length, int width, boolean unmappable) {
		if (screens == null) {
			return;
		}
		if (screenIdx >= screens.size()) {
			return;
		}
		((Screen) screens.get(screenIdx)).markRegion(startRow, startCol,
				length, width, unmappable);
	}

	public void updateScreenFlags(int screenIdx, int startRow, int startCol,
			int length, int width, boolean unmap) {
		if (screens == null) {
			return;
		}

		if (screenIdx >= screens.size()) {
			return;
		}
		((Screen) screens.get(screenIdx)).unmarkRegion(startRow, startCol,
				length, width, unmap);
	}

	public CharBoard getScreenData(int screenIndex) {
		if (screens == null) {
			return null;
		}
		if (screenIndex >= screens.size()) {
			return null;
		}
		return ((Screen) screens.get(screenIndex)).getBuffer();
	}

	public Screen getScreen(int screenIndex) {
		if (screens == null) {
			return null;
		}
		if (screenIndex >= screens.size()) {
			return null;
		}
		return (Screen) screens.get(screenIndex);
	}

	public Vector getScreenItems(int screenIndex) {
		if (screens == null) {
			return null;
		}

		if (screenIndex >= screens.size()) {
			return null;
		}
		return ((Screen) screens.get(screenIndex)).getItems();
	}

	public String toXml() {
		String xml = "";
		xml = xml + "  <" + zoneName + " keys=\"" + zoneKeys + "\">" + "\r\n";

		Iterator iter = screens.iterator();

		for (; iter.hasNext();) {
			Screen sc = (Screen) iter.next();
			xml = xml + sc.toXml(0);
		}
		xml = xml + "  </" + zoneName + ">" + "\r\n";
		return xml;
	}

	public void buildReport(FlowNode owner) {
		String textKeys = "";
		// Keys are echoed to standard output only when non-empty, then parsed into a key sequence
		// that is set on owner only when it has entries.
		if ((zoneKeys != null) && (zoneKeys.length() > 0)) {
			textKeys = "zone keys: " + zoneKeys + "\n";

			System.out.print(textKeys);
		}
		KeySequence keys = KeyCodes.parse(zoneKeys);
		if (keys.size() > 0) {
			owner.setKeys(keys);
		}
		Iterator siter = screens.iterator();

		// screens are walked but add nothing to the report
		for (; siter.hasNext();) {
			Screen screen = (Screen) siter.next();
		}
	}
}
