/*
 * Declares an abstract hook that builds a Screen from a ScreenBuffer region.
 */
package norbero.terminal;

import norbero.client.Screen;
import norbero.input.ScreenBuffer;

public abstract class FieldScanner {
	
	public abstract Screen scanScreen(ScreenBuffer buf, ScreenRegion screen, int x, int y);

}
