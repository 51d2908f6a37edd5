package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lists the menu categories as rows. Tapping a row makes it the selected category, tells the host
 * activity, and then redraws the list so the highlight moves.
 */
public class KatalogListFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private LayoutInflater ltInflater;
    private LinearLayout linItems;
    private ArrayList<CafeMenu> cafeMenus;
    private Context context;
    private Numerator numerator;
    private MainActivity mainActivity;
    private Integer selectedParent;

    // Marking-code scanning into this list (MainActivity.startScanning): apiCrpt is the list's code
    // checker, resCode the answer code of its last check (248 switches the scanner to "balt2"),
    // rstText the last scanned text, gtin the GTIN already taken from a scan (null while none), and
    // aboutProduct the product the scanned mark belongs to.
    ApiCrpt apiCrpt = new ApiCrpt();
    int resCode;
    String rstText;
    String gtin;
    Product aboutProduct = new Product(0);

    public KatalogListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity, or this cast throws. onAttach has already run, so the
        // listener check has passed.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        cafeMenus =  CafeMenu.getListMenuName(context);

        numerator = mainActivity.numerator;
        selectedParent = mainActivity.menuSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        final TextView tvName = view.findViewById(R.id.tvMenuTextList);
        tvName.setText("Категории меню");

        linItems = view.findViewById(R.id.linList);
        for (int i=0; i<cafeMenus.size(); i++) {
            final CafeMenu cafeMenu = cafeMenus.get(i);
            View item = inflater.inflate(R.layout.seller_item, linItems, false);
            // The match is done on the decimal text of both values, so selectedParent and
            // getCategoryId() only need to print the same number.
            if (selectedParent.toString().equals(String.valueOf(cafeMenu.getCategoryId()))) {
                item.setBackgroundColor(getResources().getColor(R.color.menuActivItem)); // выделяем выбранную категорию
            }

            final TextView tvSeller = item.findViewById(R.id.tvSeller);
            tvSeller.setText(cafeMenu.getCategory());
            item.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // The selection is also stored in mainActivity.menuSelected, so a newly
                    // created fragment picks it up again in onCreate.
                    selectedParent = cafeMenu.getCategoryId();
                    mainActivity.menuSelected = selectedParent;
                    // The listener gets "open category" first and then "open keyboard", in that
                    // order, before the list is redrawn.
                    onButtonPressed("open category");
                    onButtonPressed("open keyboard");
                    reloadView();
                }
            });
            linItems.addView(item);
        }
        return view;
    }


    /**
     * Rebuilds every row from the cafeMenus list loaded in onCreate, which is not read again here.
     * Only the numerator is refreshed. This needs getView(), so it only works after onCreateView.
     */
    public void reloadView() {

        ltInflater = getLayoutInflater();
        numerator.getFromBase(context);

        linItems = getView().findViewById(R.id.linList);
        linItems.removeAllViews();

        for (int i=0; i<cafeMenus.size(); i++) {
            final CafeMenu cafeMenu = cafeMenus.get(i);
            View item = ltInflater.inflate(R.layout.seller_item, linItems, false);

            if (selectedParent.toString().equals(String.valueOf(cafeMenu.getCategoryId()))) {
                item.setBackgroundColor(getResources().getColor(R.color.menuActivItem)); // выделяем выбранную категорию
            }

            final TextView tvSeller = item.findViewById(R.id.tvSeller);
            tvSeller.setText(cafeMenu.getCategory());
            item.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    selectedParent = cafeMenu.getCategoryId();
                    mainActivity.menuSelected = selectedParent;
                    onButtonPressed("open category");
                    onButtonPressed("open keyboard");
                    reloadView();
                }
            });
            linItems.addView(item);
        }
    }



    /**
     * A scan while no GTIN is known: product becomes the list's product, and the scanned text goes
     * to the activity's barcode handling, as text typed into the catalogue search does.
     */
    void makeProd(KatalogListFragment fragment, Product product, KatalogFragment katalogFragment) {
        fragment.aboutProduct = product;
        try {
            mainActivity.BarcodeProcess(fragment.rstText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts basket into the open order as a line with mark as its marking code, and saves the order.
     */
    void addBasket(KatalogListFragment fragment, Basket basket, String mark) {
        basket.setMark(mark);
        basket.setOrdid(mainActivity.order.getOrder());
        mainActivity.order.getProducts().add(basket);
        mainActivity.order.saveToBase(context);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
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
        // After detaching, onButtonPressed drops messages without any error.
        mListener = null;
    }


    public void onButtonPressed(String string) {
        if (mListener != null) {
            mListener.onFragmentInteraction(string);
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String string);
    }
}
