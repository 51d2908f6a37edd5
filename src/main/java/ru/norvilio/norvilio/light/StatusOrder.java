/*
 * Holds a numeric order status code and turns it into a Russian label and a display color. Both
 * getters switch on the same codes, 0 to 10. The color lookup needs the MainActivity to be set
 * first, because it reads color resources through it.
 */
package ru.norvilio.norvilio.light;

public class StatusOrder {
    private Integer status;
    private String textStatus;
    private int color;

    private MainActivity mainActivity;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * The stored value only reaches getColor when status is outside 0 to 10.
     */
    public void setColor (int color) {
        this.color = color;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Status must be set first, since switching on a null Integer throws NullPointerException. An
     * unknown code leaves textStatus as it was, so the result is the last label returned, or null
     * if there was none.
     */
    public String getTextStatus() {
        switch (status) {
            case 0:
                textStatus = "новый";
                break;
            case 1:
                textStatus = "принят";
                break;
            case 2:
                textStatus = "коррекция";
                break;
            case 3:
                textStatus = "приготовление";
                break;
            case 4:
                textStatus = "готов к выдаче";
                break;
            case 5:
                textStatus = "доставка";
                break;
            case 6:
                textStatus = "завершен";
                break;
            case 7:
                textStatus = "возврат";
                break;
            case 8:
                textStatus = "отменен покупателем";
                break;
            case 9:
                textStatus = "отменен продавцом";
                break;
            case 10:
                textStatus = "списание продукции";
                break;
            default:
                break;
        }
        return textStatus;
    }

    /**
     * Each call recomputes color from status through mainActivity's resources and overwrites any
     * value stored by setColor. Only a code outside 0 to 10 returns the stored value unchanged. A
     * null status or an unset mainActivity throws NullPointerException.
     */
    public int getColor() {
        switch (status) {
            case 0:
                color = mainActivity.getResources().getColor(R.color.status0);
                break;
            case 1:
                color = mainActivity.getResources().getColor(R.color.status1);
                break;
            case 2:
                color = mainActivity.getResources().getColor(R.color.status2);
                break;
            case 3:
                color = mainActivity.getResources().getColor(R.color.status3);
                break;
            case 4:
                color = mainActivity.getResources().getColor(R.color.status4);
                break;
            case 5:
                color = mainActivity.getResources().getColor(R.color.status5);
                break;
            case 6:
                color = mainActivity.getResources().getColor(R.color.status6);
                break;
            case 7:
                color = mainActivity.getResources().getColor(R.color.status7);
                break;
            case 8:
                color = mainActivity.getResources().getColor(R.color.status8);
                break;
            case 9:
                color = mainActivity.getResources().getColor(R.color.status9);
                break;
            // Code 10 reuses the status9 color resource, so it looks the same as code 9.
            case 10:
                color = mainActivity.getResources().getColor(R.color.status9);
                break;
            default:
                break;
        }
        return color;
    }
}
