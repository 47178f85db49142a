/*
 * Holds a screen text to look for and the row and column where it should start.
 */
package norbero.terminal;

class DialogEntry{
  public int row;
  public int column;
  public String text;
  public DialogEntry(int row,int column,String text){
    this.text=text;
    this.row=row;
    this.column=column;
  }
 
}
