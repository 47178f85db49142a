package norbero.terminal;

import norbero.input.ScreenBuffer;

public class FieldFinder extends ScreenRegion {
    
	public ScreenRegion findField(ScreenBuffer buf,int i,int j){
		  if(!buf.isBit1(i,j)&&!buf.isBit2(i,j))
			  return null;
		  if(buf.isBit1(i,j)){
			  int k;
			  for(k=j-1;k>=0 && k<=79 && buf.isBit1(i,k);k--);
			  startY = k+1;
			  for(k=j;k>=0 && k<=79 && buf.isBit1(i,k);k++);
			  endY = k-1;
		  }else{
			  int k;
			  for(k=j-1;k>=0 && k<=79 && buf.isBit2(i,k);k--);
			  startY = k+1;
			  for(k=j;k>=0 && k<=79 && buf.isBit2(i,k);k++);
			  endY = k-1;
		  }
			  this.endX = i;
		      startX = i;
			  return this;
	}
}
