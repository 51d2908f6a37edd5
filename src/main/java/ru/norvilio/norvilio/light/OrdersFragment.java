/*
 * Shows a list of orders, loaded through OpenOrder, inside the host MainActivity and reports taps
 * back to it. The host's openOrdersTip picks which set to load and the heading text; "table" also
 * uses openOrdersParam. onCreateView builds the rows once, and reloadView rebuilds them in the
 * existing view. Tapping a row writes its order id into the activity's shared Numerator, saves it,
 * and sends "basket" to the host; the back button sends "back". onCreate must run first, because
 * both builders use the activity, context and numerator it stores.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OrdersFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class OrdersFragment extends Fragment {

    /**
     * Stays null if openOrdersTip matches none of "open", "inet", "smena", "back" or "table" when the view
     * is first built.
     */
    private ArrayList<OpenOrder> openOrders;
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed sends nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;
    private MainActivity mainActivity;
    private Context context;
    private LinearLayout linBasket;
    private Numerator numerator;
    private Integer smena_id;
    /**
     * Assigned only in reloadView; onCreateView uses its own parameter of the same name.
     */
    private LayoutInflater ltInflater;
    private TextView nameOrders;

    private ImageButton btBack;

    public OrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, or this cast throws ClassCastException. The application
        // context is kept for the OpenOrder loaders and for Numerator.saveToBase.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        numerator = mainActivity.numerator;
        smena_id = numerator.getSmena();

    }

    @Override
    public View onCreateView(LayoutInflater ltInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = ltInflater.inflate(R.layout.fragment_orders, container, false);

        nameOrders = view.findViewById(R.id.tvName);

        btBack = view.findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed("back");
            }
        });

        // openOrdersTip must not be null, since equals is called on it. "open" has its own if,
        // outside the else-if chain, but the tip can equal only one of the five strings, so at
        // most one loader runs.
        if (mainActivity.openOrdersTip.equals("open")){
            openOrders = OpenOrder.getFromBaseOrder(0, context);
            nameOrders.setText("открытые заказы");
        }

        if (mainActivity.openOrdersTip.equals("inet")){
            openOrders = OpenOrder.getFromBaseOrder(1, context);
            nameOrders.setText("интернет заказы");
        } else if (mainActivity.openOrdersTip.equals("smena")){
            openOrders = OpenOrder.getAllBySmena(numerator.getSmena(), context);
            nameOrders.setText("все заказы");
        } else if (mainActivity.openOrdersTip.equals("back")){
            openOrders = OpenOrder.getGoodBySmena(numerator.getSmena(), context);
            nameOrders.setText("возврат покупки");
        } else if (mainActivity.openOrdersTip.equals("table")){
            openOrders = OpenOrder.getFromBaseTable(mainActivity.openOrdersParam, context);
            nameOrders.setText("стол " + mainActivity.openOrdersParam);
        }

        linBasket = view.findViewById(R.id.linOrders);

        // When no branch matched, no rows are added, and the heading keeps the text it has in the
        // layout.
        if (openOrders != null) {

            for (int i = 0;  i < openOrders.size(); i++ ){

                final OpenOrder openOrder = openOrders.get(i);

                // A new StatusOrder per row turns the order's status into that row's strip colour
                // and status text.
                StatusOrder statusOrder = new StatusOrder();
                statusOrder.setMainActivity(mainActivity);
                statusOrder.setStatus(openOrder.getStatus());


                // пункт списка
                View item = ltInflater.inflate(R.layout.order_item, linBasket, false);

                TextView tvStatus = item.findViewById(R.id.tvStatus);
                TextView tvOrder = item.findViewById(R.id.tvOrderId);
                TextView tvSumma = item.findViewById(R.id.tvOrderSumma);
                TextView tvData = item.findViewById(R.id.tvOrderData);
                TextView tvLine = item.findViewById(R.id.tvOrderLine);
                TextView tvOrderStatus = item.findViewById(R.id.tvOrderStatus);
                TextView tvKlient = item.findViewById(R.id.tvOrderKlient);
                TextView tvStol = item.findViewById(R.id.tvStol);

                tvStatus.setBackgroundColor(statusOrder.getColor());
                tvOrder.setText(openOrder.getOrder_id());
                // Summa is held in hundredths, and %02d pads the remainder to two digits: 12345
                // shows as "123.45" and 5 as "0.05".
                tvSumma.setText(String.format("%d.%02d", openOrder.getSumma()/100, openOrder.getSumma()%100));
                tvData.setText(openOrder.getDate_open());
                tvLine.setText(openOrder.getDate_dead());
                tvOrderStatus.setText(statusOrder.getTextStatus());
                tvKlient.setText(openOrder.getKlient());
                // getStol must not return null, since toString is called on it.
                tvStol.setText("стол " + openOrder.getStol().toString());

                // по нажатию на пункт списка
                item.setOnClickListener(new View.OnClickListener() {
                    // openOrder is final, so each listener keeps its own row's order. The id is
                    // saved through numerator before "basket" is sent, so the chosen order is
                    // already stored when the host reacts.
                    public void onClick(View v) {

                        numerator.setNumBasOpen(openOrder.getOrder_id());
                        numerator.saveToBase(context);

                        onButtonPressed("basket");

                    }
                });
                // The row was inflated with linBasket as its parent but not attached, so its
                // layout parameters fit the list; it is added to the list only here.
                linBasket.addView(item);

            }
        }

        return view;
    }

    /**
     * Rebuilds the list in place. It needs a live view: getView returns null before onCreateView
     * and after the view is destroyed, and findViewById would then throw. Unlike onCreateView,
     * there is no null check on openOrders, so some earlier call must have loaded a list.
     */
    public void reloadView(){

        // Same choice as in onCreateView. A tip that matches no branch redraws whatever list was
        // loaded last.
        if (mainActivity.openOrdersTip.equals("open")){
            openOrders = OpenOrder.getFromBaseOrder(0, context);
            nameOrders.setText("открытые заказы");
        }

        if (mainActivity.openOrdersTip.equals("inet")){
            openOrders = OpenOrder.getFromBaseOrder(1, context);
            nameOrders.setText("интернет заказы");
        } else if (mainActivity.openOrdersTip.equals("smena")){
            openOrders = OpenOrder.getAllBySmena(numerator.getSmena(), context);
            nameOrders.setText("все заказы");
        } else if (mainActivity.openOrdersTip.equals("back")){
            openOrders = OpenOrder.getGoodBySmena(numerator.getSmena(), context);
            nameOrders.setText("возврат покупки");
        } else if (mainActivity.openOrdersTip.equals("table")){
            openOrders = OpenOrder.getFromBaseTable(mainActivity.openOrdersParam, context);
            nameOrders.setText("стол " + mainActivity.openOrdersParam);
        }

        View view = getView();
        ltInflater = getLayoutInflater();

        linBasket = view.findViewById(R.id.linOrders);
        // Old rows are removed first; otherwise each reload would add a second copy of every
        // order.
        linBasket.removeAllViews();

        for (int i = 0;  i < openOrders.size(); i++ ){

            final OpenOrder openOrder = openOrders.get(i);

            StatusOrder statusOrder = new StatusOrder();
            statusOrder.setMainActivity(mainActivity);
            statusOrder.setStatus(openOrder.getStatus());


            // пункт списка
            View item = ltInflater.inflate(R.layout.order_item, linBasket, false);

            TextView tvStatus = item.findViewById(R.id.tvStatus);
            TextView tvOrder = item.findViewById(R.id.tvOrderId);
            TextView tvSumma = item.findViewById(R.id.tvOrderSumma);
            TextView tvData = item.findViewById(R.id.tvOrderData);
            TextView tvLine = item.findViewById(R.id.tvOrderLine);
            TextView tvOrderStatus = item.findViewById(R.id.tvOrderStatus);
            TextView tvKlient = item.findViewById(R.id.tvOrderKlient);
            TextView tvStol = item.findViewById(R.id.tvStol);

            tvStatus.setBackgroundColor(statusOrder.getColor());
            tvOrder.setText(openOrder.getOrder_id());
            tvSumma.setText(String.format("%d.%02d", openOrder.getSumma()/100, openOrder.getSumma()%100));
            tvData.setText(openOrder.getDate_open());
            tvLine.setText(openOrder.getDate_dead());
            tvOrderStatus.setText(statusOrder.getTextStatus());
            tvKlient.setText(openOrder.getKlient());
            tvStol.setText("стол " + openOrder.getStol().toString());

            // по нажатию на пункт списка
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    numerator.setNumBasOpen(openOrder.getOrder_id());
                    numerator.saveToBase(context);

                    onButtonPressed("basket");

                }
            });
            linBasket.addView(item);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException naming the context.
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
        mListener = null;
    }
    /**
     * Forwards uri to the host; this fragment sends "back" and "basket". Calls made after onDetach
     * are dropped.
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
