/*
 * Shows the messages of the currently open order and lets the cashier add one, reporting to the
 * host activity through OnFragmentInteractionListener. onAttach checks the host implements that
 * listener, onCreate loads the order's messages once from the local database, and onCreateView
 * builds one row per message plus the send and back buttons. Both buttons end by passing "back" to
 * the host, while the print box on each row writes its change straight to the database.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class MessageFragment extends Fragment {
    private  Numerator numerator;

    private MainActivity mainActivity ;
    NorvilioApi norvilioApi;
    private Context context;
    ArrayList<Chut> chuts;
    private LinearLayout linMess;

    private OnFragmentInteractionListener mListener;

    public MessageFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity; its numerator supplies the open order number and the
        // cashier name. The application context is kept for the database calls made later from
        // click handlers.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();

        numerator =  mainActivity.numerator;
        // Loaded once per fragment instance, so if the view is rebuilt the same list is shown
        // again rather than a fresh query.
        chuts = Chut.getFromBaseByOrder(numerator.getNumBasOpen(), context);
        Log.e("chut",String.valueOf(chuts.size()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View messag = inflater.inflate(R.layout.fragment_message, container, false);

        final Button btBack = messag.findViewById(R.id.btMessBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("back");
            }
        });

        final Button btMessage = messag.findViewById(R.id.btMessage);
        btMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up at click time, so the text and checkbox state are read
                // as they are when the button is pressed.
                EditText textMess   = messag.findViewById(R.id.etMessage);
                CheckBox chPrint    = messag.findViewById(R.id.chPrintMessag);
                String text         = textMess.getText().toString();
                Boolean print       = chPrint.isChecked() ? true : false;


                // The new message copies the open order's state and inet value at the moment of
                // sending. It is added locally with tip 2 beside the order's other messages, and
                // then the fragment closes.
                Chut chut = new Chut();
                chut.setOrder(numerator.getNumBasOpen());
                Order order = new Order().getFromBase(chut.getOrder(),context);
                chut.setStatus(order.getState());
                chut.setIndex(order.getInet());

                chut.setText(text);
                chut.setPrint(print);
                chut.setTip(2);
                chut.setDelivery(0);
                chut.setPay(0);
                chut.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                chut.setName(numerator.getKassirFirstname());
                chut.addToBase(context);
                sendMessage("back");
            }
        });

        linMess = messag.findViewById(R.id.linMessage);
        // Rows appear in the order of chuts as getFromBaseByOrder returned them. Each row is
        // inflated against linMess only for its layout parameters, with attachToRoot false, so the
        // addView call below is what puts it on screen.
        for (int i=0;i<chuts.size();i++) {
            final Chut chut = chuts.get(i);

            final View item = inflater.inflate(R.layout.message_item, linMess, false);

            TextView tvChutName  = item.findViewById(R.id.tvChutName);
            TextView tvChutData  = item.findViewById(R.id.tvChutData);
            TextView tvChutText  = item.findViewById(R.id.tvChutText);
            CheckBox chChutPrint = item.findViewById(R.id.chChutPrint);

            tvChutName.setText(chut.getName());
            tvChutData.setText(chut.getDate());
            tvChutText.setText(chut.getText());
            chChutPrint.setChecked(chut.getPrint());

            // Toggling flips the stored print flag of this message and saves it at once. Each
            // listener captures its own final chut.
            chChutPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chut.setPrint(!chut.getPrint());
                    chut.savePrint(context);
                }
            });
            // Добавляем представление
            linMess.addView(item);
        }
        return messag;
    }


    /**
     * Forwards message to the host; after onDetach mListener is null and the message is dropped
     * without error.
     */
    public void sendMessage(String message) {
        if (mListener != null) {
            mListener.onFragmentInteraction(message);
        }
    }


    /**
     * Fails at once with a RuntimeException when the host does not implement
     * OnFragmentInteractionListener, so sendMessage can rely on the stored listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Implemented by the host activity; the only message this fragment sends through it is "back".
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(String message);
    }

}
