package ru.norvilio.norvilio.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Click listener that holds the views given at construction. On each click it passes them,
 * together with the clicked view, to a static handler in KlientFragment. Because the fields are
 * final, every click works on the same views.
 */
public final class KlientFragmentClickListener implements View.OnClickListener {
   public final CheckBox checkBox;
   public final EditText editText;
   public final EditText editText1;
   public final Spinner spinner;
   public final TextView textView;
   public final TextView textView1;
   public final TextView textView2;
   public final TextView textView3;

   public KlientFragmentClickListener(CheckBox checkBox, EditText editText, EditText editText1, Spinner spinner, TextView textView, TextView textView1, TextView textView2, TextView textView3) {
      this.checkBox = checkBox;
      this.editText = editText;
      this.editText1 = editText1;
      this.spinner = spinner;
      this.textView = textView;
      this.textView1 = textView1;
      this.textView2 = textView2;
      this.textView3 = textView3;
   }

   @Override
   public final void onClick(View view) {
      KlientFragment.switchGroupFields(this.checkBox, this.editText, this.editText1, this.spinner, this.textView, this.textView1, this.textView2, this.textView3, view);
   }
}
