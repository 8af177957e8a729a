/*
 * Removes every occurrence of a given character from a string.
 */
package af.base.util;

public class StringUtils1 {



    public  static String replaceChar(String strIn,char c) {

        strIn = strIn.replace(String.valueOf(c),"");
        return strIn;

    }
}
