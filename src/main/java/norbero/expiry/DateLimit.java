/*
 * Wraps an expiry date. isValid is true only while state equals STATE_OK and the current time is
 * before expiry. state starts at STATE_OK, and this class has no method that changes it.
 */
package norbero.expiry;

import java.util.Date;

/**
 * 对日期限制功能的封装
 */
public class DateLimit{
    public final static int STATE_OK = 0;
    private int state = STATE_OK;
    private Date expiry;

    public DateLimit(Date expiry) {
         this.expiry = expiry;
    }
    public boolean isValid(){
        if(state == STATE_OK){
            return new Date().before(expiry);
        }
        else{
            return false;
        }
    }
    public int getState() {
        return state;
    }
    public Date getExpiry() {
        return expiry;
    }
}
