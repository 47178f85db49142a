/*
 * Describes one test case entry in a batch: its id, name, selection flag, sequence, instance
 * value, error mode and mark flag, read from and written to a testcaseitem XML element.
 * Constructors set the name plus either a sequence or an instance value; sequence and marked are
 * never written to XML.
 */
package norbero.project2.batch;

import norbero.text.TextUtils;

import org.w3c.dom.Element;

public class TestCaseItem {
	public static final String TAG = "testcaseitem";
	private boolean selected = true;
	private int sequence = 0;
	private String instanceValue;
	private int errorMode = 0;
	private boolean marked = false;
	private String caseName;
	private String caseId;

	public TestCaseItem() {
	}

	public TestCaseItem(String caseName, int sequence, int errorMode) {
		setCaseName(caseName);
		setSequence(sequence);
		setErrorMode(errorMode);
	}

	public TestCaseItem(String caseName, String instanceValue,
			int errorMode) {
		setCaseName(caseName);
		setInstanceValue(instanceValue);
		setErrorMode(errorMode);
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean flag) {
		this.selected = flag;
	}

	public int getSequence() {
		return this.sequence;
	}

	public String getInstanceValue() {
		return this.instanceValue;
	}

	public int getErrorMode() {
		return this.errorMode;
	}

	public void setCaseName(String casename) {
		this.caseName = casename;
	}

	public String getCaseName() {
		return this.caseName;
	}

	public void setSequence(int seq) {
		this.sequence = seq;
	}

	public void setInstanceValue(String instancevalue) {
		this.instanceValue = instancevalue;
	}

	public void setErrorMode(int errormode) {
		this.errorMode = errormode;
	}

	public boolean isMarked() {
		return this.marked;
	}

	public void setMarked(boolean flag) {
		this.marked = flag;
	}

	public boolean parseXml(Element testcaseNode) {
		// tcid is always overwritten, so a missing attribute leaves an empty id; tcname only
		// replaces the name when non-empty after trimming.
		this.caseId = testcaseNode.getAttribute("tcid").trim();
		String str = testcaseNode.getAttribute("tcname").trim();
		if ((str != null) && (str.compareTo("") != 0)) {
			setCaseName(str);
		}
		str = testcaseNode.getAttribute("selected");
		if ((str != null) && (str != "")) {
			try {
				// Any non-zero integer selects the item; a value parseInt rejects is ignored and
				// the previous flag kept.
				this.selected = (Integer.parseInt(str) != 0);
			} catch (Exception e) {
			}
		}
		str = testcaseNode.getAttribute("instancevalue");
		if ((str != null) && (str != "")) {
			try {
				this.instanceValue = str;
			} catch (Exception e) {
				return false;
			}
		}
		str = testcaseNode.getAttribute("errormode");
		if ((str != null) && (str != "")) {
			try {
				// A value parseInt rejects returns false, after the id, name, selection and
				// instance value have already been set.
				this.errorMode = Integer.parseInt(str);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public String toXml() {
		String xml = "";
		xml = xml + "<testcaseitem";

		xml = xml + " tcid=\"" + TextUtils.escapeHtml(this.caseId) + "\"";
		xml = xml + " tcname=\"" + TextUtils.escapeHtml(getCaseName()) + "\"";

		// Written only when false, matching the true default, so parseXml restores the flag either
		// way.
		if (!this.selected) {
			xml = xml + " selected=\"0\"";
		}

		xml = xml + " instancevalue=\"" + TextUtils.escapeHtml(this.instanceValue) + "\"";

		xml = xml + " errormode=\"" + this.errorMode + "\"";

		xml = xml + "/>";
		return xml;
	}
}
