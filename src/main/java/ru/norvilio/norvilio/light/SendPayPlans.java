/*
 * Wraps a caller-supplied list of pay plans with the code token read from the device, forming one
 * send payload.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import java.util.ArrayList;

public class SendPayPlans {
    private CodeSend code;
    private ArrayList<PayPlan> payPlans;

    public CodeSend getCode() {
        return code;
    }

    public void setCode(CodeSend code) {
        this.code = code;
    }

    public ArrayList<PayPlan> getPayPlans() {
        return payPlans;
    }

    public void setPayPlans(ArrayList<PayPlan> payPlans) {
        this.payPlans = payPlans;
    }

    /**
     * The list is stored by reference, not copied, so later changes to it show in the payload.
     */
    public static SendPayPlans getSendPayPlans(ArrayList<PayPlan> payPlanList, Context context){
        SendPayPlans sendPayPlans = new SendPayPlans();
        sendPayPlans.code = CodeSend.getToken(context);
        sendPayPlans.payPlans = payPlanList;
        return sendPayPlans;
    }
}
