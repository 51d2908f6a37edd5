package ru.norvilio.norvilio.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener bound to one ProductFragment, item, menu and set of input views. Each click calls
 * the fragment's handler with these fixed references plus the clicked view, so the handler reads
 * the inputs as they are at click time.
 */
public final class ProductFragmentClickListener implements View.OnClickListener {
   public final ProductFragment fragment;
   public final EditText editText;
   public final Spinner firstSpinner;
   public final Item item;
   public final CafeMenu menu;
   public final Spinner spinner;
   public final CheckBox checkBox;
   public final Spinner spinner1;
   public final Spinner spinner2;

   public ProductFragmentClickListener(ProductFragment fragment, EditText editText, Spinner firstSpinner, Item item, CafeMenu menu, Spinner spinner, CheckBox checkBox, Spinner spinner1, Spinner spinner2) {
      this.fragment = fragment;
      this.editText = editText;
      this.firstSpinner = firstSpinner;
      this.item = item;
      this.menu = menu;
      this.spinner = spinner;
      this.checkBox = checkBox;
      this.spinner1 = spinner1;
      this.spinner2 = spinner2;
   }

   @Override
   public final void onClick(View view) {
      this.fragment.sendNewProduct(this.editText, this.firstSpinner, this.item, this.menu, this.spinner, this.checkBox, this.spinner1, this.spinner2, view);
   }
}
