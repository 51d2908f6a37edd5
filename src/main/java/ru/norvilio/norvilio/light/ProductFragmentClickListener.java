/*
 * Click handler that captures a product fragment, the name field, four spinners, a sale checkbox,
 * an Item and a CafeMenu at construction. On each click it forwards all of them, plus the clicked
 * view, to that fragment's sendNewProduct. Apart from these final references it keeps no state.
 */
package ru.norvilio.norvilio.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class ProductFragmentClickListener implements View.OnClickListener {
   public final ProductFragment fragment;
   public final EditText etName;
   public final Spinner spSklad;
   public final Item item;
   public final CafeMenu menu;
   public final Spinner spUnit;
   public final CheckBox chSale;
   public final Spinner spNds;
   public final Spinner spPrasch;

   public ProductFragmentClickListener(ProductFragment fragment, EditText etName, Spinner spSklad, Item item, CafeMenu menu, Spinner spUnit, CheckBox chSale, Spinner spNds, Spinner spPrasch) {
      this.fragment = fragment;
      this.etName = etName;
      this.spSklad = spSklad;
      this.item = item;
      this.menu = menu;
      this.spUnit = spUnit;
      this.chSale = chSale;
      this.spNds = spNds;
      this.spPrasch = spPrasch;
   }

   @Override
   public final void onClick(View view) {
      this.fragment.sendNewProduct(this.etName, this.spSklad, this.item, this.menu, this.spUnit, this.chSale, this.spNds, this.spPrasch, view);
   }
}
