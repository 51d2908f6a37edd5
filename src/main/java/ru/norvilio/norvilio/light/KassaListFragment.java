/*
 * Shows the operation journal for the shift taken from the host activity's numerator, as one
 * inflated row per entry with its number, date, three amounts and a label for its type. The
 * entries are read once in onCreate and cached. reloadView rebuilds the rows from that cache,
 * while updateKassaList reads the shift from the database again first. Tapping a row marks it as
 * selected, reports its number to the host through OnFragmentInteractionListener and redraws the
 * list so the highlight moves. onAttach enforces that the host implements that interface.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class KassaListFragment extends Fragment {

    private LinearLayout linKassa;
    /**
     * Number of the highlighted entry. It starts at 0, so an entry numbered 0 is highlighted
     * before any tap.
     */
    private int selectedOrder;
    private Numerator numerator;
    private Integer smena_id;
    private OnFragmentInteractionListener mListener;
    private ArrayList<Kassa> kassas;
    private Context context;
    private MainActivity mainActivity;
    private LayoutInflater ltInflater;


    public KassaListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be MainActivity, or this cast throws. The shift number is
        // captured here and never refreshed, so the title and updateKassaList keep using this
        // value.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        numerator = mainActivity.numerator;
        smena_id = numerator.getSmena();
        kassas = Kassa.getFromBaseBySmena(smena_id, context);
        selectedOrder = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        TextView textView = rootView.findViewById(R.id.tvMenuTextList);
        textView.setText("Журнал операций. смена:" + smena_id.toString());
        linKassa = rootView.findViewById(R.id.linList);
        for (int k = 0; k < kassas.size(); k++) {
            Kassa kassa = kassas.get(k);
            View itemView = inflater.inflate(R.layout.kassa_item, linKassa, false);
            TextView tvNum = itemView.findViewById(R.id.tvNumKassa);
            TextView tvDat = itemView.findViewById(R.id.tvDataKassa);
            TextView tvSum = itemView.findViewById(R.id.tvSummaOper);
            TextView tvTip = itemView.findViewById(R.id.tvTipOper);
            final String kassaNum = kassa.getNum().toString();
            tvNum.setText("#" + kassaNum);
            tvDat.setText(kassa.getDate());
            // Formats each amount from hundredths, so 12345 becomes 123.45 and 7 becomes 0.07. The
            // three amounts appear as sumNal/sumBeznal/sumSkidka, separated by slashes.
            tvSum.setText(String.format("%d.%02d",kassa.getSumNal()/100, kassa.getSumNal()%100 ) + "/" +
                    String.format("%d.%02d",kassa.getSumBeznal()/100,kassa.getSumBeznal()%100) + "/" +
                    String.format("%d.%02d",kassa.getSumSkidka()/100,kassa.getSumSkidka()%100));
            int tip = kassa.getTip();
            // Maps tip codes 0 to 4 to their labels. Any other value leaves tvTip with the
            // layout's default text.
            switch (tip) {
                case 0:
                    tvTip.setText("внесение");
                    break;
                case 1:
                    tvTip.setText("продажа");
                    break;
                case 2:
                    tvTip.setText("расход");
                    break;
                case 3:
                    tvTip.setText("инкассация");
                    break;
                case 4:
                    tvTip.setText("возврат");
                    break;

            }
            // Only the row whose number equals selectedOrder gets the highlight colour; every
            // other row keeps the layout background.
            if (kassa.getNum() == selectedOrder) itemView.setBackgroundColor(getResources().getColor(R.color.menuActivItem));
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // selectedOrder is set before reloadView so the redraw highlights the tapped
                    // row. Before redrawing, the host receives the action "kassa select" with the
                    // entry number as text.
                    selectedOrder = kassa.getNum();
                    onButtonPressed("kassa select", kassaNum);
                    reloadView();
                    }
            });

            linKassa.addView(itemView);
        }

        return rootView;
    }

    /**
     * Rebuilds the rows inside the existing view from the cached kassas without reading the table
     * again. It repeats the row building of onCreateView, so a change to one should also be made
     * to the other. getView() must be non-null here, so call this only after onCreateView has run.
     */
    public void reloadView() {
        numerator.getFromBase(context);
        View view = getView();
        ltInflater =  getLayoutInflater();
        TextView textView = view.findViewById(R.id.tvMenuTextList);
        textView.setText("Журнал операций. смена:" + smena_id.toString());
        linKassa = view.findViewById(R.id.linList);
        // Existing rows are removed first, so repeated reloads do not append duplicate rows.
        linKassa.removeAllViews();
        for (int k = 0; k < kassas.size(); k++) {
            Kassa kassa = kassas.get(k);
            View itemView = ltInflater.inflate(R.layout.kassa_item, linKassa, false);
            TextView tvNum = itemView.findViewById(R.id.tvNumKassa);
            TextView tvDat = itemView.findViewById(R.id.tvDataKassa);
            TextView tvSum = itemView.findViewById(R.id.tvSummaOper);
            TextView tvTip = itemView.findViewById(R.id.tvTipOper);
            final String kassaNum = kassa.getNum().toString();
            tvNum.setText("#" + kassaNum);
            tvDat.setText(kassa.getDate());
            tvSum.setText(String.format("%d.%02d",kassa.getSumNal()/100, kassa.getSumNal()%100 ) + "/" +
                    String.format("%d.%02d",kassa.getSumBeznal()/100,kassa.getSumBeznal()%100) + "/" +
                    String.format("%d.%02d",kassa.getSumSkidka()/100,kassa.getSumSkidka()%100));
            int tip = kassa.getTip();
            switch (tip) {
                case 0:
                    tvTip.setText("внесение");
                    break;
                case 1:
                    tvTip.setText("продажа");
                    break;
                case 2:
                    tvTip.setText("расход");
                    break;
                case 3:
                    tvTip.setText("инкассация");
                    break;
                case 4:
                    tvTip.setText("возврат");
                    break;

            }
            if (kassa.getNum() == selectedOrder) itemView.setBackgroundColor(getResources().getColor(R.color.menuActivItem));
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedOrder = kassa.getNum();
                    onButtonPressed("kassa select", kassaNum);
                    reloadView();
                }
            });

            linKassa.addView(itemView);
        }

        }

    /**
     * Reads the shift's entries from the database again and then redraws. Use this after entries
     * are saved or deleted so the list matches the table.
     */
    public void updateKassaList() {
        kassas = Kassa.getFromBaseBySmena(smena_id, context);
        reloadView();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails as soon as the fragment is attached if the host does not implement the listener,
        // because row taps report to it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " должен реализовывать интерфейс OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that onButtonPressed does nothing afterwards.
        mListener = null;
    }

    public void onButtonPressed(String action, String data) {
        // The field is copied to a local so that the null check and the call use the same
        // reference.
        OnFragmentInteractionListener listener = mListener;
        if (listener != null) {
            listener.onFragmentInteraction(action, data);
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String action, String data);

    }
}
