package norbero.terminal;

class DialogEntry{
  public int row;
  public int column;
  public String text;
  public DialogEntry(int i,int j,String s){
    text=s;
    row=i;
    column=j;
  }
 
}
