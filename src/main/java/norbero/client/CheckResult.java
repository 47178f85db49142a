/*
 * Holds a three-way check outcome as an int state (-1, 0 or 1) and converts it to and from the
 * three label constants; any state that reads back as neither -1 nor 1 gives the neutral label.
 */
package norbero.client;

//检查结果
public class CheckResult {
	public static final String NEGATIVE_LABEL="检查失败";
	public static final String NEUTRAL_LABEL="缺省";
	public static final String POSITIVE_LABEL="检查通过";
	private int state; //0:缺省；1:检查正确；-1:检查错误
	
	/**
	 * Unlike setState, the constructor stores any int without a range check.
	 */
	public CheckResult(int state) {
		this.state=state;
	}
	
	public void setState(int state) {
		// Values outside -1..1 are ignored and the previous state stays.
		if(state<-1 || state>1) 
			return;
		this.state=state;
	}
	
	public void setStateFromLabel(String label) {
		// The match ignores case, and any unrecognised label resets the state to 0; a null label
		// throws NullPointerException.
		if(label.equalsIgnoreCase(NEGATIVE_LABEL)) {
			state=-1;
		}else if(label.equalsIgnoreCase(POSITIVE_LABEL)) {
			state=1;
		}else {
			state=0;
		}
	}
	
	public String getLabel() {
		switch(state) {
		case -1:
			return NEGATIVE_LABEL;
		case 1:
			return POSITIVE_LABEL;
		default:
			return NEUTRAL_LABEL;
		}
	}
	
	public int getState() {
		return state;
	}
}
