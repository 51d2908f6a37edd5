package ru.norvilio.norvilio.light;

import java.util.ArrayList;

/**
 * Check totals and payment split. Amounts are held as Double and converted for output through
 * CashProduct.amountLong. Payment parts start at 0.0, so unset parts never reach that conversion
 * as null.
 */
public class CashCheck {

    public int TaxVariant;
    public String AddressSettle;
    public String CashierName;
    public String CashierVATIN;
    public String CustomerEmail;
    public String CustomerPhone;
    public String SenderEmail;
    public String PlaceSettle;
    public Boolean Electronic;
    public int PaymentType;
    public Double Cash = 0.0;
    public Double ElectronicPayment = 0.0;
    public Double AdvancePayment = 0.0;
    public Double Credit = 0.0;
    public Double CashProvision = 0.0;
    public Double FullPay = 0.0;
    public Double Sdacha = 0.0;

    public ArrayList< CashProduct > cashProducts;

    /**
     * TaxVariant is a bit position: 0 gives 1, 3 gives 8. Java masks the shift count to 5 bits, so
     * 32 gives 1 again.
     */
    public int getTaxVariant(){ // bit flag of the tax variant
        return (1 << TaxVariant);
    }

    public long getCash(){ //Сумма по чеку наличными
        return CashProduct.amountLong( this.Cash );
    }

    public long getElectronicPayment(){ //Сумма по чеку электронными
        return CashProduct.amountLong( this.ElectronicPayment );
    }

    public long getAdvancePayment(){ //Сумма по чеку предоплатой (зачетом предоплаты)
        return CashProduct.amountLong( this.AdvancePayment);
    }

    public long getCredit(){ //Сумма по чеку постоплатой (в кредит)
        return CashProduct.amountLong( this.Credit);
    }

    public long getCashProvision(){ //Сумма чека по мобильным
        return CashProduct.amountLong( this.CashProvision);
    }

    public long getFullPay(){ //Итог чека
        return CashProduct.amountLong( this.FullPay);
    }

    public long getSdacha(){ //Сдача
        return CashProduct.amountLong( this.Sdacha);
    }
}
