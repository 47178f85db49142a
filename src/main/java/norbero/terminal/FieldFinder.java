/*
 * Finds the horizontal run of underlined or inverse cells around a screen position and records it
 * in this object's inherited bounds.
 */
package norbero.terminal;

import norbero.input.ScreenBuffer;

public class FieldFinder extends ScreenRegion {
    
	/**
	 * Returns null unless cell (i, j) is underlined or inverse, and underline takes priority. It
	 * scans left and right within columns 0..79 while the same attribute holds, stores row i in
	 * startX/endX and the column span in startY/endY, and overwrites earlier results. Example:
	 * underline on columns 10..19 with j 14 gives startY 10 and endY 19.
	 */
	public ScreenRegion findField(ScreenBuffer buf,int i,int j){
		  if(!buf.isUnderline(i,j)&&!buf.isInverse(i,j))
			  return null;
		  if(buf.isUnderline(i,j)){
			  int k;
			  for(k=j-1;k>=0 && k<=79 && buf.isUnderline(i,k);k--);
			  startY = k+1;
			  for(k=j;k>=0 && k<=79 && buf.isUnderline(i,k);k++);
			  endY = k-1;
		  }else{
			  int k;
			  for(k=j-1;k>=0 && k<=79 && buf.isInverse(i,k);k--);
			  startY = k+1;
			  for(k=j;k>=0 && k<=79 && buf.isInverse(i,k);k++);
			  endY = k-1;
		  }
			  this.endX = i;
		      startX = i;
			  return this;
	}
}
