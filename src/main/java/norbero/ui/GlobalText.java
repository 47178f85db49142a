package norbero.ui;

public class GlobalText {
   private static String text;

    public static void setText(String text){
        GlobalText.text=text;
    }

    public static String getText(){
        return text;
    }

    public static void clearText(){
        GlobalText.text=null;
    }

}
