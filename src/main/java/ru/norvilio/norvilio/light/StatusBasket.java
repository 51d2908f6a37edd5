/*
 * Maps an order status code from 0 to 5 to a Russian label and to a color from the app resources.
 * The colors are reached through the MainActivity set beforehand.
 */
package ru.norvilio.norvilio.light;

public class StatusBasket {
    private Integer status;

    private String textStatus;
    private int color;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setColor(int color) {
        this.color = color;
    }

    private MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * A null status throws when it is unboxed. A code outside 0 to 5 matches no case and returns
     * the label stored last, which is null if none was ever set.
     */
    public String getTextStatus() {
        switch (status) {
            case 0:
                textStatus = "новый";
                break;
            case 1:
                textStatus = "приготовление";
                break;
            case 2:
                textStatus = "готов к выдаче";
                break;
            case 3:
                textStatus = "отмена";
                break;
            case 5:
                textStatus = "замена";
                break;
            case 4:
                textStatus = "выдан";
                break;
        }
        return textStatus;
    }

    /**
     * Call setMainActivity first. Codes 0 to 5 overwrite color from the resources, so a value
     * given to setColor only survives for other codes. For example, status 7 returns what setColor
     * stored, or 0.
     */
    public int getColor() {
        switch (status) {
            case 0:
                color = mainActivity.getResources().getColor(R.color.menuSecondBack);
                break;
            case 1:
                color = mainActivity.getResources().getColor(R.color.status2);
                break;
            case 2:
                color = mainActivity.getResources().getColor(R.color.status3);
                break;
            case 3:
                color = mainActivity.getResources().getColor(R.color.status9);
                break;
            case 4:
                color = mainActivity.getResources().getColor(R.color.status6);
                break;
            case 5:
                color = mainActivity.getResources().getColor(R.color.status7);
                break;
        }
        return color;
    }
}
