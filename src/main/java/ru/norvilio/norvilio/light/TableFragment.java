/*
 * Shows the seating screen. With several rooms it draws one tile per room; tapping a room, or
 * having only one room, replaces that grid with one tile per table. Table tiles show the open
 * order count and total. A free table is selected at once through MainActivity.selectTable, while
 * an occupied one opens a dialog to select it or list its orders. Rooms and their first table
 * numbers are fixed in onCreate, and widths and the grid in onCreateView, which must run before
 * reloadView or showTables. Navigation requests go to the host as strings.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TableFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class TableFragment extends Fragment {

    /**
     * Host activity, cast in onCreate. It gives access to the current order, its number and
     * totals, and table selection.
     */
    private MainActivity mainActivity;
    private ArrayList<Room> rooms;
    private ArrayList<Stol> stols;
    private TextView tvNumOrder;
    private TextView tvSumOrder;
    private OnFragmentInteractionListener mListener;
    /**
     * Width of the inflated root, and the per-cell width derived from it in onCreateView.
     */
    private Integer widthview;
    private Integer widthtab;
    private Context context;

    SQLiteDatabase db;
    Cursor query;
    /**
     * Table number of the open order, or 0 when no order is open; the matching table tile gets the
     * selected background.
     */
    private Integer numselect;
    private View view;

    int ROWS = 4;
    /**
     * Cells per row in both the room grid and the table grid, and the divisor for each cell's
     * width.
     */
    int COLUMNS = 2;
    private LinearLayout linLayout;
    private TableLayout tabLayout;
    private LayoutInflater ltInflater;


    public TableFragment () {
        // Required empty public constructor
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        rooms = Room.getFromBaseList(context);
        // Rooms get consecutive table ranges in list order: with rooms of 5 and 3 tables, the
        // first starts at 1 and the second at 6.
        Integer firstnum = 0;
        for (Room room : rooms) {
            room.setNumFirstTable(firstnum + 1);
            firstnum = firstnum + room.getNumTables();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_katalog, container, false);
        // Reads the width from the layout params set by inflating against the container. With a
        // width of 600 and 2 columns, each cell is 300 wide.
        widthview = (view.getLayoutParams().width);
        widthtab = widthview / COLUMNS;

        tabLayout = view.findViewById(R.id.tableMenu);
        // Clears any children declared in the layout so only the generated rows remain.
        tabLayout.removeAllViews();
        tabLayout.setShrinkAllColumns(true);
        tabLayout.setStretchAllColumns(true);

        ImageButton btOpenOrder = view.findViewById(R.id.btOpenOrder);
        // The open-order and home buttons are not used on this screen. Only back is wired, and it
        // sends "back" to the host.
        btOpenOrder.setVisibility(View.INVISIBLE);
        ImageButton btHome = view.findViewById(R.id.btHome);
        btHome.setVisibility(View.INVISIBLE);
        ImageButton btBack = view.findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                onButtonPressed("back");
            }
        });

        tvNumOrder = view.findViewById(R.id.tvNumOrder);
        tvSumOrder = view.findViewById(R.id.tvSumOrder);
        // The header repeats the activity's current order number and its formatted running total.
        tvNumOrder.setText("Заказ: " + mainActivity.numerator.getNumBasOpen());
        tvSumOrder.setText(mainActivity.StringSumItogo);

        if (rooms.size() > 1) {
            // Проход по группам
            for (int i = 0; i < rooms.size(); i++) {
                TableRow tr = new TableRow(tabLayout.getContext());
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Проход ячейкам строки
                for (int j = 0; j < COLUMNS; j++) {
                    // Room k sits in row k / COLUMNS, column k % COLUMNS: with 3 rooms, row 0
                    // holds rooms 0 and 1 and row 1 holds room 2.
                    if ((i * COLUMNS + j) < rooms.size()) {
                        // Declared final so the click listener can capture this room.
                        final Room room = rooms.get((i * COLUMNS + j));

                        View row = inflater.inflate(R.layout.menu_room, tr, false);
                        row.getLayoutParams().width = widthtab;

                        ((TextView) row.findViewById(R.id.tvNameGroup)).setText(room.getName());
                        ((TextView) row.findViewById(R.id.tvNum)).setText(room.getNumTables().toString());
                        row.setOnClickListener (new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTables(room);
                            }
                        });
                        tr.addView(row, j);
                    }
                }
                tabLayout.addView(tr, i);
            }
        }
        else {
            // With a single room its tables are shown directly. At least one room must exist,
            // since get(0) on an empty list throws IndexOutOfBoundsException.
            showTables(rooms.get(0));
        }
        return view;
    }

    /**
     * Rebuilds the room grid the same way onCreateView does, using the fragment's own inflater.
     * tabLayout and widthtab must already be set by onCreateView.
     */
    public void reloadView() {
        ltInflater = getLayoutInflater();
        tabLayout.removeAllViews();

        if (rooms.size() > 1) {
            // Проход по группам
            for (int i = 0; i < rooms.size(); i++) {
                TableRow tr = new TableRow(tabLayout.getContext());
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Проход ячейкам строки
                for (int j = 0; j < COLUMNS; j++) {
                    if ((i * COLUMNS + j) < rooms.size()) {
                        final Room room = rooms.get((i * COLUMNS + j));

                        View row = ltInflater.inflate(R.layout.menu_room, tr, false);
                        row.getLayoutParams().width = widthtab;

                        ((TextView) row.findViewById(R.id.tvNameGroup)).setText(room.getName());
                        ((TextView) row.findViewById(R.id.tvNum)).setText(room.getNumTables().toString());
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTables(room);
                            }
                        });
                        tr.addView(row, j);
                    }
                }
                tabLayout.addView(tr, i);
            }
        } else {
            showTables(rooms.get(0));
        }
    }

    private void showTables(Room room) {
        // Reloads order counts and totals from the database on every call, so the tiles reflect
        // the current open orders.
        stols = Stol. getFromBase(room.getNumFirstTable(), room.getNumTables(), context);
        // A non-empty open order number means an order is in progress, and its table becomes the
        // selected one.
        if (mainActivity.numerator.getNumBasOpen().length() > 0) {
            numselect = mainActivity.order.getTable();
        }
        else {
            numselect = 0;
        }
        Integer widthTab = widthtab;
        Integer columns = COLUMNS;
        ltInflater = getLayoutInflater();
        Integer numTables = room.getNumTables();
        Integer tr_num = numTables / columns;
        // Ceiling division for the row count: 7 tables in 2 columns give 3 rows, the last holding
        // one tile.
        tr_num = ((numTables % columns) > 0) ? (tr_num + 1) : tr_num;

        tabLayout.removeAllViews();
        for (int i=0; i < tr_num; i++) {
            TableRow tr = new TableRow(tabLayout.getContext());
            tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Проход ячейкам строки
            for (int j = 0; j < columns; j++) {
                if ((i * columns + j) < numTables) {
                    View row = ltInflater.inflate(R.layout.table_item, tr, false);
                    row.getLayoutParams().width = widthTab;

                    // Cell index i * columns + j matches the list position, since the Stol list
                    // starts at the room's first table number.
                    final Stol stol = stols.get((i * columns + j));

                    TextView tvNumTable = row.findViewById(R.id.tvNumTable);
                    TextView tvOrders = row.findViewById(R.id.tvOrders);
                    TextView tvSummaOrders = row.findViewById(R.id.tvSummaOrders);
                    tvNumTable.setText((stol.getNumber().toString()));
                    // Only tables with open orders get a visible count, a total and a background;
                    // the others keep the layout's defaults.
                    if (stol.getNumOrders() > 0) {
                        tvOrders.setVisibility(View.VISIBLE);
                        if (stol.getNumber().equals(numselect)) {
                            row.setBackground(getResources().getDrawable(R.drawable.table_select));
                        }
                        else {
                            row.setBackground(getResources().getDrawable(R.drawable.table_close));
                        }
                        tvOrders.setText((stol.getNumOrders().toString()));
                        // Totals are kept in hundredths, so a sum of 12345 displays as 123.45.
                        tvSummaOrders.setText(String.format("%d.%02d",
                                stol.getSumOrders()/100, stol.getSumOrders()%100));

                        row.setOnClickListener (new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuSetStol(stol);
                            }
                        });
                    }
                    else {
                        // A free table is picked immediately, without a dialog.
                        row.setOnClickListener (new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mainActivity.selectTable(stol.getNumber());
                            }
                        });
                    }
                    tr.addView(row, j);
                }
            }
            tabLayout.addView(tr);
        }
    }

    /**
     * Asks what to do with an occupied table. "Назад" (index 2) matches no case and just closes
     * the list.
     */
    public void menuSetStol(final Stol stol) {
        String[] items = new String[]{"Выбрать стол", "Показать заказы", "Назад"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
        alertDialog.setTitle("Стол №" + stol.getNumber() + " занят").setIcon(R.drawable.layers)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mainActivity.selectTable(stol.getNumber());
                                break;
                            case 1:
                                // The order filter is stored on the activity before "orders" is
                                // sent, so it is in place when the host handles that request.
                                mainActivity.openOrdersParam = stol.getNumber().toString();
                                mainActivity.openOrdersTip = "table";
                                onButtonPressed("orders");
                                break;
                        }
                    }
                });
        // Back and outside taps can't dismiss the dialog, so one of the three items must be
        // chosen.
        alertDialog.setCancelable(false);
        alertDialog.create();
        alertDialog.show();
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // A host that doesn't implement the listener fails at attach time with a RuntimeException.
        if (context instanceof TableFragment.OnFragmentInteractionListener) {
            mListener = (TableFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Cleared on detach, so later onButtonPressed calls are ignored.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }

    /**
     * Forwards a command string such as "back" or "orders" to the host, and does nothing while the
     * fragment is detached.
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
}
