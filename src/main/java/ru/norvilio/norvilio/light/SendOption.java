/*
 * Bundles an option with a send token so both travel as one payload. The constructor loads the
 * token from the local database, and the setters let a caller replace either part.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendOption {
    private SendToken sendToken;
    private Option option;

    public SendOption(Option option,Context context){
        this.sendToken = SendToken.getFromBase(context);
        this.option = option;
    }

    public SendToken getToken() {
        return sendToken;
    }

    public void setToken(SendToken sendToken) {
        this.sendToken = sendToken;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }
}
