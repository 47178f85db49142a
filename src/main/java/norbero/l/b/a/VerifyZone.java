/*
 * Keeps an ordered list of VerifyRule objects for a verify zone and converts it to and from XML,
 * to a three-column table, and into flow nodes. parseXml fills the list, toXml and toRows read it,
 * and appendTo emits one node per rule between two bracketing nodes on the owner.
 */
package norbero.l.b.a;

import norbero.client.VerifyRule;
import norbero.m.worker.FlowNode;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VerifyZone implements ZoneConstants {
	private Vector verifies = new Vector();

	public boolean setVerifies(Vector v) {
		if (v == null) {
			return false;
		}

		// Every element must be a VerifyRule; one mismatch rejects the whole vector and keeps the
		// old list.
		for (int i = 0; i < v.size(); i++) {
			if (!(v.get(i) instanceof VerifyRule)) {
				return false;
			}
		}
		verifies = v;
		return true;
	}

	public int getVerifyCount() {
		return verifies.size();
	}

	public VerifyRule getVerify(int idx) {
		if ((idx < 0) || (idx >= getVerifyCount())) {
			return null;
		}
		return (VerifyRule) verifies.get(idx);
	}

	public boolean parseXml(Element verifyZoneNode) {
		// getElementsByTagName matches verify elements at any depth; rules whose loadFromXml fails
		// are skipped, and with no matches the existing list is kept.
		NodeList verifysList = verifyZoneNode.getElementsByTagName("verify");

		if (verifysList.getLength() > 0) {
			verifies = new Vector(verifysList.getLength());
			for (int i = 0; i < verifysList.getLength(); i++) {
				VerifyRule v = new VerifyRule();
				if (v.loadFromXml((Element) verifysList.item(i))) {
					verifies.add(v);
				}
			}
			return true;
		}
		return true;
	}

	public String toXml() {
		String xml = "";
		xml = xml + "  <verifyzone>" + "\r\n";

		if (verifies != null) {
			Iterator iter = verifies.iterator();

			for (; iter.hasNext();) {
				VerifyRule vr = (VerifyRule) iter.next();
				xml = xml + "    " + vr.toXml() + "\r\n";
			}

		}

		xml = xml + "  </verifyzone>" + "\r\n";
		return xml;
	}

	public void appendTo(FlowNode owner) {
		// Order matters: the opening node, then one node per rule carrying its verifier, then the
		// closing node, all added to owner as children.
		FlowNode sentinelNode = new FlowNode(owner, 6, 12);

		owner.addChild(sentinelNode);
		Iterator iter = verifies.iterator();

		for (; iter.hasNext();) {
			VerifyRule vr = (VerifyRule) iter.next();
			FlowNode elem = new FlowNode(owner, 6, 5);

			elem.setVerifier(vr);
			owner.addChild(elem);
		}

		sentinelNode = new FlowNode(owner, 6, 13);

		owner.addChild(sentinelNode);
	}

	public Object[][] toRows() {
		int size = getVerifyCount();
		// Returns null rather than an empty array when there are no rules; each row is operator,
		// first operand, second operand.
		if (size == 0) {
			return null;
		}
		Object[][] result = new Object[size][3];

		for (int i = 0; i < size; i++) {
			VerifyRule vr = getVerify(i);
			result[i][0] = vr.getOperator();
			result[i][1] = vr.getOperand(0);
			result[i][2] = vr.getOperand(1);
		}
		return result;
	}
}
