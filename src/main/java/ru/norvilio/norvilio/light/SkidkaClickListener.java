/*
 * Handles a tap in a discount dialog by storing the chosen discount's id on the activity's order,
 * marking the order changed and redrawing the fragment.
 */
package ru.norvilio.norvilio.light;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Выбор скидки из списка
 */

class SkidkaClickListener implements DialogInterface.OnClickListener {
    final BasketFragment fragment;
    final ArrayList<Skidka> skidkas;

    SkidkaClickListener(BasketFragment basketFragment, ArrayList<Skidka> skidkaArrayList) {
        fragment = basketFragment;
        skidkas=skidkaArrayList;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The dialog item index must match positions in the list given at construction.
        fragment.mainActivity.order.setSkidka(skidkas.get(item).getId());
        fragment.mainActivity.order.setChanged(true);
        fragment.reloadView();
    }
}
