/*
 * Click handler that holds one group checkbox, two edit fields, one spinner and four text views,
 * all fixed at construction. On each click it passes them, together with the clicked view, to the
 * static KlientFragment.switchGroupFields. It keeps no state beyond these references, so one
 * instance can serve repeated clicks.
 */
package ru.norvilio.norvilio.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public final class KlientFragmentClickListener implements View.OnClickListener {
   public final CheckBox chIsGroup;
   public final EditText etPhoneKlient;
   public final EditText etAddrKlient;
   public final Spinner spSkidka;
   public final TextView tvPhoneKlient;
   public final TextView tvSkidkaText;
   public final TextView tvAddrKlient;
   public final TextView tvTextKlient;

   public KlientFragmentClickListener(CheckBox chIsGroup, EditText etPhoneKlient, EditText etAddrKlient, Spinner spSkidka, TextView tvPhoneKlient, TextView tvSkidkaText, TextView tvAddrKlient, TextView tvTextKlient) {
      this.chIsGroup = chIsGroup;
      this.etPhoneKlient = etPhoneKlient;
      this.etAddrKlient = etAddrKlient;
      this.spSkidka = spSkidka;
      this.tvPhoneKlient = tvPhoneKlient;
      this.tvSkidkaText = tvSkidkaText;
      this.tvAddrKlient = tvAddrKlient;
      this.tvTextKlient = tvTextKlient;
   }

   @Override
   public final void onClick(View view) {
      // The clicked view is passed last, after the eight captured widgets, in the argument order
      // switchGroupFields takes.
      KlientFragment.switchGroupFields(this.chIsGroup, this.etPhoneKlient, this.etAddrKlient, this.spSkidka, this.tvPhoneKlient, this.tvSkidkaText, this.tvAddrKlient, this.tvTextKlient, view);
   }
}
