/*
 * Looks up keys in the resource bundle named after this class, turning their values into classpath
 * resource URLs or GBK-decoded strings.
 */
package norbero.resource;

import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Bundle 
{
    
    private static ResourceBundle bundle = ResourceBundle.getBundle(Bundle.class.getName());
           
    public static URL getResource(String code)
    {  
        String path;

        try {
            path = bundle.getString(code);
        } catch (MissingResourceException ex){
            return null;
        }

        // The path is resolved relative to this class's package unless it starts with '/'.
        return Bundle.class.getResource(path);
    }

    public static String getString(String code)
    {
        return getString(code, false);
    }

    /**
     * Missing keys give null when optional, otherwise a "MISSING STRING:" marker. Found values are
     * re-decoded from ISO-8859-1 bytes as GBK, and null is returned if that conversion throws.
     */
    public static String getString(String code, boolean optional)
    {  
        try {
            String ret = bundle.getString(code);
            try
            {
                ret =  new String(ret.getBytes("ISO-8859-1"), "GBK");
                return ret;
            }catch(Exception ex) { }
            return null;
        }catch (MissingResourceException ex) {
            return optional ? null :  "MISSING STRING: " + code;
        }
    }       
}
