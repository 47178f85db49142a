package norbero.protocol;

public interface StateListener
{
	public static final boolean ENABLED = true;

	void onStart2();

	void onStop2();

	void onOpen();

	void onClose();

	void onReset2();
}
