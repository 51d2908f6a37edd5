/*
 * Holds one receipt line item as public fields and turns some of them into numeric codes and whole
 * numbers. The tax rate and the measurement unit each map to a code through a fixed table, and two
 * static helpers scale a double price or quantity to an integer.
 */
package ru.norvilio.norvilio.light;

public class CashProduct
{

	public int SignMethodCalculation;  // Признак метода расчета
	public int SignCalculationObject;  // Признак предмета расчета
	public Double Price;
	public String Name;  // Наименование
	public Double Quantity;
	public String MeasurementUnit;  // Единица измерения
	public Integer Tax;  // Ставка налога
	public Double PriceWithDiscount;
	public Long validationResult;
	public String ReqTime;
	public String ReqId;
	public String GoodCodeMark;
	public String GoodCodeSerial;
	public String GoodCodeGTIN;
	public String GoodCodeType;
	
	
	/**
	 * Maps Tax values 0 to 5 onto the codes below; any other value throws, and a null Tax throws
	 * NullPointerException when the switch unboxes it.
	 */
	public int getTaxObnolor(){
   switch(Tax)
    {
		case 0: return 4;
		case 1: return 3;
		case 2: return 2;
		case 3: return 1;
	    case 4: return 6;
		case 5: return 5;
		default: throw new UnsupportedOperationException("Неизвестный тип налоговой ставки: " + Tax);
   }
  }
	
	public int get2108()
    {

        // A null MeasurementUnit throws NullPointerException here; matching is exact and
        // case-sensitive, so any label not in the table, such as "Шт", falls through to 255.
        switch (this.MeasurementUnit)
        {
            case "шт": return 0;
            case "кг": return 11;
            case "т": return 12;
            case "см": return 20;
            case "дм": return 21;
            case "м": return 22;
            case "кв.м": return 32;
            case "кв.дм": return 31;
            case "кв.см": return 30;
            case "куб.м": return 42;
            case "л": return 41;
            case "мл": return 40;
            case "Гкал": return 51;
            case "кВт.ч": return 50;
            case "сутки": return 70;
            case "час": return 71;
            case "мин": return 72;
            case "с": return 73;
            case "Кбайт": return 80;
            case "Мбайт": return 81;
            case "Гбайт": return 82;
            case "Тбайт": return 83;
            case "г": return 10;
        }
        return 255;
    }

    /**
     * Сумма позиции в копейках (Long!)
     */
	public static long amountLong(double amount) {
        // Scales by 100 and rounds half up, so 0.125 becomes 12.5 and then 13.
        return Math.round(amount * 100);
    }

    /**
     * Преобразовать количество в целое число (Int!), в миллионных долях.
     */
    public static int quantityInt(double amount) {
        // For example 1.5 becomes 1500000; the result fits an int only while the amount stays
        // below about 2147.48.
        return (int) Math.round(amount * 1000000);
    }

}
